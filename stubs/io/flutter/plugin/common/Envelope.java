// Stand-in for the Flutter embedding (not served by Maven Central): only the members the plugins call.
package io.flutter.plugin.common;

/** What the stand-in's codec carries back: a success value, an error, not-implemented or end of stream. */
public final class Envelope {
    public final String kind;
    public final Object value;
    public final String code;
    public final String message;

    private Envelope(String kind, Object value, String code, String message) {
        this.kind = kind;
        this.value = value;
        this.code = code;
        this.message = message;
    }

    public static Envelope success(Object value) {
        return new Envelope("success", value, null, null);
    }

    public static Envelope error(String code, String message, Object details) {
        return new Envelope("error", details, code, message);
    }

    public static Envelope notImplemented() {
        return new Envelope("notImplemented", null, null, null);
    }

    public static Envelope endOfStream() {
        return new Envelope("endOfStream", null, null, null);
    }

    @Override
    public String toString() {
        return "error".equals(kind) ? "error " + code + " " + message + (value == null ? "" : " " + value)
                : "success".equals(kind) ? String.valueOf(value) : kind;
    }
}
