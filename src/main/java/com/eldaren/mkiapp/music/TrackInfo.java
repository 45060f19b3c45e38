/*
 * Plain holder of one track's tag strings; TrackInfoFetcher fills it on its worker thread, and it
 * is read on the main thread.
 */
package com.eldaren.mkiapp.music;

/**
 * A track's tags, as its cached file gives them; a tag the file lacks is null.
 */
final class TrackInfo {
	String title;
	String artist;
	String album;
	String genre;
	String year;
	/** MediaMetadataRetriever has no key for a comment, so this stays empty. */
	String comment = "";
}
