// Stand-in for the Flutter host: takes the calls that the Dart side makes on one channel.
package channel;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
}
