// Stand-in for the Flutter host: a named method channel. send goes to the Dart side; calls from the
// Dart side on the same channel go to the handler it is given.
package unnamed;

import channel.MethodCallHandler;
import channel.Messenger;
import channel.Result;

public final class EventSink {
    public final Messenger messenger;
    public final String name;

    public EventSink(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** The Dart side here only receives; it sends no answer to callback. */
    public void send(String method, Object arguments, Result callback) {
        messenger.send(name, method, arguments);
    }
}
