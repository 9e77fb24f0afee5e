package com.m2049r.xmrwallet;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * The host's part of android.os.Process that the app's helper processes need: signals reach real
 * processes of this machine (SIGTERM and SIGKILL), as on a phone.
 */
@Implements(Process.class)
public class ShadowSignals extends ShadowProcess {
    @Implementation
    protected static void sendSignal(int pid, int signal) {
        ProcessHandle.of(pid).ifPresent(process -> {
            if (signal == 9) process.destroyForcibly();
            else if (signal == 15) process.destroy();
        });
    }

    @Implementation
    protected static void killProcess(int pid) {
        ShadowProcess.killProcess(pid);
        sendSignal(pid, 9);
    }
}
