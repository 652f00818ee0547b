package com.weltaza.cpm;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Dart side of the app under Robolectric, for the start example and the tests: starts
 * MainActivity as Android does (Robolectric has made MyApplication from the manifest by then), calls
 * methods over the Flutter stand-in and keeps, in order, all that Java sent. Where the system would act
 * (picture-in-picture, permission dialogs), it acts in the system's place.
 */
public class Dart {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final DartExecutor executor;
    public final List<DartExecutor.Message> received = new ArrayList<>();
    private final PrintStream out;
    private boolean pipAsked;

    public Dart(PrintStream out) {
        this.out = out;
        // the device's own ids and memory, as a real phone has them
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setImei("358240051111110");
        shadowOf(telephony).setImei(0, "358240051111110");
        shadowOf(telephony).setMeid("A0000012345678");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        executor = activity.getFlutterEngine().getDartExecutor();
    }

    /** Calls a method and waits (up to 15 s, or until it asks the user for a permission) for its reply. */
    public DartExecutor.Reply call(String channel, String method, Object arguments) {
        Object asked = shadowOf(activity).getLastRequestedPermission();
        DartExecutor.Reply reply = executor.call(channel, method, arguments);
        long deadline = System.currentTimeMillis() + 15_000;
        while (reply.outcome == null && System.currentTimeMillis() < deadline
                && shadowOf(activity).getLastRequestedPermission() == asked) {
            pump(10);
        }
        pump(0);
        if ("success".equals(reply.outcome) && method.startsWith("androidPictureInPicture")) {
            pipAsked = method.equals("androidPictureInPicture");
        }
        return reply;
    }

    /** The value of a successful reply. */
    public Object value(String channel, String method, Object arguments) {
        DartExecutor.Reply reply = call(channel, method, arguments);
        if (!"success".equals(reply.outcome)) {
            throw new AssertionError(method + " answered " + reply.outcome + " " + reply.value);
        }
        return reply.value;
    }

    public void listen(String channel) {
        if (!executor.listen(channel, null)) {
            throw new AssertionError("no stream handler on " + channel);
        }
        pump(0);
    }

    /** Runs the main looper for ms of real time, keeping what Java sends. */
    public void pump(long ms) {
        long deadline = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms == 0 ? 0 : 10));
            for (DartExecutor.Message m; (m = executor.take()) != null; ) {
                received.add(m);
                if (out != null) {
                    out.println("  <- " + m);
                }
            }
            if (ms > 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } while (System.currentTimeMillis() < deadline);
    }

    /** The user leaves the app; the system enters picture-in-picture by itself where it was set to. */
    public void leave() {
        boolean before = activity.isInPictureInPictureMode();
        controller.userLeaving();
        if (!activity.isInPictureInPictureMode() && pipAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
        if (activity.isInPictureInPictureMode() != before) {
            activity.onPictureInPictureModeChanged(activity.isInPictureInPictureMode(),
                    activity.getResources().getConfiguration());
        }
        pump(0);
    }

    /** Answers the pending permission request as the user would. */
    public void answerPermission(boolean granted) {
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (granted) {
                shadowOf(activity.getApplication()).grantPermissions(permissions[i]);
            }
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // as the system's dispatch does, the request is over before the activity hears the answer
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                permissions, results);
        pump(0);
    }

    /** The values of the events sent on a channel so far. */
    public List<Object> events(String channel) {
        List<Object> events = new ArrayList<>();
        for (DartExecutor.Message m : received) {
            if (m.channel.equals(channel) && m.kind.equals("event")) {
                events.add(m.value);
            }
        }
        return events;
    }

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(in -> {
        String number = in.nextString();
        try {
            return Integer.valueOf(number);
        } catch (NumberFormatException e) {
            return Double.valueOf(number);
        }
    }).create();

    /** Parses JSON as Flutter's standard codec would hand it over: whole numbers as Integer. */
    public static Object json(String text) {
        return text == null || text.isEmpty() ? null : GSON.fromJson(text, Object.class);
    }
}
