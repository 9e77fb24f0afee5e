/*
 * Checks rules the engine and the trade code hold against bad input: how partValue prices part of
 * a listing, and that new mainnet offers are refused while trading is paused. It also checks that
 * DexTrade rejects helper snapshots that break its rules. The last test runs a shell script as the
 * helper. The script discards its input and prints answer.json, so each refresh adopts or rejects
 * whatever the test wrote there last.
 */
package com.m2049r.xmrwallet.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.math.BigInteger;
import java.util.function.UnaryOperator;

public class DexRulesTest extends DexTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static JSONObject listing(String side, String min) throws Exception {
        // Every listing offers 7 XMZ atoms for 100 wei; a null min leaves out minXmzAtoms, and
        // then only the whole amount can be taken.
        JSONObject listing = new JSONObject().put("xmzAtoms", "7").put("valueWei", "100").put("side", side);
        return min == null ? listing : listing.put("minXmzAtoms", min);
    }

    @Test
    public void aPartCostsItsShareRoundedUpOnlyWhenTheListingSellsXmz() throws Exception {
        // 100 × 3 / 7 = 42.86, rounded up to 43 when the listing sells XMZ and down to 42 when it
        // buys.
        assertEquals("43", DexEngine.partValue(listing("sell-xmz", "2"), BigInteger.valueOf(3)));
        assertEquals("42", DexEngine.partValue(listing("buy-xmz", "2"), BigInteger.valueOf(3)));
        // Without a minimum, only the full 7 atoms are accepted, at the full 100 wei.
        assertEquals("100", DexEngine.partValue(listing("sell-xmz", null), BigInteger.valueOf(7)));
        assertNull(DexEngine.partValue(listing("sell-xmz", null), BigInteger.valueOf(3)));
        // With a minimum of 2, taking 1 atom is under it, taking 6 would leave 1 atom, and 8 is
        // more than listed; each gives null.
        assertNull(DexEngine.partValue(listing("sell-xmz", "2"), BigInteger.ONE));
        assertNull(DexEngine.partValue(listing("sell-xmz", "2"), BigInteger.valueOf(6)));
        assertNull(DexEngine.partValue(listing("sell-xmz", "2"), BigInteger.valueOf(8)));
    }

    @Test
    public void onMainnetNewTradesWaitForTheOperatorsDocument() throws Exception {
        // No dex.network property is set here, so the default network applies.
        startLink();
        String token = pairOnly();
        engine().post(() -> engine().unlockKeys("correct horse"));
        waitFor("the markets", () -> onEngine(() -> engine().marketStatus().has("ETH") && engine().keysReady()), 60);
        JSONObject offer = new JSONObject().put("chainId", 1).put("side", "sell-xmz").put("coin", "0.1").put("xmz", "1");
        // Refused with a message because new trades are paused, and limitsText reports the pause
        // for ETH.
        Answer refused = call("POST", "/v1/offer", offer.toString(), token);
        assertFalse(refused.body.getBoolean("ok"));
        assertTrue(refused.body.getString("message"), refused.body.getString("message").contains("trades are paused"));
        assertTrue(onEngine(() -> engine().limitsText()).startsWith("ETH: new trades paused ("));
        // 745 hours is one past 31 days (744 hours), so the answer names the lifetime limit
        // instead of the pause.
        assertEquals("Check the amounts and how long the offer stays open (1 hour to 31 days).", call("POST",
                "/v1/offer", offer.put("hours", 745).toString(), token).body.getString("message"));
    }

    /** A DexTrade whose helper answers with the given snapshot, once the first one is adopted. */
    @Test
    public void helperAnswersOutsideTheSnapshotRulesAreNeverAdopted() throws Exception {
        File work = folder.getRoot();
        File program = new File(work, "helper");
        // The script reads and discards the request, then prints answer.json from its working
        // folder.
        DexFiles.write(program, "#!/bin/sh\n/bin/cat >/dev/null\nexec /bin/cat answer.json\n");
        assertTrue(program.setExecutable(true));
        DexTrade trade = new DexTrade(new DexHelper(program, work, new Handler(Looper.getMainLooper())), () -> { });
        assertTrue(trade.configure(work.getPath(), "http://127.0.0.1:1", new JSONObject(), new JSONObject()));
        String id = "0x" + "ab".repeat(32);
        // A snapshot within the rules: owner role at stage XmzLocked, with 3 of 10 confirmations.
        JSONObject good = new JSONObject().put("schema", DexHelper.RESPONSE_SCHEMA).put("ok", true)
                .put("role", "owner").put("stage", "XmzLocked").put("done", false).put("approved", false)
                .put("commitment", "0x" + "cd".repeat(32)).put("evmTxs", new JSONObject())
                .put("offer", new JSONObject().put("tradeId", id).put("chainId", 1))
                .put("progress", new JSONObject().put("xmzLock", new JSONObject().put("confirmations", 3).put("needed", 10)));
        // Writes the answer, starts a refresh, waits for the helper job to end and returns the
        // trade's status.
        UnaryOperator<JSONObject> answer = value -> {
            DexFiles.write(new File(work, "answer.json"), value.toString());
            assertTrue(trade.refresh());
            waitFor("the helper", () -> !trade.busy(), 30);
            return trade.status("");
        };
        JSONObject first = answer.apply(good);
        assertEquals(first.toString(), "ok", first.optString("state"));
        assertEquals(id, trade.tradeId());
        assertEquals("XMZ locked (3/10)", DexText.stage(host.app, trade.snapshot()));
        // Each entry is merged into the good snapshot: an unknown field, confirmations over
        // needed, an unknown progress entry, an extra Solana account, a payout, an unknown stage
        // and another trade id.
        String[] bad = {
                "{\"secret\":1}",
                "{\"progress\":{\"xmzLock\":{\"confirmations\":11,\"needed\":10}}}",
                "{\"progress\":{\"other\":{\"confirmations\":1,\"needed\":10}}}",
                "{\"solAccount\":\"4Nd1mBQtrMJVYVfKf2PJy9NZUZdTAsp7D4xWLs4gDB4T\"}",
                "{\"payout\":{\"to\":\"" + ACCOUNT + "\",\"tx\":\"0x12\",\"amountWei\":\"1\"}}",
                "{\"stage\":\"Done(Swapped!)\"}",
                "{\"offer\":{\"tradeId\":\"0x" + "ef".repeat(32) + "\",\"chainId\":1}}",
        };
        for (String change : bad) {
            JSONObject changed = new JSONObject(good.toString());
            JSONObject fields = new JSONObject(change);
            for (String key : fields.keySet()) changed.put(key, fields.get(key));
            JSONObject status = answer.apply(changed);
            // Each gets state "mismatch", while the snapshot stays the first one adopted.
            assertEquals(change + status, "mismatch", status.optString("state"));
            assertEquals(change, "XmzLocked", status.getJSONObject("snapshot").getString("stage"));
        }
        // An ok false answer is reported as refused with the helper's error, and approve then
        // returns false.
        JSONObject refused = answer.apply(new JSONObject().put("schema", DexHelper.RESPONSE_SCHEMA).put("ok", false)
                .put("error", "no such trade"));
        assertEquals("refused", refused.getString("state"));
        assertEquals("no such trade", refused.getString("error"));
        assertFalse(trade.approve("0x" + "00".repeat(32)));
    }
}
