/*
 * Finishes an interceptor chain without calling further interceptors. It writes request headers
 * and any body through the chain's HttpCodec, honouring Expect: 100-continue, then reads response
 * headers and adds timing, handshake and body. Connection: close on either side stops new streams
 * on the allocation, and a 204 or 205 with a positive length is rejected.
 */
package app.http;

import app.connection.ConnectionAllocator;
import okio.BufferedSink;
import okio.Okio;
import okhttp3.internal.Util;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;
import okhttp3.internal.http.RealInterceptorChain;

import java.io.IOException;
import java.net.ProtocolException;

public final class CallServerInterceptor implements Interceptor {
    private final boolean forWebSocket;

    public CallServerInterceptor(boolean forWebSocket) {
        this.forWebSocket = forWebSocket;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The cast requires a RealInterceptorChain, which supplies the codec and the stream
        // allocation.
        RealInterceptorChain realChain = (RealInterceptorChain) chain;
        HttpCodec httpCodec = realChain.httpCodec();
        ConnectionAllocator streamAllocation = realChain.streamAllocation();

        Request request = chain.request();

        // Taken before the headers are written, so sentRequestAtMillis includes the time spent
        // writing them.
        long sentRequestMillis = System.currentTimeMillis();
        httpCodec.writeRequestHeaders(request);

        Response.Builder responseBuilder = null;

        if (HttpMethod.permitsRequestBody(request.method()) && request.body() != null) {
            // If there's a "Expect: 100-continue" header on the request, wait for a "HTTP/1.1 100
            // Continue" response before transmitting the request body. If we don't get that, return
            // what we did get (such as a 4xx response) without ever transmitting the request body.
            if ("100-continue".equalsIgnoreCase(request.header("Expect"))) {
                httpCodec.flushRequest();
                responseBuilder = httpCodec.readResponseHeaders(true);
            }

            // Write the request body if the "Expect: 100-continue" expectation was met.
            if (responseBuilder == null) {
                BufferedSink bufferedRequestBody = Okio.buffer(httpCodec.createRequestBody(request,
                        request.body().contentLength()));
                request.body().writeTo(bufferedRequestBody);
                // Closing the buffered sink pushes any buffered bytes into the codec's body sink.
                bufferedRequestBody.close();
            }
        }

        // Runs even when no body was sent, so the headers actually reach the server.
        httpCodec.flushRequest();

        // Still null when no body was sent or when 100 Continue arrived; in both cases the final
        // response headers are read now.
        if (responseBuilder == null) {
            responseBuilder = httpCodec.readResponseHeaders(false);
        }

        responseBuilder.request(request);
        responseBuilder.handshake(streamAllocation.connection().handshake());
        responseBuilder.sentRequestAtMillis(sentRequestMillis);
        responseBuilder.receivedResponseAtMillis(System.currentTimeMillis());

        Response response = responseBuilder.build();

        int code = response.code();
        // A 101 reply on a WebSocket call gets an empty body, leaving the stream to the socket;
        // every other response gets the codec's body.
        if (forWebSocket && code == 101) {
            Response.Builder builder = response.newBuilder();
            builder.body(Util.EMPTY_RESPONSE);
            response = builder.build();
        } else {
            Response.Builder builder = response.newBuilder();
            ResponseBody body = httpCodec.openResponseBody(response);
            builder.body(body);
            response = builder.build();
        }

        if ("close".equalsIgnoreCase(response.request().header("Connection"))
                || "close".equalsIgnoreCase(response.header("Connection"))) {
            streamAllocation.noNewStreams();
        }

        // Only a positive declared length fails; an unknown length does not.
        if ((code == 204 || code == 205) && response.body().contentLength() > 0) {
            throw new ProtocolException(
                    "HTTP " + code + " had non-zero Content-Length: " + response.body().contentLength());
        }

        return response;
    }
}
