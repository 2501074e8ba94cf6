package app.storage.manager;

import app.plugin.request.OsType;
import app.plugin.request.Priority;
import app.plugin.request.PushType;

/**
 * Values written into new tables before anything else sets them.
 */
final class DefaultSettings {
    /**
     * Changing a value alters what new tables start with.
     */
    static final Priority BLE_POWER_LEVEL = Priority.medium;
    static final PushType PUSH_TYPE = PushType.UNKNOWN;
    static final OsType OS_TYPE = OsType.ANDROID;

    private DefaultSettings() {
    }
}
