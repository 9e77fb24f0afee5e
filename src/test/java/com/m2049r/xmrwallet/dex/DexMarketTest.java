/*
 * Exercises the ETH market on regtest. The app posts, renews, part-sells and cancels its own
 * offer, takes one posted by a second wallet, runs an approved trade to its payout, and returns
 * the trade account's coin. The second wallet is the helper binary run directly through other().
 * It uses the same relay and chain RPC URL that the @Before step writes into overrides.json, so
 * both sides meet on one relay and one chain folder. Market state is read through market() and
 * mine() from the engine's market status, while actions go through the bridge's HTTP API with the
 * token that ready() stores.
 */
package com.m2049r.xmrwallet.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.m2049r.xmrwallet.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Markets and the agreed trade on regtest, with a second wallet played by the helper run by hand. */
public class DexMarketTest extends DexTestBase {
    @Rule
    public TemporaryFolder other = new TemporaryFolder();
    /**
     * A random suffix gives each test its own relay and RPC URL. Since chain() names its folder
     * after the URL's SHA-256, each test also gets its own chain balances and transactions.
     */
    private final String relay = "https://relay.example/" + UUID.randomUUID();
    private final String rpc = "https://rpc.example/eth-" + UUID.randomUUID();
    /**
     * Seed of the second wallet: 32 random bytes as hex, passed to every helper run.
     */
    private final String otherSeed = DexFiles.hex(new SecureRandom().generateSeed(32));
    private String token;

    @Before
    public void regtest() throws Exception {
        // Must be set before root() below, whose folder depends on the network name; DexTestBase
        // clears it after each test.
        System.setProperty("dex.network", "regtest");
        DexFiles.privateDir(root());
        DexFiles.write(new File(root(), "overrides.json"), new JSONObject()
                .put("relays", new JSONArray().put(relay)).put("rpc", new JSONObject().put("1", rpc)).toString());
    }

    /** The link on, paired, keys unlocked and the markets up. */
    private void ready() throws Exception {
        startLink();
        token = pairOnly();
        // Unlocking on the engine directly replaces the keys prompt that pairOnly put aside.
        engine().post(() -> engine().unlockKeys("correct horse"));
        // Both the ETH market entry and ready keys are required before any offer or take call.
        waitFor("the markets", () -> onEngine(() -> engine().marketStatus().has("ETH") && engine().keysReady()), 60);
    }

    /** Runs the helper by hand for the other wallet. */
    private JSONObject other(String command, JSONObject request) throws Exception {
        // Every run gets the request schema, the command, the shared relay and a tick block with
        // the other wallet's seed and the RPC URL, on top of the command's own fields.
        request.put("schema", DexHelper.REQUEST_SCHEMA).put("command", command)
                .put("relays", new JSONArray().put(relay))
                .put("tick", new JSONObject().put("walletSeedHex", otherSeed).put("evmRpc", rpc));
        // The working directory is the test's temporary folder, so the other wallet's files stay
        // apart from the app's.
        Process process = new ProcessBuilder(new File("stubs/bin/libmonzero_dex_helper.so").getAbsolutePath())
                .directory(other.getRoot()).start();
        process.getOutputStream().write(request.toString().getBytes(StandardCharsets.UTF_8));
        // Closing stdin ends the request; the answer is then read to the end of stdout and must
        // carry ok true.
        process.getOutputStream().close();
        JSONObject answer = new JSONObject(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(answer.toString(), answer.getBoolean("ok"));
        return answer;
    }

    private JSONObject market(String coin) {
        return onEngine(() -> engine().marketStatus().getJSONObject(coin));
    }

    /** Waits out a step the ticker began: a market runs one helper job at a time. */
    private void idle() {
        waitFor("an idle market", () -> !market("ETH").optBoolean("busy"), 60);
    }

    private JSONObject mine(String state) {
        JSONArray list = market("ETH").optJSONArray("mine");
        // Returns the first of the app's own ETH entries in the given state, or null when there is
        // none or the list is absent.
        for (int i = 0; list != null && i < list.length(); i++)
            if (list.optJSONObject(i).optString("state").equals(state)) return list.optJSONObject(i);
        return null;
    }

    /** The stand-in's folder for the chain behind the ETH RPC URL. */
    private File chain() throws Exception {
        File folder = new File(System.getProperty("java.io.tmpdir"), "monzero-dex-stub/rpc-"
                + DexFiles.hex(MessageDigest.getInstance("SHA-256").digest(rpc.getBytes(StandardCharsets.UTF_8))));
        DexFiles.privateDir(folder);
        return folder;
    }

    private JSONObject trade() {
        return onEngine(() -> engine().tradeStatus());
    }

    private void tick(String what, BooleanSupplier condition) {
        assertTrue("waiting for " + what, host.until(condition, 120, 2000));
    }

    /** The other wallet posts an offer; the app reads it from the relay and takes it. */
    private String takeOthersOffer(String side, String value, String xmz) throws Exception {
        File folder = new File(other.getRoot(), "offer-1");
        other("post", new JSONObject().put("tradeDir", folder.getPath()).put("offer", new JSONObject()
                .put("chainId", 1).put("side", side).put("valueWei", value).put("xmzAtoms", xmz)
                .put("lifetimeSecs", 3600)));
        // The listing id sits two levels down in the listing.json that the post command wrote.
        String id = new JSONObject(Files.readString(new File(folder, "listing.json").toPath()))
                .getJSONObject("listing").getJSONObject("listing").getString("id");
        // A refresh fetches the new listing from the relay instead of waiting for a ticker run.
        assertTrue(call("POST", "/v1/refresh", "{\"pair\":\"ETH/XMZ\"}", token).body.getBoolean("ok"));
        waitFor("the listing", () -> String.valueOf(market("ETH").optJSONArray("listings")).contains(id), 60);
        // The take is only sent after the refresh job has ended.
        idle();
        assertTrue(call("POST", "/v1/take", new JSONObject().put("id", id).toString(), token).body.getBoolean("ok"));
        waitFor("the take", () -> mine("open") != null, 60);
        // The other wallet answers the take once the app's entry is open.
        other("serve", new JSONObject().put("tradeDir", folder.getPath()));
        return id;
    }

    @Test
    public void offersAreListedRenewedCancelledAndPartTakenWithARemainder() throws Exception {
        ready();
        // Sells 3 XMZ for 0.3 ETH, at least 1 XMZ per take, listed for 2 hours; a minimum below
        // the whole amount makes the offer partial.
        JSONObject offer = new JSONObject().put("chainId", 1).put("side", "sell-xmz").put("coin", "0.3")
                .put("xmz", "3").put("minXmz", "1").put("hours", 2);
        assertTrue(call("POST", "/v1/offer", offer.toString(), token).body.getBoolean("ok"));
        waitFor("the offer", () -> mine("open") != null, 60);
        String folder = mine("open").getString("folder");
        assertTrue(mine("open").getBoolean("partial"));
        assertTrue(call("POST", "/v1/renew", new JSONObject().put("folder", folder).put("on", true).toString(), token)
                .body.getBoolean("ok"));
        assertTrue(mine("open").getBoolean("renew"));

        JSONObject listings = other("listings", new JSONObject().put("pair", "ETH/XMZ"));
        JSONObject signed = listings.getJSONArray("listings").getJSONObject(0).getJSONObject("signed");
        // 100000000000 atoms is 1 XMZ, a third of the offer.
        other("take", new JSONObject().put("tradeDir", new File(other.getRoot(), "take-1").getPath())
                .put("listing", signed).put("xmzAtoms", "100000000000"));
        // tick allows 120 rather than 60 because agreement waits on the ticker.
        tick("the agreement and the remainder", () -> mine("agreed") != null && mine("open") != null);
        assertEquals(folder, mine("agreed").getString("folder"));
        // The remainder keeps the price, 3 − 1 = 2 XMZ for 0.3 − 0.1 = 0.2 ETH, while the agreed
        // part keeps the original folder.
        assertEquals("2", mine("open").getString("xmz"));
        assertEquals("0.2", mine("open").getString("coin"));
        tick("the approval", () -> trade().optBoolean("awaitingApproval"));
        // The agreed part's value in wei, as hex: 1 of 3 XMZ at 0.3 ETH is 0.1 ETH, or
        // 100000000000000000 wei.
        assertEquals("0x" + Long.toHexString(100000000000000000L),
                trade().getJSONObject("snapshot").getJSONObject("offer").getString("value"));

        // Abandoning clears the trade and leaves an "abandoned" marker in the agreed folder; the
        // remainder lives in a folder of its own.
        assertTrue(call("POST", "/v1/abandon", "{}", token).body.getBoolean("ok"));
        assertFalse(trade().getBoolean("configured"));
        assertTrue(new File(folder, "abandoned").isFile());
        String rest = mine("open").getString("folder");
        idle();
        assertTrue(call("POST", "/v1/cancel", new JSONObject().put("folder", rest).toString(), token)
                .body.getBoolean("ok"));
        waitFor("the cancelled remainder", () -> mine("open") == null, 60);
        // After cancelling, the relay as the other wallet sees it lists nothing for the pair.
        assertEquals(0, other("listings", new JSONObject().put("pair", "ETH/XMZ")).getJSONArray("listings").length());
    }

    @Test
    public void anAgreedTradeIsApprovedRunsToTheEndAndIsPaidOutOnce() throws Exception {
        ready();
        // The other wallet buys 2 XMZ (200000000000 atoms) for 0.05 ETH (50000000000000000 wei),
        // and the app takes the claimer role.
        takeOthersOffer("buy-xmz", "50000000000000000", "200000000000");
        tick("the approval", () -> trade().optBoolean("awaitingApproval"));
        waitFor("the approval line", () -> host.note(DexService.class).equals("A trade waits for your approval"), 30);
        assertEquals("claimer", trade().getJSONObject("snapshot").getString("role"));

        // Restarting the service and unlocking again must bring back the trade, still waiting for
        // approval.
        DexService.stop(host.app);
        waitFor("the stopped link", () -> DexService.get() == null, 30);
        startLink();
        engine().post(() -> engine().unlockKeys("correct horse"));
        tick("the resumed trade", () -> trade().optBoolean("awaitingApproval"));
        openRequest();
        waitFor("the approval screen", () -> promptText(R.id.dexPromptBody).equals("You give 2 XMZ and get 0.05 ETH.\n"
                + "Network: Ethereum\nETH account: " + ACCOUNT), 30);
        assertTrue(host.tap("dexPromptYes"));
        tick("the running trade", () -> onEngine(() -> engine().tradeRunning()));
        host.launch(new Intent(host.app, DexActivity.class));
        // Stopping the link while a trade runs is refused with a toast.
        assertTrue(host.tap("dexLink"));
        assertEquals(host.app.getString(R.string.dex_stop_refused_text), ShadowToast.getTextOfLatestToast());
        tick("the end of the trade", () -> trade().optJSONObject("payout").length() > 0);
        assertEquals("Done(Swapped)", trade().getJSONObject("snapshot").getString("stage"));
        assertEquals(ACCOUNT, trade().getJSONObject("payout").getString("to"));
        File chain = chain();
        tick("the finished trade", () -> new File(mine("agreed").optString("folder"), "finished").isFile());
        // The chain balance of the ETH account equals the offer's 0.05 ETH. The chain holds
        // exactly one transaction, so the payout went out once.
        assertEquals("50000000000000000", new JSONObject(Files.readString(new File(chain, "balances.json").toPath()))
                .getString(ACCOUNT));
        assertEquals(1, Files.readAllLines(new File(chain, "txs.jsonl").toPath()).size());
        waitFor("the screen's status", () -> status().contains("Listening"), 30);
        assertFalse(status().contains("A trade is running"));
    }

    @Test
    public void theTradeAccountsCoinGoesBackToTheConnectedAccount() throws Exception {
        ready();
        waitFor("the trade account", () -> !onEngine(() -> engine().walletStatus().getString("tradeAccount")).isEmpty(), 60);
        String account = onEngine(() -> engine().walletStatus().getString("tradeAccount"));
        // Gives the trade account 7000 wei on the chain so the return has something to send.
        DexFiles.write(new File(chain(), "balances.json"), new JSONObject().put(account, "7000").toString());
        assertTrue(call("POST", "/v1/return", "{\"chainId\":1}", token).body.getBoolean("ok"));
        waitFor("the withdrawal", () -> market("ETH").optJSONObject("withdrawal").length() > 0, 60);
        JSONObject sent = market("ETH").getJSONObject("withdrawal");
        assertEquals(ACCOUNT, sent.getString("to"));
        assertEquals("7000", sent.getString("amountWei"));
        assertTrue(DexConfig.transactionId(sent.getString("tx")));
        // A second return is answered with a reason and sent false rather than with a further
        // transfer.
        assertTrue(call("POST", "/v1/return", "{\"chainId\":1}", token).body.getBoolean("ok"));
        waitFor("the second answer", () -> market("ETH").optJSONObject("withdrawal").has("reason"), 60);
        assertFalse(market("ETH").getJSONObject("withdrawal").getBoolean("sent"));
    }
}
