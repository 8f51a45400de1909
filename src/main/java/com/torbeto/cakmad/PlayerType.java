/*
 * Has a single constant, so every playback choice is STREAM.
 */
package com.torbeto.cakmad;

/**
 * How podcast episodes are played: STREAM plays them from the network.
 */
public enum PlayerType {
	STREAM
}
