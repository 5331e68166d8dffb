/*
 * Enum with a single constant, so STREAM is the only player type.
 */
package com.music.BadshahSongs;

/**
 * How tracks are played: STREAM plays them from where they are.
 */
enum PlayerType {
    STREAM
}
