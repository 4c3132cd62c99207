// Stand-in for the Flutter host: the reply to one message on a plugin's message channel.
package androidx.fragment.app;

public interface c0_2 {
    void t(Object value);
}
