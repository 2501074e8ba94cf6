/*
 * Reports soft-keyboard visibility to Dart over the event channel "flutter_keyboard_visibility".
 * Attaching to the engine registers the channel with this object as its stream handler. Attaching
 * to an activity installs an insets listener on the activity's content view, and each insets pass
 * recomputes whether the IME is visible. onListen and onCancel set and clear the shared sink, so
 * values reach Dart only while it is subscribed. Every detach path, whether for config changes,
 * for good, or from the engine, removes the insets listener.
 */
package keyboardvisibility;

import android.app.Activity;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

public class KeyboardVisibilityPlugin
        implements FlutterPlugin, ActivityAware, EventChannel.StreamHandler {

    /**
     * Kept so stopListening can remove the listener from the same view it was installed on; null
     * means no listener is installed.
     */
    private View contentView;
    private EventChannel.EventSink eventSink;
    /**
     * Written on every insets pass and read only to build the value sent to the sink.
     */
    private boolean keyboardVisible;

    private void registerChannel(BinaryMessenger binaryMessenger) {
        EventChannel channel =
                new EventChannel(binaryMessenger, "flutter_keyboard_visibility");
        channel.setStreamHandler(this);
    }

    private void startListening(Activity activity) {
        contentView = activity.findViewById(android.R.id.content);

        ViewCompat.setOnApplyWindowInsetsListener(
                contentView,
                new OnApplyWindowInsetsListener() {

                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                        // Runs on each window-insets dispatch, so a value is sent for every pass
                        // and repeats are not filtered out.
                        keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());

                        // Emits 1 while the soft keyboard is shown, 0 otherwise.
                        if (eventSink != null) {
                            eventSink.success(keyboardVisible ? 1 : 0);
                        }

                        return insets;
                    }
                });
    }

    private void stopListening() {
        // Returns early if startListening never ran or the listener was already removed, so
        // repeated detach calls do nothing.
        if (contentView == null) return;

        ViewCompat.setOnApplyWindowInsetsListener(contentView, null);
        contentView = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        startListening(binding.getActivity());
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        registerChannel(binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        stopListening();
    }

    @Override
    public void onDetachedFromActivity() {
        stopListening();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        startListening(binding.getActivity());
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        stopListening();
    }
}
