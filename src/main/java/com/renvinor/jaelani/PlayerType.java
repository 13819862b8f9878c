package com.renvinor.jaelani;

/**
 * How the player gets its audio. The ordinal is the PLAYER_TYPE extra sent to AudioService, so
 * STREAM is 0.
 */
public enum PlayerType {
	STREAM
}
