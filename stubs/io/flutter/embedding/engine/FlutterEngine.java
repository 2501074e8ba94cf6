// Stand-in for the Flutter embedding (not served by Maven Central): only the members the plugins call.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

/** Holds the Dart side's messenger and the plugins, attaching them to the engine and the activity. */
public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();
    private final Plugins plugins;

    public FlutterEngine(Context context) {
        plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    /** Detaches every plugin from the activity, if any, then from the engine. */
    public void destroy() {
        // Unlike Flutter's destroy, nothing here shuts down the Dart executor, so handlers the
        // plugins left registered stay in place.
        plugins.detachFromActivity();
        for (FlutterPlugin plugin : plugins.added) {
            plugin.onDetachedFromEngine(plugins.pluginBinding);
        }
        plugins.added.clear();
    }

    public static final class Plugins implements ActivityPluginBinding {
        private final FlutterPlugin.FlutterPluginBinding pluginBinding;
        private final List<FlutterPlugin> added = new ArrayList<>();
        private final List<RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
        private Activity activity;

        Plugins(FlutterPlugin.FlutterPluginBinding pluginBinding) {
            this.pluginBinding = pluginBinding;
        }

        /**
         * A plugin added twice is kept and attached twice here, while Flutter's registry ignores a
         * plugin whose class is already added.
         */
        public void add(FlutterPlugin plugin) {
            added.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(this);
            }
        }

        /**
         * Flutter detaches plugins from a previous activity before attaching a new one; this stub
         * just replaces the activity and attaches again.
         */
        public void attachToActivity(Activity activity) {
            this.activity = activity;
            for (FlutterPlugin plugin : added) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onAttachedToActivity(this);
                }
            }
        }

        public void detachFromActivity() {
            if (activity == null) {
                return;
            }
            for (FlutterPlugin plugin : added) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
            permissionListeners.clear();
            activity = null;
        }

        /** Hands a permission result to the listeners that plugins added; true if one handled it. */
        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean handled = false;
            for (RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
                handled |= listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            return handled;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            permissionListeners.add(listener);
        }

        @Override
        public void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            permissionListeners.remove(listener);
        }
    }
}
