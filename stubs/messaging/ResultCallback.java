// Stand-in for the Flutter host: the handler of one message on a plugin's message channel.
package messaging;

import androidx.fragment.app.c0_2;

public interface ResultCallback {
    void accept(Object message, c0_2 reply);
}
