/*
 * Names the no-argument function type returning Unit, used for callbacks.
 */
package app.audio

typealias FocusCallback = () -> Unit
