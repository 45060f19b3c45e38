/*
 * Holds a playlist's text fields and track list, together with two helpers. PlaylistLoader writes
 * every public String field to a JSON file in the app's private files and reads it back by
 * reflection, so a new text field is stored without further code. It records its progress in a
 * state that the manager can cancel. PlaylistExpander is a Playlist that the manager fills in; it
 * appends tracks built from parallel arrays and then copies itself into a new Playlist.
 */
package com.eldaren.mkiapp.music;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A module's playlist.
 */
public class Playlist {
	public String id;
	public String title;
	public String name;
	/**
	 * Starts as an empty list, so fromJson can append to it directly.
	 */
	public List<AudioItem> tracks = new ArrayList<>();

	// The metadata that the module's screen gives its playlist and its manager carries into the
	// expanded one, as text.
	public String source;
	public String author;
	public String artwork;
	public String genre;
	public String artist;
	public String album;
	public String year;
	public String category;
	public String summary;
	public String description;
	public String type;
	public String folder;
	public String location;
	public String creator;
	public String info;
	public String createdDate;
	public String playlistCreationTime;
	public String shufflePlaylistOn;
	public String backEndData;
	public String playlistSettings;
	public String shuffled;
	public String currentIndex;
	public String repeatMode;
	public String currentPosition;
	public String baseUrl;
	public String tracksDir;
	public String artDir;

	/**
	 * Reads and writes a playlist file in the app's files. The file is a JSON object with every text
	 * field of the playlist, and "tracks", an array of objects with every text field of each track;
	 * a null field is left out. The time the playlist was saved is the file's modification time.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/** Set to CANCELLED by the manager from the main thread. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		/**
		 * Stays null in a loader built for loading until load succeeds, so createPlaylist returns
		 * null before that or after a failure.
		 */
		private Playlist playlist;

		/** A loader that loads a playlist. */
		public PlaylistLoader() {
		}

		/** A loader that saves the given playlist. */
		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist saved in filename: FileNotFoundException when there is no such file,
		 * IOException when it cannot be read as a playlist.
		 */
		public void load(final Context context, final String filename) throws IOException {
			// The state is RUNNING during the read and FINISHED or FAILED afterwards, unless the
			// manager cancelled, in which case it stays CANCELLED.
			moveTo(LoaderState.RUNNING);
			boolean done = false;
			try {
				InputStream in = context.openFileInput(filename);
				try {
					File file = context.getFileStreamPath(filename);
					// The whole file is read into a buffer of its length; if fewer bytes arrive,
					// readFully throws EOFException and the load fails.
					byte[] bytes = new byte[(int) file.length()];
					new DataInputStream(in).readFully(bytes);
					// Only a successful read sets timestamp; save leaves it unchanged.
					timestamp = file.lastModified();
					playlist = fromJson(new JSONObject(new String(bytes, "UTF-8")));
					done = true;
				} finally {
					in.close();
				}
			} catch (JSONException exception) {
				// Malformed JSON, or JSON without a tracks array, reaches the caller as an
				// IOException.
				throw new IOException(exception);
			} finally {
				// Any exception leaves done false, so the state becomes FAILED.
				moveTo(done ? LoaderState.FINISHED : LoaderState.FAILED);
			}
		}

		/** The playlist that load read. */
		public Playlist createPlaylist(final Context context) {
			return playlist;
		}

		/** Writes the playlist to filename, replacing what it held. */
		public void save(final Context context, final String filename) throws IOException {
			moveTo(LoaderState.RUNNING);
			boolean done = false;
			try {
				// The JSON is built before the file is opened, so a failure to serialise leaves
				// the existing file untouched; otherwise MODE_PRIVATE replaces the file's
				// contents.
				byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
					done = true;
				} finally {
					out.close();
				}
			} catch (JSONException exception) {
				throw new IOException(exception);
			} finally {
				moveTo(done ? LoaderState.FINISHED : LoaderState.FAILED);
			}
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/** A cancel stays. */
		private void moveTo(final LoaderState next) {
			if (state != LoaderState.CANCELLED) {
				state = next;
			}
		}

		private static JSONObject toJson(final Playlist playlist) throws JSONException {
			JSONObject json = putText(Playlist.class, playlist, new JSONObject());
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.tracks) {
				items.put(putText(AudioItem.class, item, new JSONObject()));
			}
			return json.put("tracks", items);
		}

		private static Playlist fromJson(final JSONObject json) throws JSONException {
			Playlist playlist = takeText(Playlist.class, json, new Playlist());
			// A file without a tracks array fails to load, while an empty array gives a playlist
			// with no tracks.
			JSONArray items = json.getJSONArray("tracks");
			for (int i = 0; i < items.length(); i++) {
				playlist.tracks.add(takeText(AudioItem.class, items.getJSONObject(i), new AudioItem()));
			}
			return playlist;
		}

		/** Puts each public String field of type that object holds into json, under its name. */
		private static <T> JSONObject putText(final Class<T> type, final T object, final JSONObject json)
				throws JSONException {
			try {
				// getFields returns public fields only, inherited ones included, and the String
				// check skips tracks because it is a List.
				for (Field field : type.getFields()) {
					if (field.getType() == String.class) {
						json.put(field.getName(), field.get(object));
					}
				}
				return json;
			} catch (IllegalAccessException exception) {
				throw new IllegalStateException(exception);
			}
		}

		/** Sets each public String field of type in object from json; absent ones stay null. */
		private static <T> T takeText(final Class<T> type, final JSONObject json, final T object) {
			try {
				for (Field field : type.getFields()) {
					if (field.getType() == String.class) {
						// The null fallback leaves absent keys null, matching putText leaving null
						// fields out, so a save followed by a load keeps the nulls.
						field.set(object, json.optString(field.getName(), null));
					}
				}
				return object;
			} catch (IllegalAccessException exception) {
				throw new IllegalStateException(exception);
			}
		}
	}

	/**
	 * Expands a playlist: it carries the id, the title and the metadata the manager copies into it,
	 * and build gives a playlist with those, its tracks and one more track for each entry that
	 * addTracks was given.
	 */
	public static class PlaylistExpander extends Playlist {
		private final List<AudioItem> added = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;

		public PlaylistExpander(final String id, final String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds a track for each of files, with the entry of the same index in the other arrays. */
		public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] trackTypes) {
			// started is set before the loop, so isPending turns false even for an empty files
			// array. Each of the other arrays must be at least as long as files; otherwise an
			// ArrayIndexOutOfBoundsException stops the loop, keeping the tracks already in added.
			started = true;
			// A cancel from another thread stops the loop before the next track, and tracks
			// already built still go into build.
			for (int i = 0; (i < files.length) && !cancelled; i++) {
				AudioItem item = new AudioItem();
				item.url = files[i];
				item.title = titles[i];
				item.description = descriptions[i];
				item.type = trackTypes[i];
				item.fileName = Uri.parse(files[i]).getLastPathSegment();
				int dot = item.fileName.lastIndexOf('.');
				// dot > 0 keeps a name that starts with a dot whole: song.mp3 gives song, .mp3
				// stays .mp3, and readme, which has no dot, stays readme.
				item.name = (dot > 0) ? item.fileName.substring(0, dot) : item.fileName;
				item.subtitle = trackTypes[i];
				added.add(item);
			}
			return this;
		}

		/** The expanded playlist. */
		public Playlist build() {
			Playlist playlist = new Playlist();
			try {
				for (Field field : Playlist.class.getFields()) {
					// Copies every public field from this expander, tracks included; tracks is
					// then replaced with a new list, so the result never shares the expander's
					// list.
					field.set(playlist, field.get(this));
				}
			} catch (IllegalAccessException exception) {
				throw new IllegalStateException(exception);
			}
			playlist.tracks = new ArrayList<>();
			// tracks can be set to null through its public field, in which case the result holds
			// only the added tracks.
			if (tracks != null) {
				playlist.tracks.addAll(tracks);
			}
			playlist.tracks.addAll(added);
			// finished is set only after the copy succeeds, so if the copy throws, isRunning stays
			// true.
			finished = true;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return started && !finished;
		}
	}
}
