/*
 * Guesses whether the app runs on an emulator from Android Build properties: fingerprint prefixes,
 * model names, a generic brand with a generic device, or the SDK product name.
 */
package app.plugin.message;

import android.os.Build;

public final class EmulatorDetector {

    public static final boolean isEmulator() {
        if (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")) {
            return true;
        }
        // Brand and device must both start with generic; either one alone does not count.
        if (Build.BRAND.startsWith("generic")
                && Build.DEVICE.startsWith("generic")) {
            return true;
        }
        if ("google_sdk".equals(Build.PRODUCT)) {
            return true;
        }
        return false;
    }
}
