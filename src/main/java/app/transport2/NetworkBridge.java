/*
 * Declares an abstract bridge to connection-pool, socket, TLS, header-building and
 * response-building operations on OkHttp types. Code reaches it through one static field, and
 * there is no default implementation.
 */
package app.transport2;

import okhttp3.Address;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.ConnectionSpec;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;
import app.connection.ConnectionAllocator;
import okhttp3.internal.connection.RouteDatabase;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

public abstract class NetworkBridge {
    /**
     * Starts as null and is not assigned here, so a call through it before an implementation is
     * stored throws NullPointerException.
     */
    public static NetworkBridge instance;


    public abstract int getErrorCode(Response.Builder errorType);

    public abstract RouteDatabase getInterfaceState(ConnectionPool connectionPool);

    /**
     * Takes the pool, the target address and an allocator and returns a socket; the
     * pooled-connection work itself is left to a subclass.
     */
    public abstract Socket openSocket(ConnectionPool connectionPool, Address address, ConnectionAllocator connectionAllocator);

    public abstract void configureTls(ConnectionSpec protocol, SSLSocket sslSocket, boolean isFallback);

    public abstract void logMessage(Headers.Builder logMessage, String message);

    public abstract  void logTaggedMessage(Headers.Builder level, String tag, String message);

    public abstract boolean isSupported(ConnectionPool connectionPool, RealConnection connection);

    public abstract RealConnection selectInterface(ConnectionPool connectionPool, Address address, ConnectionAllocator connectionAllocator);

    public abstract void setInterface(ConnectionPool connectionPool, RealConnection connection);
}
