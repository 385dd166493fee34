package com.dordevia.laguenak;

/**
 * STREAM is first, so its ordinal is the 0 that the PLAYER_TYPE extras carry.
 */
public enum PlayerType {
    STREAM
}
