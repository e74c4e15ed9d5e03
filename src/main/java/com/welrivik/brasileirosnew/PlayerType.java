/*
 * Enum with a single constant, STREAM, for how remote tracks are played.
 */
package com.welrivik.brasileirosnew;

/**
 * How the screens play remote tracks: STREAM plays them straight from their url.
 */
public enum PlayerType
{
    STREAM
}
