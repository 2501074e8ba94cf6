/*
 * Builds an HTTP/1.1 request line from the method and either the full URL or the path plus query,
 * e.g. GET /a?b=1 HTTP/1.1.
 */
package app.http;

import okhttp3.HttpUrl;
import okhttp3.Request;

import java.net.Proxy;

public final class RequestLine {
    public static String requestLine(Request request, Proxy.Type proxyType) {
        StringBuilder requestLine = new StringBuilder();
        requestLine.append(request.method());
        requestLine.append(' ');
        if (useFullUrl(request, proxyType)) {
            requestLine.append(request.url());
        } else {
            requestLine.append(requestPath(request.url()));
        }
        requestLine.append(" HTTP/1.1");
        return requestLine.toString();
    }

    public static String requestPath(HttpUrl url) {
        String path = url.encodedPath();
        String query = url.encodedQuery();
        return query != null ? (path + '?' + query) : path;
    }

    private static boolean useFullUrl(Request request, Proxy.Type proxyType) {
        return !request.isHttps() && proxyType == Proxy.Type.HTTP;
    }
}
