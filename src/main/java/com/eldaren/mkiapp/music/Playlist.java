package com.eldaren.mkiapp.music;

import java.util.ArrayList;
import java.util.List;

/**
 * A module's playlist.
 */
public class Playlist {
	public String id;
	public String title;
	public String name;
	public List<AudioItem> tracks = new ArrayList<>();
}
