/*
 * Declares a one-argument function type that maps a result object to another object.
 */
package app.callback;

import app.function.LambdaType;

public interface Transformer extends LambdaType {

    Object transform(Object result);
}
