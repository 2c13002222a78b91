/*
 * A one-constant enum, so a PlayerType value is either STREAM or null.
 */
package com.mivorio.dev137436.app236898;

/**
 * How the audio is played. The radio screens play streams only.
 */
public enum PlayerType {
    STREAM
}
