package telmerex.sdk.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A socket on 127.0.0.1 that answers nothing: it records what each connection sends (a TLS
 * ClientHello's first record, or a whole plain HTTP request) and closes the connection.
 */
public class Loopback implements AutoCloseable {

    /**
     * Type byte of a TLS handshake record, so a ClientHello's first chunk ends the read at once.
     */
    public static final int TLS_HANDSHAKE = 0x16;
    private static final Pattern LENGTH = Pattern.compile("(?im)^Content-Length: *(\\d+)");

    private final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    /** What each connection sent, in the order they came, read as ISO-8859-1 text. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public Loopback() throws Exception {
        Thread accepting = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket connection = socket.accept()) {
                    // Without a timeout, a client that stops sending but stays open would block
                    // this thread; on timeout read() throws and the connection is not recorded.
                    connection.setSoTimeout(5000);
                    received.add(read(connection.getInputStream()));
                } catch (Exception closed) {
                }
            }
        });
        accepting.setDaemon(true);
        accepting.start();
    }

    public String url(String scheme) {
        return scheme + "://127.0.0.1:" + socket.getLocalPort();
    }

    /** The first byte of each connection. */
    public List<Integer> firstBytes() {
        List<Integer> first = new CopyOnWriteArrayList<>();
        for (String sent : received) {
            // ISO-8859-1 maps each byte to the char of equal value, so this is the unsigned byte,
            // 0 to 255; -1 means nothing was sent.
            first.add(sent.isEmpty() ? -1 : (int) sent.charAt(0));
        }
        return first;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            sent.write(buffer, 0, n);
            String text = sent.toString(StandardCharsets.ISO_8859_1);
            if (text.charAt(0) == TLS_HANDSHAKE) {
                break;
            }
            int end = text.indexOf("\r\n\r\n");
            if (end >= 0) {
                Matcher length = LENGTH.matcher(text.substring(0, end));
                int body = length.find() ? Integer.parseInt(length.group(1)) : 0;
                // Example: with the blank line at index 100 and Content-Length 20, the request is
                // whole at 124 chars.
                if (text.length() >= end + 4 + body) {
                    break;
                }
            }
        }
        return sent.toString(StandardCharsets.ISO_8859_1);
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
