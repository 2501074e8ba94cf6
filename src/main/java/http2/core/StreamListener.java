/*
 * Defines callbacks for per-stream events: data, reset, headers and push promises. NO_OP
 * implements every callback without keeping anything, and returns true from each boolean callback.
 */
package http2.core;

import java.util.List;
import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;
import okio.Buffer;

public interface StreamListener {

	boolean onData(int streamId, Buffer source, int byteCount,
			boolean inFinished) ;
	
	void onRstStream(int streamId, ErrorCode errorCode) ;
	
	boolean onHeaders(int streamId, List<Header> requestHeaders,
			boolean hasBody) ;
	
	boolean onPushPromise(int streamId, List<Header> requestHeaders);

	StreamListener NO_OP = new StreamListener() {
		
		@Override
		public boolean onData(int streamId, Buffer source, int byteCount,
				boolean inFinished) {
			// Consumes this frame's payload bytes from the source buffer, so the data is discarded
			// rather than left unread.
			source.skip(byteCount);
			return true;
		}
		
		@Override
		public void onRstStream(int streamId, ErrorCode errorCode) {
		}
		
		@Override
		public boolean onHeaders(int streamId, List<Header> requestHeaders,
				boolean hasBody) {
			return true;
		}
		
		@Override
		public boolean onPushPromise(int streamId, List<Header> requestHeaders) {
			return true;
		}
	};
}
