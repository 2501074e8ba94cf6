package http2.core;

import java.util.Arrays;

/** HTTP/2 connection settings. */
public final class Settings {
	/**
	 * Bit n is set when id n holds a value, which lets a stored 0 be told apart from an unset
	 * entry.
	 */
	private int presentFlags;
	/**
	 * Indexed by setting id, so ids 0 to 9 fit and any higher id is dropped by set().
	 */
	private final int[] values = new int[10];

	/** Returns the value at {@code index}, or 0 if unset. */
	int valueAt(int index) {
		return values[index];
	}

	/** Sets this settings entry and returns this. */
	Settings set(int id, int value) {
		if (id >= values.length) {
			// Discard unknown settings. This avoids a BOUNDS exception on bad input.
			return this;
		}

		// Shifting by ids up to 9 stays within the int, so no bit can alias another.
		presentFlags |= 1 << id;
		values[id] = value;
		return this;
	}

	/** Resets all values and presentFlags. */
	void clear() {
		presentFlags = 0;
		Arrays.fill(values, 0);
	}

	/**
	 * Adds all values from {@code other} into this object, overwriting any
	 * conflicting values.
	 */
	void merge(Settings other) {
		for (int i = 0; i < values.length; i++) {
			// Only entries present in other are copied, so unset entries never clear values
			// already held here.
			if (other.isSet(i))
				set(i, other.valueAt(i));
		}
	}

	// entry 1
	int getHeaderTableSize() {
		// Returns -1 when unset so callers can tell "not sent" from a table size of 0.
		return (presentFlags & (1 << 1)) != 0
				? values[1]
				: -1;
	}

	// entry 4
	int getMaxConcurrentStreams(int defaultValue) {
		return (presentFlags & (1 << 4)) != 0
				? values[4]
				: defaultValue;
	}

	// entry 7, defaults to 65535
	int getInitialWindowSize() {
		// When unset this gives 65535 and not 0, so a connection still has a usable window before
		// any value arrives.
		return (presentFlags & (1 << 7)) != 0
				? values[7]
				: 65535;
	}

	// entry 5
	int getMaxFrameSize(int defaultValue) {
		return (presentFlags & (1 << 5)) != 0
				? values[5]
				: defaultValue;
	}

	int size() {
		// Counts present entries, not array slots, so set(3, 0) still adds one.
		return Integer.bitCount(presentFlags);
	}

	boolean isSet(int id) {
		return (presentFlags & (1 << id)) != 0;
	}

}
