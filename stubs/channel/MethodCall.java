// Stand-in for the Flutter host: one call from the Dart side, a method name and its named arguments.
package channel;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when the call has no such argument. */
    public Object argument(String name) {
        return arguments == null ? null : arguments.get(name);
    }
}
