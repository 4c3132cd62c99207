// Stand-in for the Flutter host: the answer to one method channel call.
package channel;

public interface Result {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
