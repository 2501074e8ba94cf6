package app.connection;

import okhttp3.Address;
import okhttp3.Route;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import app.http.HttpCodec;
import okhttp3.internal.http2.ConnectionShutdownException;
import okhttp3.internal.http2.ErrorCode;
import http2.core.StreamResetException;
import okhttp3.internal.Util;
import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.RouteDatabase;
import okhttp3.internal.connection.RouteException;
import okhttp3.internal.connection.RouteSelector;
import app.transport2.NetworkBridge;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.Socket;

/**
 * Coordinates the route, the connection and the HTTP codec used by a single call.
 * The mutable state of an allocator is guarded by its connection pool.
 */
public final class ConnectionAllocator {
    /**
     * Remote address the connections of this allocator are made to.
     */
    public final Address address;

    private final ConnectionPool connectionPool;

    private final RouteSelector routeSelector;

    /**
     * Route of the last connection attempt, or null if the next one has to come from the route selector.
     */
    private Route route;

    // The following fields are guarded by connectionPool
    // =====================================================================================
    private RealConnection connection;

    // allocation
    private HttpCodec codec;
    private int refusedStreamCount;

    // allocator status
    private boolean canceled;
    private boolean released;
    // =====================================================================================

    /**
     * call stack trace attached to the references this allocator adds to connections
     */
    private final Object callStackTrace;

    /**
     * The route selector is built once per allocator and shares the pool's interface state, so
     * routes it has seen fail are skipped by later calls too.
     */
    public ConnectionAllocator(ConnectionPool connPool, Address address, Object callStackTrace) {
        this.connectionPool = connPool;
        this.address = address;
        this.routeSelector = new RouteSelector(address, routeDatabase());
        this.callStackTrace = callStackTrace;
    }

    /**
     * Tries, in order: this allocator's own connection, a pooled one, then a new connection on a
     * route. Connecting happens outside the pool lock so other calls are not blocked. Throws
     * IllegalStateException if the allocator is released or a codec is still open.
     */
    private RealConnection findConnection(int connectTimeout, int readTimeout, int writeTimeout,
                                      boolean connectionRetryEnabled) throws IOException {
        RealConnection chose;
        Route selectedRoute;
        synchronized (connectionPool) {
            if (released) throw new IllegalStateException("released");

            if (codec != null) throw new IllegalStateException("codec != null");

            if (canceled) throw new IOException("Canceled");

            // Attempt the connection that's already assigned to us.
            chose = connection;
            // A connection flagged noNewStreams stays assigned but is never handed out again.
            if (chose != null && !chose.noNewStreams) return chose;

            // Let the pool assign a connection to us.
            NetworkBridge.instance.selectInterface(connectionPool, address, this);
            // Read again after the lookup, because the pool assigns a connection by setting this
            // allocator's connection field.
            chose = connection;
            if (chose != null) return chose;

            // Fall back to the previously selected route.
            selectedRoute = route;
        }

        // No route yet, take the next one from the selector.
        if (selectedRoute == null) selectedRoute = routeSelector.next();

        synchronized (connectionPool) {
            // Record the selected route as the allocation route
            route = selectedRoute;
            // A fresh route starts with no refused streams, so it gets its own single retry of a
            // refused stream in streamFailed.
            refusedStreamCount = 0;
            chose = new RealConnection(connectionPool, route);
            // Acquired under the same lock that records the route, so route and connection change
            // together.
            acquire(chose);

            // did someone cancel this call? give up.
            if (canceled) throw new IOException("Canceled");
        }

        // connect using the selected route
        chose.connect(connectTimeout, readTimeout, writeTimeout, connectionRetryEnabled);
        routeDatabase().connected(chose.route());

        // Stays null unless the multiplexed branch hands back a socket. It is closed only after
        // the lock is released, so no socket I/O runs under the pool lock.
        Socket socket = null;
        synchronized (connectionPool) {
            NetworkBridge.instance.setInterface(connectionPool, chose);
            // For a multiplexed connection, take whatever connection the pool assigns to us now.
            if (chose.isMultiplexed()) {
                socket = NetworkBridge.instance.openSocket(connectionPool, address, this);
                chose = connection;
            }
        }

        // close the socket handed back above, if any
        Util.closeQuietly(socket);

        return chose;
    }

    /**
     * Loops until a connection is returned. The loop ends only by a return or by an exception from
     * findConnection. A connection that fails its check is marked noNewStreams, so the next pass
     * skips it.
     */
    private RealConnection findHealthyConnection(int connectTimeout, int readTimeout,
                                             int writeTimeout, boolean connectionRetryEnabled, boolean doExtensiveHealthChecks)
            throws IOException {
        // noinspection InfiniteLoopStatement
        while (true) {
            RealConnection candidate = findConnection(
                    connectTimeout, readTimeout, writeTimeout, connectionRetryEnabled);

            // If this is a brand new connection, we can skip the extensive health checks.
            synchronized (connectionPool) {
                // An allocation count of 0 means no codec has finished on this connection yet,
                // since codecFinished is the only place that raises it.
                if (candidate.allocationCount == 0) {
                    return candidate;
                }
            }

            // Do a (potentially slow) check to confirm that the pooled connection is still good.
            if (candidate.isHealthy(doExtensiveHealthChecks)) {
                return candidate;
            }

            // Releases the unhealthy connection so the next findConnection does not return it.
            noNewStreams();
        }
    }

    /**
     * Releases resources held by the allocator. Once the allocator has no codec and either is released
     * or its connection takes no new streams, the allocator is detached from the connection.
     *
     * @param noNewStreams the connection takes no new streams.
     * @param released     the current allocator is released.
     * @param deallocate   the codec is cleared.
     * @return the socket of a connection that became idle and has to be closed, null otherwise
     */
    private Socket releaseConnection(boolean noNewStreams, boolean released, boolean deallocate) {
        // Callers must hold the pool lock. Callers also close the returned socket after leaving
        // the lock.
        assert(Thread.holdsLock(connectionPool));

        Socket socket = null;

        // The codec and the released flag are updated before the detach check below, so one call
        // can both finish and detach.
        if (deallocate) codec = null;
        if (released) this.released = true;

        if (connection != null) {
            if (noNewStreams) connection.noNewStreams = true;

            // connection doesn't have a codec assigned any more
            if (codec == null && (this.released || connection.noNewStreams)) {
                // disassociate the connection with call allocator
                removeCallFromConnection(connection);

                // The idle time is set only when the last allocation leaves the connection.
                if (connection.allocations.isEmpty()) {
                    connection.idleAtNanos = System.nanoTime();
                    // the connection is idle now; the pool decides whether its socket gets closed
                    if (NetworkBridge.instance.isSupported(connectionPool, connection))
                        socket = connection.socket();
                    else
                        socket = null;
                }
                // Cleared so the next findConnection starts a fresh lookup instead of reusing a
                // detached connection.
                connection = null;
            }
        }

        return socket;
    }

    /**
     * disassociate the connection with current allocator.
     */
    private void removeCallFromConnection(RealConnection connection) {
        // Matches on the referent's identity and removes only the first match. acquire adds
        // exactly one reference per allocator.
        for (int i = 0, size = connection.allocations.size(); i < size; i++) {
            Reference<ConnectionAllocator> reference = connection.allocations.get(i);
            if (reference.get() == this) {
                connection.allocations.remove(i);
                return;
            }
        }
        // Reached when this allocator is not in the connection's list.
        throw new IllegalStateException();
    }

    private RouteDatabase routeDatabase() {
        return NetworkBridge.instance.getInterfaceState(connectionPool);
    }

    /**
     * Returns the connection currently being used by the call.
     */
    public synchronized RealConnection connection() {
        return connection;
    }

    /**
     * Moves the only reference of the current connection over to the given connection.
     *
     * @return the socket of the released connection that has to be closed, or null
     */
    public Socket replaceConnection(RealConnection newConnection) {
        assert(Thread.holdsLock(connectionPool));
        // Preconditions: the pool lock is held, no codec is open, and this allocator is the only
        // user of its connection.
        if (this.codec != null || this.connection.allocations.size() != 1) throw new IllegalStateException();

        // Release the call
        Reference<ConnectionAllocator> onlyCallReference = this.connection.allocations.get(0);
        // Marks the old connection noNewStreams. Its socket is returned for the caller to close
        // when no allocation is left on it.
        Socket socket = releaseConnection(true, false, false);

        // Acquire the call to the replacement connection.
        this.connection = newConnection;
        // The existing reference is moved as is, so its call stack trace is kept. No new
        // CallReference is made.
        newConnection.allocations.add(onlyCallReference);
        return socket;
    }

    /**
     * Finds a healthy connection, either reused or new, and creates a codec on it.
     *
     * @param doExtensiveHealthChecks whether a pooled connection gets the extensive health check.
     */
    public HttpCodec newStream(
            OkHttpClient client, boolean doExtensiveHealthChecks) {
        // connection config timeout time
        int connectTimeout = client.connectTimeoutMillis();
        int readTimeout = client.readTimeoutMillis();
        int writeTimeout = client.writeTimeoutMillis();

        // allow retry
        boolean connectionRetryEnabled = client.retryOnConnectionFailure();

        // newStream declares no checked exception, so an IOException is wrapped in CoreException.
        try {
            // find a healthy connection, the returned connection can either reuse or create a new one.
            RealConnection resultConnection = findHealthyConnection(
                    connectTimeout, readTimeout, writeTimeout, connectionRetryEnabled, doExtensiveHealthChecks);
            // The codec is created outside the lock. It is published under the lock, so codec()
            // sees it only once it is complete.
            HttpCodec resultCodec = resultConnection.newCodec(client, this);

            synchronized (connectionPool) {
                codec = resultCodec;
                return resultCodec;
            }
        } catch (IOException e) {
            throw new RouteException(e);
        }
    }

    public HttpCodec codec() {
        synchronized (connectionPool) {
            return codec;
        }
    }

    /**
     * The caller holds the pool lock. An allocator holds at most one connection at a time.
     */
    public void acquire(RealConnection connection) {
        assert Thread.holdsLock(this.connectionPool);
        if (this.connection != null) throw new IllegalStateException();

        this.connection = connection;
        connection.allocations.add(new CallReference(this, callStackTrace));
    }


    /**
     * Reports a failure of the current stream. Depending on the exception the connection
     * takes no new streams and the route is dropped, then the codec is released.
     *
     * @param e the current reported exception.
     */
    public void streamFailed(IOException e) {
        boolean noNewStreams = false;
        Socket socket;

        synchronized (connectionPool) {
            // Example: the first REFUSED_STREAM sets the count to 1 and keeps the connection and
            // route. The second sets it to 2, which exceeds 1, so the connection takes no new
            // streams and the route is dropped. Any other reset code drops them at once.
            if (e instanceof StreamResetException) {
                ErrorCode errorCode = ((StreamResetException) e).errorCode;
                if (errorCode == ErrorCode.REFUSED_STREAM) {
                    refusedStreamCount++;
                }

                // a refused stream is retried once on the same route
                if (errorCode != ErrorCode.REFUSED_STREAM || refusedStreamCount > 1) {
                    noNewStreams = true;
                    route = null;
                }
            } else if (connection != null && (!connection.isMultiplexed()
                    || e instanceof ConnectionShutdownException)) {
                noNewStreams = true;

                // If this route hasn't completed a call, avoid it for new connections.
                if (connection.allocationCount == 0) {
                    if (route != null && e != null) {
                        routeSelector.connectFailed(route, e);
                    }
                    route = null;
                }
            }
            // The codec is always cleared here, whatever the error.
            socket = releaseConnection(noNewStreams, false, true);
        }
        Util.closeQuietly(socket);
    }

    /**
     * Releases the finished codec; a connection that still takes new streams counts one more allocation.
     *
     * @param noNewStreams the connection takes no new streams
     */
    public void codecFinished(boolean noNewStreams, HttpCodec codec) {
        Socket socket;
        synchronized (connectionPool) {
            // Only the codec this allocator currently holds may be finished. A null or different
            // codec throws.
            if (codec == null || codec != this.codec) {
                throw new IllegalStateException("expected " + this.codec + " but was " + codec);
            }

            // Counted before release, because release may clear the connection field.
            if (!noNewStreams) connection.allocationCount++;
            socket = releaseConnection(noNewStreams, false, true);
        }
        Util.closeQuietly(socket);
    }

    public void noNewStreams() {
        Socket socket;
        synchronized (connectionPool) {
            // The codec is kept, so a connection with an open codec stays attached.
            socket = releaseConnection(true, false, false);
        }
        Util.closeQuietly(socket);
    }

    public void cancel() {
        Socket socket;
        HttpCodec codecToCancel;
        RealConnection connectionToCancel;
        synchronized (connectionPool) {
            canceled = true;
            codecToCancel = codec;
            connectionToCancel = connection;
            // Marks the allocator released but keeps the codec. The connection is detached only
            // once the codec is cleared.
            socket = releaseConnection(false, true, false);
        }
        Util.closeQuietly(socket);
        if (codecToCancel != null) {
            codecToCancel.cancel();
        } else if (connectionToCancel != null) {
            connectionToCancel.cancel();
        }
    }

    // route 可用？
    public boolean hasRouteToTry() {
        // True while the last route is still set or the selector has untried routes.
        return route != null || routeSelector.hasNext();
    }

    @Override
    public String toString() {
        RealConnection connection = connection();
        return connection != null ? connection.toString() : address.toString();
    }

    /**
     * A reference from a connection to the allocator using it.
     */
    public static final class CallReference extends WeakReference<ConnectionAllocator> {
        public final Object callStackTrace;

        CallReference(ConnectionAllocator referent, Object callStackTrace) {
            // no reference queue is used
            super(referent);
            this.callStackTrace = callStackTrace;
        }
    }
}
