package app.audio2;

/**
 * Called once when a Bluetooth SCO start has its result.
 */
public interface ScoResultCallback {
    void onResult();
}
