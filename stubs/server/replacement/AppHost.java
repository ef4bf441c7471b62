/*
 * The host that runs the app under Robolectric the way a phone runs it (host-side code, not the
 * app's): it runs the services and the activities of the app that the app starts or binds (RoboSpice
 * binds network/RetrofitSpiceService, the launcher starts RegistrationIntentService), keeps the
 * activities in a back stack (handing a finished activity's result to the one that started it for
 * a result), stops the services that the app stops, fires the alarms that it sets when they are
 * due, plays the sounds that exist (the app's resources, files), and runs the main looper on a
 * clock that follows the real time, so
 * that background work (requests to the replacement, the socket, token tasks) lands on the main
 * thread as on a phone. An intent for outside the app (a browser, the system settings) is only
 * reported. Used by the start (StartApp) and by the tests that run the app's screens.
 */
package replacement;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalralin.driver.network.RetrofitSpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The request code of each activity that the one below it started for a result. */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> outside = new ArrayList<>();
    private long clock = System.nanoTime();
    private long lastChange = clock;
    private int startId;

    public AppHost() {
        // A phone's process starts without a LocalBroadcastManager. Its single instance outlives
        // a test and keeps that test's Application, which it hands to the receivers of the next
        // (SplashActivity's token receiver read the old app's preferences and never went on).
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Intent spice = new Intent(app, RetrofitSpiceService.class);
        Service service = service(RetrofitSpiceService.class, spice).get();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(spice,
                new ComponentName(app, RetrofitSpiceService.class), service.onBind(spice));
        // A phone has an ANDROID_ID (ApiClient's POSTs send the device id made from it).
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
        ShadowAlarmManager.setAutoSchedule(true);
        // A sound plays for an hour here, longer than any run, so that a looping one never restarts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> playable(source) ? new ShadowMediaPlayer.MediaInfo(3_600_000, 0) : null);
    }

    /** A sound that a phone finds: a resource of the app that exists, or any other address. */
    private boolean playable(DataSource source) {
        Uri uri = Uri.parse(ReflectionHelpers.<String>getField(source, "dataSource"));
        if (!"android.resource".equals(uri.getScheme())) return true;
        try {
            app.getResources().getResourceName(Integer.parseInt(uri.getLastPathSegment()));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Opens an activity as its intent asks, on top of the back stack. */
    public Activity launch(Intent intent) {
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) below.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        stack.push(controller);
        controller.setup();
        if (below != null) {
            below.stop();
            if (below.get().isFinishing()) {
                below.destroy();
                stack.remove(below);
            }
        }
        lastChange = System.nanoTime();
        return controller.get();
    }

    /**
     * Ends the app as the phone does when its process goes: every activity and service is
     * destroyed, so that none of them still listens (EventBus, the socket) in the next test.
     */
    public void close() {
        boolean top = true;
        for (ActivityController<? extends Activity> controller = stack.poll(); controller != null; controller = stack.poll(), top = false) {
            try {
                if (top) controller.pause().stop();
                controller.destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        services.clear();
    }

    /** Opens the manifest's launcher activity as the phone's home screen does. */
    public Activity launchApp() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(launcher);
    }

    /** The activity on top, the one the phone shows. */
    public Activity current() {
        ActivityController<? extends Activity> top = stack.peek();
        return top == null ? null : top.get();
    }

    /** The running service of that class, or null when the app has not started it or has stopped it. */
    public <T extends Service> T running(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : type.cast(controller.get());
    }

    /** Intents the app sent outside itself (a browser, a settings screen), in order. */
    public List<Intent> outside() {
        return outside;
    }

    /** True once the screen has not changed for this long. */
    public boolean quietFor(long millis) {
        return System.nanoTime() - lastChange >= millis * 1_000_000L;
    }

    /** Lets the app run until done holds; false if it does not within the time given. */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (true) {
            step();
            if (done.getAsBoolean()) return true;
            if (System.nanoTime() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs what is due on the main looper, then the starts and finishes it asked for. */
    public void step() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> stopped = services.remove(appClass(intent, Service.class));
            if (stopped != null) stopped.destroy();
        }
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            run(intent);
        }
        for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) {
            if (activityClass(intent) != null) {
                ActivityController<? extends Activity> caller = stack.peek();
                ShadowActivity.IntentForResult forResult = caller == null ? null : shadowOf(caller.get()).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(intent)) {
                    shadowOf(caller.get()).getNextStartedActivityForResult();
                    requestCodes.put(launch(intent), forResult.requestCode);
                } else {
                    launch(intent);
                }
            } else {
                outside.add(intent);
            }
        }
        ActivityController<? extends Activity> top = stack.peek();
        if (top != null && top.get().isFinishing() && stack.size() > 1) {
            top.pause().stop().destroy();
            stack.pop();
            stack.peek().restart();
            Integer requestCode = requestCodes.remove(top.get());
            if (requestCode != null) {
                shadowOf(stack.peek().get()).callOnActivityResult(requestCode, shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
            }
            stack.peek().resume();
            lastChange = System.nanoTime();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a service of the app, created on its first start as the system does. */
    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        Class<? extends Service> type = (Class<? extends Service>) appClass(intent, Service.class);
        if (type == null) {
            outside.add(intent);
        } else {
            service(type, intent).withIntent(intent).startCommand(0, ++startId);
        }
    }

    private ServiceController<? extends Service> service(Class<? extends Service> type, Intent intent) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent);
            controller.create();
            services.put(type, controller);
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        return (Class<? extends Activity>) appClass(intent, Activity.class);
    }

    private Class<?> appClass(Intent intent, Class<?> kind) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) return null;
        try {
            Class<?> type = Class.forName(component.getClassName());
            return kind.isAssignableFrom(type) ? type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** What the screen shows: the activity, the texts of its visible views, and a dialog's. */
    public String describe() {
        StringBuilder out = new StringBuilder(current().getClass().getName()).append('\n');
        texts(current().getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
