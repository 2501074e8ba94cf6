/*
 * Wraps an SSLContext socket factory so each socket it creates is limited to TLSv1.2 and TLSv1.3
 * where the socket supports them. ApiClient passes one to OkHttp, built either with explicit trust
 * managers or with the platform defaults. The cipher suite queries and all five createSocket forms
 * delegate to the context's factory.
 */
package telmerex.sdk.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {
    private SSLContext sslContext;

    /**
     * Null managers and random make SSLContext.init use the platform default key and trust
     * managers and a default random source.
     */
    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        initContext(null, null, null);
    }

    public TlsSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws KeyManagementException, NoSuchAlgorithmException {
        initContext(keyManagers, trustManagers, random);
    }

    /**
     * Keeps only TLSv1.2 and TLSv1.3 from the supported list; if the socket supports neither, its
     * enabled protocols are left as they were, and non-SSL sockets pass through untouched.
     */
    private Socket enableAllProtocols(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>();
            for (String protocol : sslSocket.getSupportedProtocols()) {
                if ("TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol)) {
                    protocols.add(protocol);
                }
            }
            if (!protocols.isEmpty()) {
                sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            }
        }

        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return sslContext.getSocketFactory().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslContext.getSocketFactory().getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableAllProtocols(sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableAllProtocols(sslContext.getSocketFactory().createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress inetAddress, int localPort) throws IOException {
        return enableAllProtocols(sslContext.getSocketFactory().createSocket(host, port, inetAddress, localPort));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int port) throws IOException {
        return enableAllProtocols(sslContext.getSocketFactory().createSocket(inetAddress, port));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int port, InetAddress inetAddress1, int localPort) throws IOException {
        return enableAllProtocols(sslContext.getSocketFactory().createSocket(inetAddress, port, inetAddress1, localPort));
    }

    private void initContext(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws KeyManagementException, NoSuchAlgorithmException {
        // Created once per factory in the constructor; every delegating method reads its socket
        // factory from this context.
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, trustManagers, random);
    }
}
