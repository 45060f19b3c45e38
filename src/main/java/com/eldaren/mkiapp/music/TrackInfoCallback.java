/*
 * Single-method hook through which TrackInfoFetcher hands a track's tags to whoever asked for
 * them.
 */
package com.eldaren.mkiapp.music;

/**
 * Receives a track's tags on the main thread.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
