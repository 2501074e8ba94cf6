package app.plugin.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Turns a file definition name into the 12 bytes that follow the project id in a short id, as a
 * file id does in FileName's short id.
 */
public final class NameEncoder {

    private static final int ID_LENGTH = 12;

    private NameEncoder() {
    }

    /**
     * The first 12 bytes of the SHA-256 of the name's UTF-8 bytes.
     */
    public static byte[] toIdBytes(String definitionName) throws NoSuchAlgorithmException {
        // UTF-8 is fixed so the same name gives the same bytes whatever the platform's default
        // charset.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(definitionName.getBytes(StandardCharsets.UTF_8));
        // Keeps the first 12 of the 32 digest bytes.
        return Arrays.copyOf(hash, ID_LENGTH);
    }
}
