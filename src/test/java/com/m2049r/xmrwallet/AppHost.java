package com.m2049r.xmrwallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host system's part for the app under Robolectric: the native library folder, the main
 * looper (its clock keeps pace with real time or runs ahead), services the app starts and stops,
 * activities it starts and finishes, and taps on views.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadow = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int startId;

    public AppHost() {
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/bin").getAbsolutePath();
    }

    public void launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() != type
                        || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) continue;
                while (stack.size() > i + 1) close(stack.remove(stack.size() - 1));
                stack.get(i).newIntent(intent).resume();
                return;
            }
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void close(ActivityController<? extends Activity> controller) {
        controller.pause().stop().destroy();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }

    /** The text of the given service's foreground notification, or "". */
    public String note(Class<? extends Service> type) {
        Service service = service(type);
        Notification note = service == null ? null : shadowOf(service).getLastForegroundNotification();
        CharSequence text = note == null ? null : note.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? "" : text.toString();
    }

    /** Runs the main looper for the given time on its clock, then starts, stops and shows what the app asked for. */
    @SuppressWarnings("unchecked")
    public void step(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadow.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        for (String name : new ArrayList<>(services.keySet()))
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
        while ((intent = shadow.getNextStartedActivity()) != null) launch(intent);
        while (!stack.isEmpty() && top().isFinishing()) {
            close(stack.remove(stack.size() - 1));
            if (!stack.isEmpty()) stack.get(stack.size() - 1).resume();
        }
    }

    /** Steps until the condition holds; false when it did not within the real time given. */
    public boolean until(BooleanSupplier condition, long seconds) {
        return until(condition, seconds, 250);
    }

    /** The same, moving the clock on by the given step each time. */
    public boolean until(BooleanSupplier condition, long seconds, long stepMillis) {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            step(stepMillis);
            if (condition.getAsBoolean()) return true;
            sleep(25);
        }
        return false;
    }

    /** Clicks the view with this id name when it is on screen and enabled. */
    public boolean tap(String idName) {
        Activity top = top();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = top == null || id == 0 ? null : top.findViewById(id);
        if (view == null || !view.isShown() || !view.isEnabled()) return false;
        view.performClick();
        return true;
    }

    /** Ends every activity and service, so nothing outlives the run. */
    public void close() {
        while (!stack.isEmpty()) close(stack.remove(stack.size() - 1));
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
        step(0);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
