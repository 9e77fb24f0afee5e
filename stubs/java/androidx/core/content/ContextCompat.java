/*
 * Stand-in for androidx.core's ContextCompat (androidx is not served as a plain jar): only the
 * member this app calls, handed on to Context.startForegroundService.
 */
package androidx.core.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
