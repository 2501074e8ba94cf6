package app.common.version;

import runtime.RuntimeVersion;

/**
 * Returns the runtime's version, or null when the runtime classes are missing.
 */
public final class LibraryVersions {

    public static String getVersion() {
        try {
            return RuntimeVersion.CURRENT.toString();
        }
        catch (NoClassDefFoundError e){
        }
       return null;
    }
}
