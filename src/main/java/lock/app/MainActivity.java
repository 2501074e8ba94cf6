/*
 * Opens the app's Flutter screen and, in configureFlutterEngine, attaches three plugins to its
 * engine by hand, in a fixed order: lock, BLE lock, keyboard visibility.
 */
package lock.app;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import ble.lock.plugin.MiwaLockPlugin;
import keyboardvisibility.KeyboardVisibilityPlugin;
import lock.plugin.LockPlugin;

/** The app's start: registers the plugins as Flutter's generated plugin registrant would. */
public class MainActivity extends FlutterActivity {

    /**
     * Each plugin is a new instance added to this activity's engine only.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new LockPlugin());
        flutterEngine.getPlugins().add(new MiwaLockPlugin());
        flutterEngine.getPlugins().add(new KeyboardVisibilityPlugin());
    }
}
