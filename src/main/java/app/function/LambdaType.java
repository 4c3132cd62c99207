package app.function;

/**
 * Marker for the callback interfaces.
 */
public interface LambdaType {
}
