// Stand-in for the Flutter embedding (not served by Maven Central): only the members the plugins call.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

/**
 * Stands in for the Dart app's side of the messenger: routes each method call to the handler
 * registered on its channel and each event-channel listen or cancel to its stream handler, and
 * hands every reply and every message that the plugins send to a listener.
 */
public class DartExecutor implements BinaryMessenger {

    /** Receives what the plugins send: invokeMethod's MethodCall, or an event's Envelope. */
    public interface Listener {
        void onMessage(String channel, Object message);
    }

    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final List<Object[]> sent = new ArrayList<>();
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Every message sent by the plugins so far, as {channel, message}, oldest first. */
    public List<Object[]> getSentMessages() {
        return sent;
    }

    @Override
    public void send(String channel, Object message) {
        sent.add(new Object[] {channel, message});
        if (listener != null) {
            listener.onMessage(channel, message);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Dart's invokeMethod (or an event channel's listen and cancel): the reply goes to reply. */
    public void invoke(String channel, String method, Object arguments, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            // Flutter answers a message to a channel without a handler with an empty reply.
            reply.reply(null);
        } else {
            // Unlike Flutter, which encodes messages as bytes through a codec, this stub hands the
            // MethodCall object over unencoded.
            handler.onMessage(new MethodCall(method, arguments), reply);
        }
    }
}
