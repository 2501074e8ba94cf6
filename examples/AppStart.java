import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import lock.app.MainActivity;

/**
 * Runs the app under Robolectric, the Android host, and plays the Dart app from the calls file
 * named by -Dcalls, printing each reply, error and event:
 * mvn -q test -Dtest=AppStart -Dcalls=examples/keyboard.calls
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private ActivityController<MainActivity> controller;
    private DartExecutor dart;
    private int startId;

    @Test
    public void run() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
        dart.setListener((channel, message) -> System.out.println(message instanceof MethodCall
                ? "invoke " + channel + " " + ((MethodCall) message).method + " " + ((MethodCall) message).arguments
                : "event " + channel + ": " + message));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            play(line.split("\\s+", 4));
            shadowOf(Looper.getMainLooper()).idle();
            startRequested();
        }
        controller.pause().stop().destroy();
    }

    private void play(String[] words) throws Exception {
        switch (words[0]) {
            case "listen":
            case "cancel":
                dart.invoke(words[1], words[0], null, reply -> System.out.println("reply " + words[1] + ": " + reply));
                break;
            case "call":
                Object arguments = words.length > 3 ? fromJson(new JSONTokener(words[3]).nextValue()) : null;
                dart.invoke(words[1], words[2], arguments,
                        reply -> System.out.println("reply " + words[2] + ": " + reply));
                break;
            case "ime":
                View content = controller.get().findViewById(android.R.id.content);
                content.dispatchApplyWindowInsets(new WindowInsets.Builder()
                        .setVisible(WindowInsets.Type.ime(), "show".equals(words[1])).build());
                break;
            case "permission":
                permission(words[1], "granted".equals(words[2]));
                break;
            case "bluetooth":
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled("on".equals(words[1]));
                break;
            case "wait":
                // Real time passes for the app's worker threads while the main looper runs what they post.
                for (long end = System.currentTimeMillis() + Long.parseLong(words[1]); System.currentTimeMillis() < end; ) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
                break;
            default:
                System.out.println("unknown line: " + String.join(" ", words));
        }
    }

    /** The user's answer to a permission request: the system records it, then the activity gets the result. */
    private void permission(String name, boolean granted) {
        MainActivity activity = controller.get();
        // Robolectric's package manager grants whatever the app's own manifest requests, so a denied
        // permission comes off the requested list and a granted one goes back on.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        List<String> requested = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        requested.remove(name);
        if (granted) {
            requested.add(name);
        }
        info.requestedPermissions = requested.toArray(new String[0]);
        info.requestedPermissionsFlags = new int[requested.size()];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(1, new String[] {name},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** As Android would: starts each service and activity the app asked for, printing what a start throws. */
    private void startRequested() {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
            System.out.println("start activity " + intent.getAction() + " " + intent.getData());
        }
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            System.out.println("start service " + name + " " + intent.getAction() + " " + extras(intent));
            try {
                Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                        .create().startCommand(0, ++startId);
            } catch (Throwable e) {
                System.out.println("service start threw " + e + (e.getCause() == null ? "" : ", caused by " + e.getCause()));
            }
        }
    }

    private static Map<String, Object> extras(Intent intent) {
        Map<String, Object> extras = new TreeMap<>();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extras.put(key, bundle.get(key));
            }
        }
        return extras;
    }

    /** As Flutter's codec gives them: an array as a List, an object as a Map, small integers as Integer. */
    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return list;
        } else if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        } else if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        return value == JSONObject.NULL ? null : value;
    }
}
