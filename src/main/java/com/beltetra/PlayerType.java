/*
 * Has one constant, so a screen's player type is always STREAM.
 */
package com.beltetra;

/**
 * Kind of player a screen drives. The radio screens only use the stream player.
 */
public enum PlayerType {
	STREAM
}
