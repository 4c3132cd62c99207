// Stand-in for the Flutter host's messenger and the Dart side behind it: the Dart side calls a
// named channel and gets its answer (call), and sees every call that Android sends it (sent).
package channel;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Messenger {
    private final Map<String, MethodCallHandler> handlers = new HashMap<>();
    /** Each call Android sent to the Dart side, in order: channel, method, arguments. */
    public final List<Object[]> sent = new ArrayList<>();
    /** Where answers and sent calls are printed; null prints nothing. */
    public PrintStream log;

    public void setHandler(String channel, MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** A call from Android to the Dart side. */
    public void send(String channel, String method, Object arguments) {
        sent.add(new Object[]{channel, method, arguments});
        if (log != null) log.println("android -> dart " + channel + " " + method + " " + Answer.show(arguments));
    }

    /** A call from the Dart side to Android; the answer may come later. */
    public Answer call(String channel, String method, Map<String, Object> arguments) {
        Answer answer = new Answer(channel + " " + method, log);
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            answer.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), answer);
        }
        return answer;
    }

    /** What the Dart side got back for one call: a value, an error, or not implemented. */
    public static final class Answer implements Result {
        private final String name;
        private final PrintStream log;
        /** How many times the call was answered. */
        public int count;
        public Object value;
        public String code;
        public String message;
        public boolean notImplemented;

        Answer(String name, PrintStream log) {
            this.name = name;
            this.log = log;
        }

        @Override
        public void success(Object value) {
            this.value = value;
            answered("success " + show(value));
        }

        @Override
        public void error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            answered("error " + code + " " + message);
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered("not implemented");
        }

        private void answered(String text) {
            count++;
            if (log != null) log.println("dart <- " + name + ": " + text);
        }

        static String show(Object value) {
            if (value instanceof byte[]) return ((byte[]) value).length + " bytes";
            if (value instanceof Map) {
                Map<Object, Object> shown = new HashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) shown.put(entry.getKey(), show(entry.getValue()));
                return shown.toString();
            }
            return String.valueOf(value);
        }
    }
}
