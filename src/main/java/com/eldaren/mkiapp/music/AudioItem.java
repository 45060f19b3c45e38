package com.eldaren.mkiapp.music;

/**
 * A playlist track. The expander fills it from the module's string arrays; the player screen adds
 * what the cache and the track's tags give.
 */
public class AudioItem {
	/** The track's HTTP URL (files array). */
	public String url;
	/** From the titles array. */
	public String title;
	/** From the descriptions array. */
	public String description;
	/** From the track types array. */
	public String type;
	/** The last segment of the URL's path. */
	public String fileName;
	/** The file name without its extension. */
	public String name;
	/** The line shown under the title: the track type. */
	public String subtitle;
	/** The downloaded file in the audio cache, once there is one. */
	public String path;
	/** The cached file's length in milliseconds, as its tags give it. */
	public String duration;
}
