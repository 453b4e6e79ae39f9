package com.mivorio.dev794332.app951468;

/**
 * The soundboard's own playback service: an AudioService under a component of its own, so that
 * soundboard playback stays apart from the players'. Bound with PLAYER_TYPE 1.
 */
public class SoundboardService extends AudioService {
}
