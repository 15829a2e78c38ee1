package com.fenvetor.virginia;

/**
 * The kind of audio player chosen in the settings.
 */
public enum PlayerType {
    STREAM
}
