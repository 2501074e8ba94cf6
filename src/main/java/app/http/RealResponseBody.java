package app.http;

import app.io.Source;
import sdk.LogEvents;
import sdk.MediaType;
import sdk.ResponseBody;

public final class RealResponseBody extends ResponseBody {
    private final LogEvents headers;
    private final Source source;

    public RealResponseBody(LogEvents headers, Source source) {
        this.headers = headers;
        this.source = source;
    }

    @Override
    public MediaType contentType() {
        // Content type comes from the headers and is null when the header is absent.
        String contentType = headers.get("Content-Type");
        return contentType != null ? MediaType.parse(contentType) : null;
    }

    @Override
    public Source source() {
        return this.source;
    }

    @Override
    public long contentLength() {
        // Length comes from the headers, not from the source.
        return HeaderUtils.contentLength(headers);
    }
}
