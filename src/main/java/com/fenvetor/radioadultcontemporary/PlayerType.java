package com.fenvetor.radioadultcontemporary;

/**
 * How a station plays its tracks; stations stream them.
 */
public enum PlayerType {
    STREAM
}
