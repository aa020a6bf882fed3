/*
 * Drives the app under Robolectric as a scripted host. run starts a stub server and launches the
 * app through AndroidStart. It then reads the script file line by line, hands each command to step
 * and calls settle afterwards, so the main looper and the app's own threads finish before the next
 * line. The screens stack holds the activity controllers, front first, and every command that
 * moves between screens keeps it matched to what is in front. A line that is not a known command
 * becomes a static call through call, which runs on its own thread with Context and interface
 * parameters filled in by supply.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;
import testsupport.AndroidStart;
import testsupport.ScreenResult;

/**
 * Plays Unity's part: starts the stub server and the launcher activity, then runs the script
 * given with -Dscript=FILE (see README.md for the steps).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Activity controllers from front to back; peek is the screen in front, and commands that act
     * on the front screen need at least one entry.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private StubServer server;
    /**
     * Intents the front screen started for a result, kept across steps because
     * getNextStartedActivityForResult hands each one out only once; the most recent sits on top.
     */
    private final Deque<ShadowActivity.IntentForResult> forResult = new ArrayDeque<>();
    private Application app;
    /**
     * Threads alive before the app was launched; backgroundBusy ignores these, so only threads the
     * app starts can hold settle back.
     */
    private Set<Thread> hostThreads;

    @Test
    public void run() throws Exception {
        // The server is started before the try, so the finally only ever stops a server that
        // exists; its directory defaults to examples/server.
        server = StubServer.start(new File(System.getProperty("stubserver.dir", "examples/server")));
        // The snapshot is taken before the launch, so every thread the app starts later counts as
        // background work.
        hostThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
        try {
            // Makes the shadow alarm manager put alarms on the scheduler as they are set, which
            // lets waitFor reach them by advancing the clock.
            ShadowAlarmManager.setAutoSchedule(true);
            app = RuntimeEnvironment.getApplication();
            screens.push(AndroidStart.launch());
            settle();
            // Blank lines and lines starting with # are skipped; every other line is echoed as ">
            // line" before it runs, so output can be matched to the script.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                step(line);
                settle();
            }
        } finally {
            server.stop();
        }
    }

    private void step(String line) throws Exception {
        // At most three words, so the third keeps its inner spaces: "type name Hello world" gives
        // ["type", "name", "Hello world"].
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "wait":
                waitFor(Long.parseLong(words[1]));
                break;
            case "background":
                // Sends the front screen to the background without destroying it; "foreground"
                // brings the same instance back.
                screens.peek().pause().stop();
                break;
            case "foreground":
                screens.peek().restart().resume();
                break;
            case "notifications":
                for (StatusBarNotification sbn : notificationManager().getActiveNotifications()) {
                    Notification n = sbn.getNotification();
                    System.out.println("notification " + sbn.getId() + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                    // A custom content view is inflated against the application and printed as a
                    // tree under the notification line.
                    if (n.contentView != null) printViews(n.contentView.apply(app, null), "  ");
                }
                break;
            case "tap":
                tap(Integer.parseInt(words[1]));
                break;
            case "reboot":
                reboot();
                break;
            case "start":
                // The screen being covered is paused and stopped first, as when another activity
                // comes to the front.
                if (!screens.isEmpty()) screens.peek().pause().stop();
                // setup takes the new activity through its lifecycle to resumed before it becomes
                // the front screen.
                screens.push(Robolectric.buildActivity(Class.forName(words[1]).asSubclass(Activity.class)).setup());
                break;
            case "back":
                back();
                break;
            case "result":
                result(words[1].equals("ok"));
                break;
            case "requests":
                for (StubServer.Request request : server.requests(words[1])) {
                    System.out.println("request " + request.method + " " + request.target + " " + request.body);
                }
                break;
            case "views":
                printViews(screens.peek().get().getWindow().getDecorView(), "");
                break;
            case "log":
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(words[1])) {
                    System.out.println("log " + item.tag + " " + item.msg);
                }
                break;
            case "type":
                ((TextView) findView(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "click":
                findView(words[1]).performClick();
                break;
            default:
                // Any other first word is a "CLASS.method" target and the rest of the line its
                // JSON argument array, e.g. "pkg.Api.show [1, \"hi\"]".
                call(words[0], line.substring(words[0].length()).trim());
        }
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    /** Opens a notification: its content intent reaches the activity it names. */
    private void tap(int id) throws Exception {
        for (StatusBarNotification sbn : notificationManager().getActiveNotifications()) {
            if (sbn.getId() != id) continue;
            Notification n = sbn.getNotification();
            // An auto-cancel notification is removed before its intent is delivered, as the status
            // bar does when one is opened.
            if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) notificationManager().cancel(sbn.getTag(), id);
            Intent intent = shadowOf(n.contentIntent).getSavedIntent();
            ActivityController<? extends Activity> top = screens.peek();
            // When the intent names the activity already in front, that instance receives it
            // through newIntent instead of a new screen being stacked.
            if (top != null && intent.getComponent() != null && top.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                // Counts as resumed only when it is not finishing and its window has focus;
                // otherwise it is restarted and resumed after receiving the intent, as if brought
                // forward from the background.
                boolean resumed = !top.get().isFinishing() && top.get().getWindow().getDecorView().hasWindowFocus();
                top.newIntent(intent);
                if (!resumed) top.restart().resume();
            } else {
                // Otherwise the front screen is stopped and a new instance of the named activity
                // is built with the notification's intent as its launch intent.
                if (top != null) top.pause().stop();
                screens.push(Robolectric.buildActivity(activityClass(intent), intent).setup());
            }
            return;
        }
        // Also printed when a second tap finds that an auto-cancel notification is already gone.
        System.out.println("no notification " + id);
    }

    /** A reboot: the activities, alarms and notifications are gone, and BOOT_COMPLETED goes out. */
    private void reboot() {
        while (!screens.isEmpty()) screens.pop().close();
        // Cleared because the activity it pointed to has just been closed.
        UnityPlayer.currentActivity = null;
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancelAll();
        notificationManager().cancelAll();
        // SharedPreferences are left alone, so anything the app stored, such as LocalData's
        // entries, survives the reboot as it would on a device.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    private void back() {
        ActivityController<? extends Activity> top = screens.peek();
        top.get().onBackPressed();
        // Only a finishing screen with another beneath it is popped; the last screen stays on the
        // stack even when finishing, so later commands still have a front screen.
        if (top.get().isFinishing() && screens.size() > 1) {
            // destroy ends the popped screen's lifecycle, and the screen beneath is restarted and
            // resumed.
            screens.pop().pause().stop().destroy();
            screens.peek().restart().resume();
        }
    }

    /** Answers the screen most recently started for a result (see ScreenResult). */
    private void result(boolean ok) throws Exception {
        Activity top = screens.peek().get();
        // Drains every new request from the front screen into forResult, oldest first, so the
        // latest one started is answered: after A then B, B is answered now and A on the next
        // "result".
        for (ShadowActivity.IntentForResult r; (r = shadowOf(top).getNextStartedActivityForResult()) != null; ) forResult.push(r);
        if (forResult.isEmpty()) System.out.println("no screen started for a result");
        else ScreenResult.answer(top, forResult.pop().intent, ok);
    }

    private View findView(String name) {
        Activity activity = screens.peek().get();
        // getIdentifier returns 0 for an unknown name, which leads to the same error as a view
        // missing from the layout.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + name);
        return view;
    }

    private void printViews(View view, String indent) {
        // One line per view with indent, class, id name, text, visibility and size, e.g. "
        // TextView id=title text="Hi" 200x40".
        StringBuilder sb = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // An id without a resource entry, such as one assigned in code, throws here and is
                // printed as its number.
                sb.append(" id=").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception ignored) {
                sb.append(" id=").append(view.getId());
            }
        }
        if (view instanceof TextView) sb.append(" text=\"").append(((TextView) view).getText()).append('"');
        if (view.getVisibility() != View.VISIBLE) sb.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        sb.append(" ").append(view.getWidth()).append('x').append(view.getHeight());
        System.out.println(sb);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are printed two spaces deeper, depth first, in child order.
            for (int i = 0; i < group.getChildCount(); i++) printViews(group.getChildAt(i), indent + "  ");
        }
    }

    /** CLASS.method [JSON array]: a public static call, on a thread of its own, as Unity makes it. */
    private void call(String target, String json) throws Exception {
        // The class is everything before the last dot: "a.b.Api.show" gives class a.b.Api and
        // method show.
        int dot = target.lastIndexOf('.');
        Class<?> cls = Class.forName(target.substring(0, dot));
        String name = target.substring(dot + 1);
        JsonArray args = json.isEmpty() ? new JsonArray() : JsonParser.parseString(json).getAsJsonArray();
        Method method = null;
        for (Method m : cls.getMethods()) {
            // Only public static methods count, matched on name and on the number of parameters
            // that take JSON; when several match, the last one getMethods returns is used.
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && jsonCount(m) == args.size()) method = m;
        }
        if (method == null) throw new NoSuchMethodException(target + " with " + args.size() + " arguments");
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0, j = 0; i < types.length; i++) {
            // j advances only for JSON parameters: show(Context, String, Listener) with ["hi"]
            // gets the front activity, "hi" and a logging proxy.
            values[i] = takesJson(types[i]) ? convert(args.get(j++), types[i]) : supply(types[i]);
        }
        Object[] result = new Object[1];
        Throwable[] error = new Throwable[1];
        Method chosen = method;
        // The call runs off the main thread, as Unity's calls do; the one-element arrays carry its
        // result and failure out of the lambda.
        Thread thread = new Thread(() -> {
            try {
                result[0] = chosen.invoke(null, values);
            } catch (Throwable t) {
                // The reflection wrapper's cause is unwrapped so the printed error is the method's
                // own exception.
                error[0] = t.getCause() != null ? t.getCause() : t;
            }
        }, "unity-script");
        thread.start();
        // While it runs, the main looper is idled every 10 ms, so work the method posts to the
        // main thread and waits on can still run.
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
        if (error[0] != null) System.out.println("!! " + error[0]);
        else if (method.getReturnType() != void.class) System.out.println("-> " + format(result[0]));
    }

    private static int jsonCount(Method m) {
        int n = 0;
        for (Class<?> t : m.getParameterTypes()) if (takesJson(t)) n++;
        return n;
    }

    private static boolean takesJson(Class<?> type) {
        // Interfaces and Context types are supplied by the host; every other parameter type is
        // read from the JSON array.
        return !type.isInterface() && !Context.class.isAssignableFrom(type);
    }

    private Object supply(Class<?> type) {
        if (Context.class.isAssignableFrom(type)) return screens.peek().get();
        // An interface parameter gets a proxy that prints each call as "callback Type.method
        // [args]", so callbacks appear in the output in the order they happen.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
            // equals, hashCode and toString are answered by identity, so the proxy can be stored
            // in sets or maps and printed.
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == a[0]
                        : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName() + " proxy";
            }
            System.out.println("callback " + type.getSimpleName() + "." + m.getName() + " " + format(a == null ? new Object[0] : a));
            Class<?> r = m.getReturnType();
            // A boolean method answers false, and a void or object method null.
            return r == boolean.class ? false : r.isPrimitive() && r != void.class ? 0 : null;
        });
    }

    private static Object convert(JsonElement e, Class<?> type) {
        if (e.isJsonNull()) return null;
        // A non-primitive JSON value is passed as its JSON text: {"a":1} arrives as the string
        // {"a":1}.
        if (type == String.class) return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        if (type == Bundle.class) return bundle(e.getAsJsonObject());
        if (type == int.class || type == Integer.class) return e.getAsInt();
        if (type == long.class || type == Long.class) return e.getAsLong();
        if (type == float.class || type == Float.class) return e.getAsFloat();
        if (type == double.class || type == Double.class) return e.getAsDouble();
        if (type == boolean.class || type == Boolean.class) return e.getAsBoolean();
        if (type == String[].class) {
            JsonArray array = e.getAsJsonArray();
            String[] strings = new String[array.size()];
            for (int i = 0; i < strings.length; i++) strings[i] = array.get(i).getAsString();
            return strings;
        }
        throw new IllegalArgumentException("cannot pass JSON to " + type.getName());
    }

    /** A JSON object as a Bundle: strings, booleans, whole numbers as long, others as double. */
    private static Bundle bundle(JsonObject object) {
        Bundle bundle = new Bundle();
        for (String key : object.keySet()) {
            // Each value must be a JSON primitive; an object, array or null value makes
            // getAsJsonPrimitive throw.
            JsonPrimitive p = object.get(key).getAsJsonPrimitive();
            if (p.isBoolean()) bundle.putBoolean(key, p.getAsBoolean());
            else if (p.isString()) bundle.putString(key, p.getAsString());
            else if (p.getAsDouble() == Math.rint(p.getAsDouble())) bundle.putLong(key, p.getAsLong());
            else bundle.putDouble(key, p.getAsDouble());
        }
        return bundle;
    }

    private static String format(Object value) {
        // Arrays print their elements, nested arrays included, e.g. [hi, 1]; anything else prints
        // through String.valueOf, null included.
        if (value instanceof Object[]) return Arrays.deepToString((Object[]) value);
        return String.valueOf(value);
    }

    /** Passes each alarm or main-looper task that falls due within ms in turn, settling at each. */
    private void waitFor(long ms) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // end is measured on the looper's clock, which moves only when the looper is idled for a
        // time.
        long end = SystemClock.uptimeMillis() + ms;
        // Each pass jumps to the next task due no later than end, and zero means nothing is
        // scheduled. For "wait 5000" with tasks at +1000 and +3000, it idles 1000, settles, idles
        // 2000, settles, and the last line idles the remaining 2000.
        for (long next; (next = main.getNextScheduledTaskTime().toMillis()) > 0 && next <= end; ) {
            // A task that is already due runs without the clock moving.
            main.idleFor(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
            // Settling between tasks lets background work that a task starts finish before the
            // next due task runs.
            settle();
        }
        main.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    }

    /** Lets the main looper and background work finish what the step started. */
    private void settle() throws InterruptedException {
        // A ten-second wall-clock cap, so a thread that keeps running can't hang the script.
        long deadline = System.nanoTime() + 10_000_000_000L;
        // Ends after three rounds in a row with the main looper idle and no app thread running; a
        // busy round resets the count, so each settle takes at least about 120 ms.
        for (int quiet = 0; quiet < 3 && System.nanoTime() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() && !backgroundBusy() ? quiet + 1 : 0;
        }
    }

    /** Whether a thread that the program started (after the host's own) is still running. */
    private boolean backgroundBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only RUNNABLE threads count, so a worker blocked waiting for its next task, like
            // MobileNotificationWork's, does not hold settle back.
            if (thread != Thread.currentThread() && !hostThreads.contains(thread)
                    && thread.getState() == Thread.State.RUNNABLE) return true;
        }
        return false;
    }
}
