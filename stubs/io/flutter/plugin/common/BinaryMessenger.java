// Stand-in for the Flutter embedding (not served by Maven Central): only the members the plugins call.
package io.flutter.plugin.common;

/** Carries channel messages between the plugins and the Dart side. Messages are plain Java objects here. */
public interface BinaryMessenger {

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** Sends a message from the plugins to the Dart side. */
    void send(String channel, Object message);

    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
