package app.common.version;

import kotlin.KotlinVersion;

/**
 * Returns the runtime's version, or null when the runtime classes are missing.
 */
public final class LibraryVersions {

    public static String getVersion() {
        try {
            // Reaching KotlinVersion raises NoClassDefFoundError when the runtime classes are
            // absent.
            return KotlinVersion.CURRENT.toString();
        }
        catch (NoClassDefFoundError e){
        }
       return null;
    }
}
