/*
 * Writes requests and reads responses for one HTTP exchange: headers first, body through
 * createRequestBody, flushRequest to send, then readResponseHeaders, with expectContinue true for
 * 100-continue.
 */
package app.http;

import okio.Sink;
import http2.core.StreamResetException;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.net.ProtocolException;

public interface HttpCodec {
    Sink createRequestBody(Request request, long contentLength);

    void writeRequestHeaders(Request request) throws IOException;

    void flushRequest() throws IOException;

    void finishRequest() throws IOException;

    Response.Builder readResponseHeaders(boolean expectContinue) throws StreamResetException,ProtocolException;

    ResponseBody openResponseBody(Response response);
}
