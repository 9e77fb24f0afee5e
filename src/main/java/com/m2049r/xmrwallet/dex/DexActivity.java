/*
 * Controls the DEX link from the UI. The switch starts or stops DexService, the two text fields
 * write straight to its preferences, and the buttons post page actions to the service's engine.
 * refresh rebuilds the status text from the stored enabled flag and the live service state. While
 * the screen is resumed, the service can trigger refresh through a registered listener.
 */
package com.m2049r.xmrwallet.dex;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.m2049r.xmrwallet.R;

import org.json.JSONObject;

/** The DEX screen: the link switch, its status, the daemon and home address, and page actions. */
public class DexActivity extends Activity {
    /**
     * Static, so the debug self-check runs at most once per process, even when this screen is
     * created again.
     */
    private static boolean selfChecked;
    private Switch link;
    private TextView status;
    private EditText home;
    /**
     * Kept as one instance because a fresh method reference would not equal the one added in
     * onResume, and removeUiListener in onPause could then miss it.
     */
    private final Runnable refresh = this::refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dex);
        link = findViewById(R.id.dexLink);
        status = findViewById(R.id.dexStatus);
        home = findViewById(R.id.dexHome);
        keep(findViewById(R.id.dexDaemon), DexService.PREF_DAEMON);
        keep(home, DexService.PREF_HOME);
        // The switch is already toggled when the click arrives. Turning it on starts the service.
        // Turning it off can be refused by stop, and in that case the switch is set back on and a
        // toast explains why.
        link.setOnClickListener(v -> {
            if (link.isChecked()) {
                DexService.start(this);
            } else if (!DexService.stop(this)) {
                link.setChecked(true);
                Toast.makeText(this, R.string.dex_stop_refused_text, Toast.LENGTH_LONG).show();
            }
            refresh();
        });
        findViewById(R.id.dexDisconnect).setOnClickListener(v -> {
            DexService service = DexService.get();
            // The disconnect is posted to the engine instead of being called here. The return and
            // refresh buttons below work the same way, and each does nothing when no service is
            // running.
            if (service != null) service.engine().post(service.bridge()::disconnectPage);
        });
        findViewById(R.id.dexReturn).setOnClickListener(v -> {
            DexService service = DexService.get();
            if (service == null) return;
            service.engine().post(service.bridge()::askReturn);
            DexService.showWaiting(this);
        });
        findViewById(R.id.dexRefresh).setOnClickListener(v -> {
            DexService service = DexService.get();
            if (service != null) service.engine().post(service.engine()::refreshWallet);
        });
        // Runs only in debuggable builds, on its own thread, and with the application context so
        // the check does not hold this activity.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && !selfChecked) {
            selfChecked = true;
            new Thread(() -> DexSelfCheck.run(getApplicationContext()), "dex-selfcheck").start();
        }
    }

    /** Shows the saved preference in the field and saves every change to it. */
    private void keep(EditText field, String key) {
        // The stored value is loaded before the watcher is attached, so loading it does not
        // trigger a save. Later edits are saved trimmed, and the default is "".
        field.setText(DexService.prefs(this).getString(key, ""));
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                DexService.prefs(DexActivity.this).edit().putString(key, s.toString().trim()).apply();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening only while resumed means service updates never redraw a screen that is paused.
        DexService.addUiListener(refresh);
        refresh();
    }

    @Override
    protected void onPause() {
        DexService.removeUiListener(refresh);
        super.onPause();
    }

    private void refresh() {
        // The switch follows the stored enabled flag, not whether a service object exists.
        link.setChecked(DexService.prefs(this).getBoolean(DexService.PREF_ENABLED, false));
        StringBuilder text = new StringBuilder();
        DexService service = DexService.get();
        // With no service or no engine there is only the off line, plus the home hint added below.
        if (service == null || service.engine() == null) {
            text.append(getString(R.string.dex_status_off));
        } else {
            DexEngine engine = service.engine();
            DexBridge bridge = service.bridge();
            // The status lines are built inside the lambda handed to engine.call, with "" passed
            // as its second argument.
            text.append(engine.call(() -> {
                StringBuilder out = new StringBuilder(service.listening()
                        ? getString(R.string.dex_status_listening, bridge.port())
                        : getString(R.string.dex_status_no_port)).append('\n');
                // trim drops the join newline when one account is empty. For example, an empty
                // account and a Solana account "S" give "S".
                String accounts = (bridge.account() + "\n" + bridge.solAccount()).trim();
                out.append(bridge.connected() ? getString(R.string.dex_status_page, bridge.origin(), accounts)
                        : getString(R.string.dex_status_no_page));
                JSONObject wallet = engine.walletStatus();
                out.append('\n').append(getString(R.string.dex_status_wallet, wallet.optString("state"),
                        engine.tradingAddress(), engine.tradingUnlocked()));
                // Empty wallet errors, limits or market messages add no blank lines.
                for (String line : new String[]{wallet.optString("error"), engine.limitsText(),
                        engine.marketMessage()})
                    if (!line.isEmpty()) out.append('\n').append(line);
                return out.toString();
            }, ""));
        }
        // Added even when the link is off, so "The link is off." can be followed by the home hint.
        if (home.getText().toString().trim().isEmpty())
            text.append('\n').append(getString(R.string.dex_status_home_none));
        status.setText(text);
    }
}
