package androidx.fragment.app;

import channel.Result;

/**
 * Runnable posted to the UI thread; kind 4 answers {@code first}, a channel result, with
 * {@code second}.
 */
public final class e_2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public e_2(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        if (kind == 4) {
            ((Result) first).success(second);
        }
    }
}
