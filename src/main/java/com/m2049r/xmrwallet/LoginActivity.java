/*
 * Runs when the app starts or is sent a new view intent. On create it sets the layout, starts the
 * DEX link only when DexService allows it, wires the DEX button to DexActivity and shows any
 * monzero: request from the launching intent. A later intent goes through the same showRequest
 * path. Each resume asks DexService to show its waiting state.
 */
package com.m2049r.xmrwallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.m2049r.xmrwallet.dex.DexActivity;
import com.m2049r.xmrwallet.dex.DexService;

/** The launcher: restores the DEX link, opens the DEX screen and shows a monzero: request. */
public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        DexService.startIfEnabled(this);
        findViewById(R.id.loginDex).setOnClickListener(v ->
                startActivity(new Intent(this, DexActivity.class)));
        showRequest(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so a later getIntent() returns it instead of the launching one.
        setIntent(intent);
        showRequest(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DexService.showWaiting(this);
    }

    /** "monzero:ADDRESS?tx_amount=1.5" shows the address and the amount. */
    private void showRequest(Intent intent) {
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null
                || !"monzero".equals(intent.getData().getScheme())) return;
        String request = intent.getData().getSchemeSpecificPart();
        int query = request.indexOf('?');
        String amount = "";
        if (query >= 0) {
            // Keeps the text after the 10-character "tx_amount=" prefix; if the key repeats, the
            // last one wins. For example, "ADDR?tx_amount=1.5&x=2" gives amount "1.5" and request
            // "ADDR".
            for (String part : request.substring(query + 1).split("&"))
                if (part.startsWith("tx_amount=")) amount = part.substring(10);
            request = request.substring(0, query);
        }
        ((TextView) findViewById(R.id.loginText)).setText(getString(R.string.login_request, request, amount));
    }
}
