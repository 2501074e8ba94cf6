package app.ble.core;

import android.os.Build;

public final class BleUtils {
	
	/**
	 * converts an array of bytes to an hex String
	 */
	public static String bytesToHex(final byte[] buffer) {
		// A null buffer gives an empty string rather than an exception.
		if (buffer == null) {
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		for (byte b : buffer) {
			// Each byte becomes two uppercase digits, so {0x0A, (byte)0xFF} gives "0AFF".
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	/**
	 * checks whether the App is running on the emulator or a real
	 * device
	 * @return true if running on the emulator
	 */
	public final static boolean isEmulator() {
		// Checks return early on the first match; the later checks only run when the earlier ones
		// fail.
		boolean result = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86");
		if (result) {
			return result;
		}
		result |= Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic");
		if (result) {
			return result;
		}
		result |= "google_sdk".equals( Build.PRODUCT );
		return result;
	}

	/**
	 * converts the lower 4 bytes of a long to an array of bytes (big endian)
	 */
	public static byte[] longToBytes(long l) {
		// Bits above 32 are dropped: 0x1_0000_0102L gives {0x00, 0x00, 0x01, 0x02}.
		byte result[] = new byte[4];
		result[0] = (byte) ((l >> 24) & 0xFF);
		result[1] = (byte) ((l >> 16) & 0xFF);
		result[2] = (byte) ((l >> 8) & 0xFF);
		result[3] = (byte) ((l >> 0) & 0xFF);
		return result;
	}
}
