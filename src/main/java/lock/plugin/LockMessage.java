package lock.plugin;

import android.content.Context;

/**
 * A lock's answer as the reader hands it back: its first byte is the lock's result code, 0 when the
 * door was unlocked, otherwise the lock's error code (the codes ResourceIds names).
 */
public class LockMessage {

    private final byte[] data;

    public LockMessage(byte[] data) {
        // The array is kept, not copied, so later changes to it change this message.
        this.data = data;
    }

    private int getCode() {
        // The code is read unsigned, so byte 0x80 gives 128, as in the cases below. An empty
        // answer gives 255, the fallback code.
        return data.length > 0 ? data[0] & 0xFF : 255;
    }

    public boolean isUnlocked() {
        // The length check keeps an empty answer from ever counting as unlocked.
        return data.length > 0 && getCode() == 0;
    }

    /** The bytes as received, in hex. */
    public String getRawMessage() {
        return LockPlugin.toHexString(data);
    }

    /** The localized text for the lock's error code; a code without its own text reads as error 255. */
    public String getInterpretedMessage(Context context) {
        if (isUnlocked()) {
            return "";
        }
        // Any code not listed, including the 255 of an empty answer, gets the error_255 text.
        switch (getCode()) {
            case 113: return context.getString(ResourceIds.error_113);
            case 117: return context.getString(ResourceIds.error_117);
            case 122: return context.getString(ResourceIds.error_122);
            case 123: return context.getString(ResourceIds.error_123);
            case 127: return context.getString(ResourceIds.error_127);
            case 128: return context.getString(ResourceIds.error_128);
            case 129: return context.getString(ResourceIds.error_129);
            case 134: return context.getString(ResourceIds.error_134);
            case 135: return context.getString(ResourceIds.error_135);
            case 136: return context.getString(ResourceIds.error_136);
            case 137: return context.getString(ResourceIds.error_137);
            case 141: return context.getString(ResourceIds.error_141);
            case 149: return context.getString(ResourceIds.error_149);
            case 150: return context.getString(ResourceIds.error_150);
            case 152: return context.getString(ResourceIds.error_152);
            case 154: return context.getString(ResourceIds.error_154);
            case 178: return context.getString(ResourceIds.error_178);
            default: return context.getString(ResourceIds.error_255);
        }
    }
}
