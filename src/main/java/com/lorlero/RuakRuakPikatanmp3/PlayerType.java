/*
 * STREAM is the only constant, so its ordinal is 0.
 */
package com.lorlero.RuakRuakPikatanmp3;

/**
 * How the screens' tracks are played. Its ordinal is the PLAYER_TYPE extra of the AudioService
 * intents.
 */
public enum PlayerType {
    STREAM
}
