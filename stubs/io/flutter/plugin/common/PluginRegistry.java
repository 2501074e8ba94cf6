// Stand-in for the Flutter embedding (not served by Maven Central): only the members the plugins call.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /** The v1 embedding's plugin registrar. */
    interface Registrar {
        BinaryMessenger messenger();

        Context context();

        Activity activity();
    }
}
