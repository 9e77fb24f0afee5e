/*
 * Runs the dex link as a foreground service and holds the single engine and bridge for as long as
 * the service lives. start and startIfEnabled launch it, and onStartCommand builds the engine and
 * bridge once. It queues the bridge's listen on the engine and then starts the engine. Through the
 * Listener callbacks the bridge reports changes. The service turns them into the ongoing status
 * notification, high-priority prompts, a wake lock held while a trade runs, and posts to
 * registered screen listeners on the main thread. Screens reach the running service through the
 * static instance, which is null whenever the service is not running.
 */
package com.m2049r.xmrwallet.dex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.m2049r.xmrwallet.LoginActivity;
import com.m2049r.xmrwallet.R;
import com.m2049r.xmrwallet.WalletActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The foreground service that owns the dex bridge and engine and keeps the link
 * notification up to date.
 */
public class DexService extends Service implements DexBridge.Listener {

    public static final String ACTION_STOP = "com.m2049r.xmrwallet.dex.STOP";
    /**
     * Name of the preferences file. PREF_ENABLED records whether the link should run, and
     * PREF_DAEMON is passed to the engine when it is built.
     */
    static final String PREFS = "dex";
    static final String PREF_ENABLED = "enabled";
    static final String PREF_DAEMON = "daemon";
    static final String PREF_HOME = "home";

    /** Whether a pairing, key setup, approval or return waits for the user. */
    boolean somethingWaiting() {
        // The fields are copied once, so the lambda below uses the same engine and bridge that
        // were checked for null.
        DexEngine eng = mEngine;
        DexBridge br = mBridge;
        if (eng == null || br == null) return false;
        // Evaluated through the engine's call with false as the fallback. Boolean.TRUE.equals
        // turns any result other than true, null included, into false.
        return Boolean.TRUE.equals(eng.call(
                () -> br.pairing() != null || (br.keysWanted() && !eng.keysReady())
                        || eng.awaitingApproval() || br.returnWanted(), false));
    }

    /** Brings the approval screen to the front if something is waiting. */
    public static void showWaiting(Context c) {
        DexService s = sInstance;
        // Starts the prompt screen only while the service is running and somethingWaiting reports
        // true.
        if (s != null && s.somethingWaiting())
            c.startActivity(new Intent(c, DexPromptActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Fixed ids: one for the ongoing link notification, one for prompts, and one for add requests.
     * A newer prompt or add request replaces the one before it under the same id.
     */
    private static final int NOTE_LINK = 7101;
    private static final int NOTE_ASK = 7102;
    private static final int NOTE_ADD = 7103;
    private static final String CHANNEL_LINK = "dex_link";
    private static final String CHANNEL_ASK = "dex_ask";

    /** Everything a screen reaches the running bridge through. */
    private static volatile DexService sInstance;
    static DexService get() { return sInstance; }
    static boolean running() { return sInstance != null; }
    DexEngine engine() { return mEngine; }
    DexBridge bridge() { return mBridge; }
    boolean listening() { return mListening; }

    /** Screens register here to be told of changes. */
    private static final List<Runnable> sListeners = new ArrayList<>();
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    static void addUiListener(Runnable r) { synchronized (sListeners) { sListeners.add(r); } }
    static void removeUiListener(Runnable r) { synchronized (sListeners) { sListeners.remove(r); } }

    /**
     * Copies the list under the lock, so a listener can add or remove itself while the posts run.
     * Each listener then runs later on the main thread.
     */
    private static void notifyUi() {
        List<Runnable> copy;
        synchronized (sListeners) { copy = new ArrayList<>(sListeners); }
        for (Runnable r : copy) sMain.post(r);
    }

    private DexEngine mEngine;
    private DexBridge mBridge;
    /**
     * Written by the listen task posted to the engine and read from other threads through
     * listening(), so it is volatile.
     */
    private volatile boolean mListening;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Text of the last status notification. Repeated starts reuse it, and bridgeChanged compares
     * against it to skip redraws that change nothing.
     */
    private String mLastNote = "";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /** Marks the link enabled and starts the service. */
    public static void start(Context context) {
        // The flag is saved before starting, so startIfEnabled can bring the service back later.
        prefs(context).edit().putBoolean(PREF_ENABLED, true).apply();
        ContextCompat.startForegroundService(context, new Intent(context, DexService.class));
    }

    /**
     * Restores the service when it is not running and was left enabled.
     */
    public static void startIfEnabled(Context context) {
        // Returns at once when the service is already running or the user left the link off.
        if (running() || !prefs(context).getBoolean(PREF_ENABLED, false)) return;
        try {
            ContextCompat.startForegroundService(context, new Intent(context, DexService.class));
        } catch (Exception e) {
            // The start may be refused; the service is then simply not restored.
        }
    }

    /** @return false when a trade is in progress and the service is not stopped */
    static boolean stop(Context context) {
        DexService s = sInstance;
        // While the engine reports a running trade, the service and the enabled flag are both left
        // as they are.
        if (s != null && s.mEngine != null
                && Boolean.TRUE.equals(s.mEngine.call(s.mEngine::tradeRunning, false)))
            return false;
        prefs(context).edit().putBoolean(PREF_ENABLED, false).apply();
        context.stopService(new Intent(context, DexService.class));
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist from API 26. The link channel is low importance for the
        // quiet ongoing line, and the ask channel is high importance for prompts. Both hide their
        // content on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel link = new NotificationChannel(CHANNEL_LINK,
                    getString(R.string.dex_channel_link), NotificationManager.IMPORTANCE_LOW);
            link.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(link);
            NotificationChannel ask = new NotificationChannel(CHANNEL_ASK,
                    getString(R.string.dex_channel_ask), NotificationManager.IMPORTANCE_HIGH);
            ask.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(ask);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This intent comes from the Off action on the link notification. If stop refuses because
        // a trade runs, the user gets a prompt instead.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            if (!stop(this)) {
                attention("trade", getString(R.string.dex_stop_refused_title),
                        getString(R.string.dex_stop_refused_text));
                // The service keeps running, so it stays sticky.
                return START_STICKY;
            }
            return START_NOT_STICKY;
        }
        // This runs on every start. A start via startForegroundService must reach startForeground
        // promptly, or the system ends the app. A repeated start keeps the line already shown.
        foreground(mEngine == null ? getString(R.string.dex_link_starting) : mLastNote);
        // The engine and bridge are built only once per service instance. Later starts only
        // refresh the foreground notification.
        if (mEngine == null) {
            sInstance = this;
            String daemon = prefs(this).getString(PREF_DAEMON, "");
            mEngine = new DexEngine(this, daemon);
            File root = new File(new File(getFilesDir(), "dex"), DexConfig.networkFolder());
            mBridge = new DexBridge(mEngine, new File(root, "web-page.json"), this);
            // Listening is queued on the engine before start. Its result decides whether
            // statusLine reports a missing port.
            mEngine.post(() -> {
                mListening = mBridge.listen();
                bridgeChanged();
            });
            mEngine.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so that a bridgeChanged post already queued sees a different instance and
        // does nothing.
        sInstance = null;
        if (mBridge != null) mBridge.close();
        if (mEngine != null) mEngine.stop();
        if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Only the prompt notifications are cancelled here; the link notification belongs to the
        // foreground state of the service being destroyed.
        nm.cancel(NOTE_ASK);
        nm.cancel(NOTE_ADD);
        notifyUi();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private PendingIntent open(Class<?> activity, int requestCode) {
        // The request code keeps each pending intent separate: 1 opens the dex screen and 3 opens
        // the prompt screen. Immutable pending intents are required from Android 12.
        return PendingIntent.getActivity(this, requestCode,
                new Intent(this, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void foreground(String line) {
        mLastNote = line;
        Intent stop = new Intent(this, DexService.class).setAction(ACTION_STOP);
        Notification n = new NotificationCompat.Builder(this, CHANNEL_LINK)
                .setContentTitle(getString(R.string.dex_link_title))
                .setContentText(line)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(line))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.ic_monerujo)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setGroup(CHANNEL_LINK)
                .setContentIntent(open(DexActivity.class, 1))
                .addAction(0, getString(R.string.dex_link_off),
                        PendingIntent.getService(this, 2, stop,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        try {
            // From API 34 a foreground start has to name its service type, here special use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(NOTE_LINK, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else
                startForeground(NOTE_LINK, n);
        } catch (RuntimeException e) {
            // The foreground start was refused; stop rather than crash.
            stopSelf();
        }
    }

    @Override
    public void attention(String kind, String title, String text) {
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ASK)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(R.drawable.ic_monerujo)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setGroup(CHANNEL_ASK)
                .setContentIntent(open(DexPromptActivity.class, 3))
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTE_ASK, n);
    }

    @Override
    public void xmzAddRequested(String address, String amount) {
        // For example, address A with amount "2" gives "monzero:A?tx_amount=2"; with a null or
        // empty amount the query is left off.
        StringBuilder uri = new StringBuilder("monzero:").append(address);
        if (amount != null && !amount.isEmpty()) uri.append("?tx_amount=").append(amount);
        // With a wallet open, the URI goes to WalletActivity as the "uri" extra; otherwise
        // LoginActivity receives it as a view intent.
        Intent target = WalletActivity.isWalletOpen()
                ? new Intent(this, WalletActivity.class).putExtra("uri", uri.toString())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()), this, LoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ASK)
                .setContentTitle(getString(R.string.dex_add_title))
                .setContentText(getString(R.string.dex_add_text))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.dex_add_text)))
                .setSmallIcon(R.drawable.ic_monerujo)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setGroup("dex_add")
                .setContentIntent(PendingIntent.getActivity(this, 4, target,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTE_ADD, n);
    }

    @Override
    public void bridgeChanged() {
        // The line and trading state are read on the calling thread. Only the notification and
        // wake lock work is moved to the main thread.
        final String line = statusLine();
        final boolean trading = mEngine.tradeRunning();
        sMain.post(() -> {
            // Skipped when the service has been destroyed or replaced since the post was made.
            if (sInstance != this) return;
            // Redraw the notification only when its text changes.
            if (!line.equals(mLastNote)) foreground(line);
            // The wake lock is held only while a trade runs.
            if (trading && (mWakeLock == null || !mWakeLock.isHeld())) {
                if (mWakeLock == null)
                    mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "monzero:dex-trade");
                // Capped at six hours (21,600,000 ms), so the lock ends even if no later change
                // releases it.
                mWakeLock.acquire(6 * 60 * 60 * 1000L);
            } else if (!trading && mWakeLock != null && mWakeLock.isHeld())
                mWakeLock.release();
        });
        notifyUi();
    }

    private String statusLine() {
        // Checked in order: no listening port, then an unfinished trade, then a connected page,
        // then waiting.
        if (!mListening) return getString(R.string.dex_link_no_port);
        JSONObject status = mEngine.tradeStatus();
        JSONObject snap = status.optJSONObject("snapshot");
        // A trade counts as shown only when the status is configured and has a snapshot that
        // carries a stage and is not marked done.
        if (status.optBoolean("configured") && snap != null && snap.has("stage")
                && !snap.optBoolean("done")) {
            if (mEngine.awaitingApproval()) return getString(R.string.dex_line_approve);
            return getString(R.string.dex_line_trade, DexText.stage(this, snap));
        }
        if (mBridge.connected())
            return getString(R.string.dex_line_connected,
                    mBridge.origin().replace("https://", ""));
        return getString(R.string.dex_line_waiting);
    }
}
