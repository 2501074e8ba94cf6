/*
 * Returns a fixed user-agent string for outgoing requests.
 */
package app.transport2;

public final class UserAgent {
    public static String getUserAgent() {
        return "okhttp/3.6.0";
    }
}
