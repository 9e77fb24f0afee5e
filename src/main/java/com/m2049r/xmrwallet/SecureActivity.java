package com.m2049r.xmrwallet;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/** A screen kept out of screenshots and the recent-apps preview, for words and passwords. */
public class SecureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
