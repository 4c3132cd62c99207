/*
 * Declares a two-argument function type that merges two objects into one result.
 */
package app.callback;

import app.function.LambdaType;

public interface Combiner extends LambdaType {

    Object combine(Object o1, Object o2);
}
