/*
 * Starts MainActivity under Robolectric and records the value of each message the Flutter engine's
 * DartExecutor sends out. It checks that IME visibility changes reach Dart as 1 or 0 only between
 * "listen" and "cancel" calls on the plugin's channel.
 */
package keyboardvisibility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.Envelope;
import lock.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class KeyboardVisibilityPluginTest {

    private static final String CHANNEL = "flutter_keyboard_visibility";

    @Test
    public void streamsImeVisibilityOnlyWhileListened() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        List<Object> events = new ArrayList<>();
        // Each outgoing message is an Envelope, and only its value is kept.
        dart.setListener((channel, message) -> events.add(((Envelope) message).value));

        // Comes before "listen", so it must not be recorded.
        ime(activity, true);
        dart.invoke(CHANNEL, "listen", null, reply -> { });
        ime(activity, true);
        ime(activity, false);
        dart.invoke(CHANNEL, "cancel", null, reply -> { });
        ime(activity, true);

        // Only the two changes between listen and cancel count: shown gives 1, then hidden gives
        // 0.
        assertEquals(List.of(1, 0), events);
    }

    private static void ime(MainActivity activity, boolean visible) {
        // Sends the insets to the content view with only the IME's visibility set.
        activity.findViewById(android.R.id.content).dispatchApplyWindowInsets(
                new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), visible).build());
        // Runs the main looper so any work posted by the insets handling finishes before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
