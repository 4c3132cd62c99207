// Stand-in for the Flutter host's activity: holds the messenger and, on create, hands it to
// configureChannels so the activity registers its channels.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import channel.Messenger;

public abstract class BaseActivity extends Activity {
    public final Messenger messenger = new Messenger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureChannels(messenger);
    }

    public abstract void configureChannels(Messenger messenger);
}
