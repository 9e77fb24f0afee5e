/*
 * Counts live instances in the static open, which goes up in onCreate and down in onDestroy, so
 * isWalletOpen stays true while any instance exists. Shows the "uri" extra, or "" when none was
 * given.
 */
package com.m2049r.xmrwallet;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The open wallet; it shows the payment uri it was started with. */
public class WalletActivity extends Activity {
    private static int open;

    public static boolean isWalletOpen() {
        return open > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        open++;
        setContentView(R.layout.activity_wallet);
        String uri = getIntent().getStringExtra("uri");
        ((TextView) findViewById(R.id.walletUri)).setText(getString(R.string.wallet_uri, uri == null ? "" : uri));
    }

    @Override
    protected void onDestroy() {
        open--;
        super.onDestroy();
    }
}
