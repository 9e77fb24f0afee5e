/*
 * Tests the trading wallet that the DEX engine keeps in a JSON file under root(). It covers the
 * wallet's status before and after the keys unlock, the add request that opens the login or wallet
 * screen with a payment request, and returning unlocked XMZ to the home address. Tests set
 * balances by editing the wallet file and having the engine reread it, then act through the
 * bridge, the prompt or the DEX screen's buttons.
 */
package com.m2049r.xmrwallet.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.m2049r.xmrwallet.AppHost;
import com.m2049r.xmrwallet.LoginActivity;
import com.m2049r.xmrwallet.R;
import com.m2049r.xmrwallet.WalletActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class DexWalletTest extends DexTestBase {
    /**
     * 95 characters starting with 4, the address length the first test asserts.
     */
    static final String HOME = "4" + "A".repeat(94);

    JSONObject wallet() {
        return onEngine(() -> engine().walletStatus());
    }

    void walletReady() {
        waitFor("the trading wallet", () -> "ready".equals(wallet().optString("state")), 60);
    }

    File walletFile() {
        return new File(root(), "xmz-wallet/wallets/dex.json");
    }

    /** Sets the trading wallet's balance in its file, as a deposit would, and has the app read it. */
    void credit(long atoms) throws Exception {
        JSONObject file = new JSONObject(Files.readString(walletFile().toPath()));
        // Balance and unlocked are set together so the whole amount counts as spendable.
        Files.writeString(walletFile().toPath(), file.put("balance", atoms).put("unlocked", atoms).toString());
        engine().post(engine()::refreshWallet);
        // Amounts use 11 decimals, so 150000000000 atoms reads as 1.5, as the return prompt below
        // confirms.
        waitFor("the credit", () -> engine().tradingUnlocked().equals(DexFiles.units(String.valueOf(atoms), 11)), 60);
    }

    @Test
    public void theWalletOpensAndTheTradeAccountsAppearOnceTheKeysAreUnlocked() throws Exception {
        startLink();
        String token = pair();
        walletReady();
        JSONObject status = call("GET", "/v1/status", null, token).body.getJSONObject("wallet");
        assertEquals(95, status.getString("address").length());
        assertEquals("0", status.getString("unlocked"));
        // Before the unlock, the wallet already has an address but no trade account.
        assertEquals("", status.getString("tradeAccount"));
        engine().post(() -> engine().unlockKeys("correct horse"));
        waitFor("the trade accounts", () -> !wallet().optString("tradeAccount").isEmpty(), 60);
        status = call("GET", "/v1/status", null, token).body.getJSONObject("wallet");
        assertTrue(DexConfig.evmAddress(status.getString("tradeAccount")));
        // The unlocked keys give both an EVM and a Solana trade account.
        assertTrue(DexConfig.solanaAddress(status.getString("solTradeAccount")));
        assertTrue(status.getBoolean("keysReady"));
    }

    @Test
    public void anAddRequestOpensTheLoginOrTheOpenWalletWithThePaymentUri() throws Exception {
        startLink();
        String token = pairOnly();
        walletReady();
        String address = engine().tradingAddress();
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The page asks to add 1.5 XMZ; with no wallet open, the notification leads to the login
        // screen.
        assertTrue(call("POST", "/v1/xmz-add", "{\"xmz\":\"1.5\"}", token).body.getBoolean("ok"));
        shadowOf(manager).getNotification(7103).contentIntent.send();
        host.step(0);
        assertTrue(host.top() instanceof LoginActivity);
        assertEquals("Payment request\nAddress: " + address + "\nAmount: 1.5 XMZ",
                ((TextView) host.top().findViewById(R.id.loginText)).getText().toString());

        host.launch(new Intent(host.app, WalletActivity.class));
        // Waits over three seconds between add requests.
        AppHost.sleep(3100);
        // "1." is refused with status 400.
        assertEquals(400, call("POST", "/v1/xmz-add", "{\"xmz\":\"1.\"}", token).status);
        AppHost.sleep(3100);
        // With no amount the request is accepted, and the open wallet screen shows the bare
        // address URI instead of the login screen.
        assertTrue(call("POST", "/v1/xmz-add", "{}", token).body.getBoolean("ok"));
        shadowOf(manager).getNotification(7103).contentIntent.send();
        host.step(0);
        assertEquals("Wallet\nmonzero:" + address,
                ((TextView) host.top().findViewById(R.id.walletUri)).getText().toString());
    }

    @Test
    public void unlockedXmzGoesHomeThroughThePromptOrTheWalletSaysWhyNot() throws Exception {
        // The home address is stored in the preferences before the service starts.
        DexService.prefs(host.app).edit().putString(DexService.PREF_HOME, HOME).apply();
        startLink();
        String token = pairOnly();
        walletReady();
        credit(150000000000L);
        assertTrue(call("POST", "/v1/xmz-return", "{}", token).body.getBoolean("ok"));
        openRequest();
        waitFor("the return screen", () -> promptText(R.id.dexPromptBody).equals("Send 1.5 XMZ to " + HOME + "?"), 30);
        assertTrue(host.tap("dexPromptYes"));
        waitFor("the sent notice", () -> promptText(R.id.dexPromptNote).equals("The XMZ was sent."), 60);
        // The send empties the wallet file's balance.
        assertEquals(0, new JSONObject(Files.readString(walletFile().toPath())).getLong("balance"));
        assertTrue(host.tap("dexPromptLater"));
        waitFor("the closed prompt", () -> !(host.top() instanceof DexPromptActivity), 30);

        host.launch(new Intent(host.app, DexActivity.class));
        JSONObject file = new JSONObject(Files.readString(walletFile().toPath()));
        Files.writeString(walletFile().toPath(), file.put("balance", 200000000000L).put("unlocked", 200000000000L).toString());
        assertTrue(host.tap("dexRefresh"));
        TextView status = host.top().findViewById(R.id.dexStatus);
        waitFor("the refreshed wallet", () -> status.getText().toString().contains("Unlocked: 2 XMZ"), 60);
        // Unlocked drops to 0 in the file without a refresh, so the prompt still offers the 2 XMZ
        // read earlier, and the send then fails with the wallet's reason.
        Files.writeString(walletFile().toPath(), file.put("unlocked", 0).toString());
        assertTrue(host.tap("dexReturn"));
        waitFor("the return screen", () -> promptText(R.id.dexPromptBody).startsWith("Send 2 XMZ"), 30);
        assertTrue(host.tap("dexPromptYes"));
        waitFor("the failed notice", () -> promptText(R.id.dexPromptNote).equals("The XMZ could not be sent."), 60);
        assertTrue(wallet().optString("error").contains("not enough unlocked money"));
    }
}
