package com.m2049r.xmrwallet;

import android.content.Intent;

import com.m2049r.xmrwallet.dex.DexService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app (not a test; run it with -Dtest=DexStart): launches LoginActivity, then until
 * -Drun.seconds have passed plays the host, taps the views named in -Drun.taps in order and prints
 * the link notification's text whenever it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class DexStart {
    @Test
    public void run() {
        AppHost host = new AppHost();
        List<String> taps = new ArrayList<>(Arrays.asList(System.getProperty("run.taps", "").split(",")));
        taps.removeIf(String::isEmpty);
        long end = System.currentTimeMillis() + Long.getLong("run.seconds", 60) * 1000;
        String shown = "";
        host.launch(new Intent(host.app, LoginActivity.class));
        while (System.currentTimeMillis() < end) {
            host.step(100);
            if (!taps.isEmpty() && host.tap(taps.get(0))) System.out.println("tapped " + taps.remove(0));
            String note = host.note(DexService.class);
            if (!note.equals(shown)) System.out.println("link: " + (shown = note));
            AppHost.sleep(100);
        }
        host.close();
    }
}
