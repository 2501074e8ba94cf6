/*
 * Response body over an already open source; media type and length are read from the headers on
 * each call, and a missing Content-Type gives null.
 */
package app.http;

import okio.BufferedSource;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

public final class RealResponseBody extends ResponseBody {
    private final Headers headers;
    private final BufferedSource source;

    public RealResponseBody(Headers headers, BufferedSource source) {
        this.headers = headers;
        this.source = source;
    }

    @Override
    public MediaType contentType() {
        String contentType = headers.get("Content-Type");
        return contentType != null ? MediaType.parse(contentType) : null;
    }

    @Override
    public BufferedSource source() {
        return this.source;
    }

    @Override
    public long contentLength() {
        // Yields -1 when Content-Length is absent or not a number.
        return HttpHeaders.contentLength(headers);
    }
}
