package http2.core;

import java.io.IOException;

public final class StreamResetException extends IOException {
	public final AdapterState errorCode;

	public StreamResetException(AdapterState errorCode) {
		// The message carries the code, and the field keeps it for callers to match on.
		super("stream was reset: " + errorCode);
		this.errorCode = errorCode;
	}
}
