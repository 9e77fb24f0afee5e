/*
 * Drives DexActivity through AppHost, using the host, status, waitFor, pair, PAGE and ACCOUNT it
 * inherits from DexTestBase. The first test goes from the login screen to the switch, sets the
 * daemon and home fields, pairs a page, disconnects it and turns the link off. The second test
 * stores the link as enabled before launch and ends it with the service's stop action.
 */
package com.m2049r.xmrwallet.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.m2049r.xmrwallet.LoginActivity;
import com.m2049r.xmrwallet.R;

import org.junit.Test;

public class DexActivityTest extends DexTestBase {

    @Test
    public void theSwitchTurnsTheLinkOnAndOffAndTheNotificationFollows() throws Exception {
        host.launch(new Intent(host.app, LoginActivity.class));
        assertTrue(host.tap("loginDex"));
        // step(0) hands the started activity to the host, so DexActivity is on top before the
        // status is read.
        host.step(0);
        assertTrue(host.top() instanceof DexActivity);
        assertTrue(status().contains("The link is off.\nNo home address is set"));
        ((TextView) host.top().findViewById(R.id.dexDaemon)).setText("127.0.0.1:28081");
        ((TextView) host.top().findViewById(R.id.dexHome)).setText(DexWalletTest.HOME);
        // setText alone fires the field watchers, so the preferences already hold the trimmed
        // values.
        assertEquals("127.0.0.1:28081", DexService.prefs(host.app).getString(DexService.PREF_DAEMON, ""));
        assertEquals(DexWalletTest.HOME, DexService.prefs(host.app).getString(DexService.PREF_HOME, ""));
        assertTrue(host.tap("dexLink"));
        waitFor("the listening status", () -> status().contains("Listening on 127.0.0.1:38471"), 30);
        waitFor("the waiting line", () -> host.note(DexService.class).equals("Waiting for the DEX page"), 30);

        pair();
        waitFor("the connected line", () -> host.note(DexService.class).equals("Connected to dex.example"), 30);
        // CLEAR_TOP brings back the existing DexActivity and resumes it, so it refreshes and shows
        // the paired page.
        host.launch(new Intent(host.app, DexActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        waitFor("the page in the status", () -> status().contains("Page: " + PAGE + "\n" + ACCOUNT), 30);
        assertTrue(host.tap("dexDisconnect"));
        waitFor("the disconnected page", () -> status().contains("No page connected."), 30);

        // The second tap turns the link off. It expects stop to accept, which clears the service
        // and the enabled flag.
        assertTrue(host.tap("dexLink"));
        host.step(0);
        assertNull(DexService.get());
        assertFalse(((Switch) host.top().findViewById(R.id.dexLink)).isChecked());
        assertTrue(status().contains("The link is off."));
        assertFalse(DexService.prefs(host.app).getBoolean(DexService.PREF_ENABLED, true));
    }

    @Test
    public void aLinkLeftOnComesBackWithTheAppAndTheStopActionEndsIt() throws Exception {
        // Because the flag is set before launch, LoginActivity's startIfEnabled restores the link
        // with no tap.
        DexService.prefs(host.app).edit().putBoolean(DexService.PREF_ENABLED, true).apply();
        host.launch(new Intent(host.app, LoginActivity.class));
        waitFor("the restored link", () -> service() != null && service().listening(), 30);
        // The stop action sent straight to the service clears the stored flag as well.
        host.app.startService(new Intent(host.app, DexService.class).setAction(DexService.ACTION_STOP));
        waitFor("the stopped link", () -> DexService.get() == null, 30);
        assertFalse(DexService.prefs(host.app).getBoolean(DexService.PREF_ENABLED, true));
    }
}
