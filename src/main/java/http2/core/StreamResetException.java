/*
 * An IOException for a reset stream, carrying its ErrorCode in a public field and in the message.
 */
package http2.core;

import java.io.IOException;

import okhttp3.internal.http2.ErrorCode;

public final class StreamResetException extends IOException {
	public final ErrorCode errorCode;

	public StreamResetException(ErrorCode errorCode) {
		super("stream was reset: " + errorCode);
		this.errorCode = errorCode;
	}
}
