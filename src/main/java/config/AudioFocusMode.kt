/*
 * Lists the two audio focus modes an AudioConfig can carry.
 */
package config

enum class AudioFocusMode { NONE, GAIN }
