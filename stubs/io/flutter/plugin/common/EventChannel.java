// Stand-in for the Flutter embedding (not served by Maven Central): only the members the plugins call.
package io.flutter.plugin.common;

public final class EventChannel {

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final BinaryMessenger messenger;
    private final String name;
    private EventSink activeSink;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** The Dart side sends "listen" and "cancel" as method calls on the channel. */
    public void setStreamHandler(final StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                // Flutter first calls onCancel for a stream already active; this stub replaces the
                // sink without it.
                activeSink = new Sink();
                handler.onListen(call.arguments, activeSink);
                reply.reply(Envelope.success(null));
            } else if ("cancel".equals(call.method)) {
                activeSink = null;
                handler.onCancel(call.arguments);
                reply.reply(Envelope.success(null));
            } else {
                reply.reply(Envelope.notImplemented());
            }
        });
    }

    /** Sends only while it is the channel's active sink, as Flutter's sink does. */
    private final class Sink implements EventSink {
        @Override
        public void success(Object event) {
            send(Envelope.success(event));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            send(Envelope.error(errorCode, errorMessage, errorDetails));
        }

        @Override
        public void endOfStream() {
            send(Envelope.endOfStream());
        }

        private void send(Envelope envelope) {
            if (activeSink == this) {
                messenger.send(name, envelope);
            }
        }
    }
}
