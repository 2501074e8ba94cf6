package app.transport2;

import sdk.Address;
import sdk.ConnectionPool;
import sdk.LogEvents;
import sdk.Protocol;
import sdk.Response;
import app.connection.Connection;
import app.connection.ConnectionAllocator;
import app.connection.ConnectionState;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * Abstract hook for sockets, TLS setup, logging and interface choice; callers reach it through the
 * static instance.
 */
public abstract class NetworkBridge {
    /**
     * Public and not final. It stays null until assigned, so an implementation must be set before
     * any call through it.
     */
    public static NetworkBridge instance;


    public abstract int getErrorCode(Response.ErrorType errorType);

    public abstract ConnectionState getInterfaceState(ConnectionPool connectionPool);

    public abstract Socket openSocket(ConnectionPool connectionPool, Address address, ConnectionAllocator connectionAllocator);

    public abstract void configureTls(Protocol protocol, SSLSocket sslSocket, boolean isFallback);

    public abstract void logMessage(LogEvents.LogLevel logMessage, String message);

    public abstract  void logTaggedMessage(LogEvents.LogLevel level, String tag, String message);

    public abstract boolean isSupported(ConnectionPool connectionPool, Connection connection);

    public abstract Connection selectInterface(ConnectionPool connectionPool, Address address, ConnectionAllocator connectionAllocator);

    public abstract void setInterface(ConnectionPool connectionPool, Connection connection);
}
