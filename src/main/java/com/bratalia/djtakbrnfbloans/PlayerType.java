package com.bratalia.djtakbrnfbloans;

/**
 * The kind of player the audio screen drives. STREAM plays tracks as the service receives them.
 */
public enum PlayerType {
    STREAM
}
