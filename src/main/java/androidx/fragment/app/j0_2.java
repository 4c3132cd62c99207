package androidx.fragment.app;

/**
 * Called once when a Bluetooth SCO start has its result.
 */
public interface j0_2 {
    void a();
}
