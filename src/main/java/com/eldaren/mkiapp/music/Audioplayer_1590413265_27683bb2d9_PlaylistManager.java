package com.eldaren.mkiapp.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * results through local broadcasts. Status is kept in a field and in SharedPreferences so the
 * static query methods can read it from any context.
 */
public class Audioplayer_1590413265_27683bb2d9_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.example.mkiapp.music.Audioplayer_1590413265_27683bb2d9.PlaylistManager.";

	private static final String PREFS_NAME = "com.example.mkiapp.music.Audioplayer_1590413265_27683bb2d9.PlaylistManager";

	private static final String EXTRA_PREFIX = "com.example.mkiapp.music.PlaylistManager.extra.";

	private static final String VALUE_STATUS = "STATUS";

	// Actions
	public static final String

			ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
			ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
			ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


	// Intent extras
	public static final String

			EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
			EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	//Broadcast actions
	public static final String

			BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
			BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Copy of the status used for broadcast extras; setStatus keeps it equal to the stored
	 * preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The Playlist that is currently associated with the service
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because onStartCommand and onDestroy read or change them on the main
	 * thread while onHandleIntent sets them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by ACTION_CANCEL and never reset within this service instance.
	 */
	private volatile boolean cancelRequested;

	private volatile Playlist.PlaylistLoader playlistStore;

	/**
	 * Local broadcast manager to send loading status events to activity
	 */

	private LocalBroadcastManager localBroadcastManager;

	public Audioplayer_1590413265_27683bb2d9_PlaylistManager() {
		super("Audioplayer_1590413265_27683bb2d9_PlaylistManager");
	}

	/**
	 * Creates an intent that can be used to load a playlist
	 * @param context
	 * 				Application context
	 * @param filename
	 * 				Name of the file to load
	 * @return
	 * 			Intent to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590413265_27683bb2d9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a playlist of any age is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Load a playlist from a file
	 * @param filename
	 * 			Name of the file
	 * @param maxAgeMillis
	 * 			Maximum acceptable age of playlist in milliseconds
	 * @return
	 * 			Loaded playlist or null if not read from file
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist returnValue = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {

			try {
				// Taken before the header read, so time spent reading does not count toward the
				// age.
				long start = System.currentTimeMillis();

				playlistStore.load(this, filename);

				// On a cancelled header read no status is set here and null is returned, so the
				// caller reports the cancel; a failed one is ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before start give
					// age 90000000, so the playlist is STALE and null is returned.
					long age = start - playlistStore.timestamp;

					// If maximum age set and playlist age is either negative or greater than the maximum,
					// the playlist is stale and will not be used
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						returnValue = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(returnValue);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return returnValue;
	}


	/**
	 * Get the last saved Playlist status
	 * @param context
	 * 				Application context
	 * @return
	 * 			Current status of the Playlist
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Without a stored value UNKNOWN is returned, for example before any request has run.
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(VALUE_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			returnValue = PlaylistStatus.valueOf(sharedPreferences.getString(VALUE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without any
		// write.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is updated first, then the preference that the static queries read.
	 */
	private void setStatus(PlaylistStatus newVal) {
		status = newVal;
		saveStatus(VALUE_STATUS, newVal);
	}

	/**
	 * Broadcasts a message indicating that a new playlist has been saved
	 * @param filename
	 * 				Name of the file to which the playlist was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the current playlist status
	 * @param key
	 * 			Preference key
	 * @param status
	 * 			New Playlist status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences sharedPreferences = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus called after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status at the time of the error lets receivers tell error kinds apart; filename and
		// playlist id are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the current playlist
	 * @return
	 * 		Current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Find out if playlist is currently being expanded
	 * @param app
	 * 				Application context
	 * @return
	 * 			true if the Playlist is being expanded; false otherwise
	 */
	static boolean isExpanding(ContextWrapper app) {
		return getStatus(app) == PlaylistStatus.EXPANDING;
	}

	/**
	 *
	 * @param app
	 * 					Application context
	 * @return
	 * 		true if playlist is currently being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = getStatus(app);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 *
	 * @param app
	 * 			Application context
	 * @return
	 * 			true if the current status is one of expanding or saving
	 */
	static boolean isSavingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = getStatus(app);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If saving the playlist, the current operation should be allowed to finish.
		// In other cases, the load operation should be cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled even while saving.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true as soon as the request starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours. This default applies only when the extra is absent;
				// createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				String filename = null;
				boolean saveAfterExpanding = false;

				// Expanding works on the playlist held from the last successful load or expand.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					playlistId = playlist.id;
					// Each id defaults to 0, which is not a valid resource; getStringArray then
					// throws Resources.NotFoundException, so all four extras must be set.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving; a null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !("".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.folder = playlist.folder;
								expander.artist = playlist.artist;
								expander.artwork = playlist.artwork;
								expander.album = playlist.album;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expand returns, since a cancel can arrive from onStartCommand
					// while it runs.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after expansion succeeded.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers see the expanded
						// playlist before the saved or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored here so isSavingOrExpanding is true from the start;
				// savePlaylist sets it again.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the running request instead of waiting behind it. The cancel intent is still
			// queued and does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
