/*
 * Groups a context, a messenger, a registrar, a j_2 and a dispatcher into one holder whose public
 * final fields are each set once, in the constructor.
 */
package app.bridge;

import android.content.Context;

import app.adapter.MultiAdapter;
import app.messaging.ChannelMessenger;
import app.registry.ComponentRegistrar;

import io.flutter.plugin.platform.j_2;

public final class PluginComponents {

    public final Context context;

    public final ChannelMessenger messenger;

    public final ComponentRegistrar registrar;

    public final j_2 viewRegistry;

    public final MultiAdapter dispatcher;

    // Constructor
    public PluginComponents(Context context, ChannelMessenger messenger, ComponentRegistrar registrar, j_2 viewRegistry, MultiAdapter dispatcher) {

        // No null checks are made, so every argument, null included, is stored as given.
        this.context = context;

        this.messenger = messenger;
        this.registrar = registrar;
        this.viewRegistry = viewRegistry;
        this.dispatcher = dispatcher;
    }
}
