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
 * An {@link IntentService} implementation that loads, expands and saves
 * playlists for the Audioplayer in the background.
 * The results are broadcast with {@link LocalBroadcastManager}.
 * Use {@link #createLoadIntent(android.content.Context, String)} to get
 * an intent that loads a playlist.
 */
public class Audioplayer_1590413669_7970c25a4e_PlaylistManager extends IntentService {

	/**
	 * These strings name the actions, broadcasts and stored preferences. Changing one breaks
	 * receivers that match on it, or loses the stored status.
	 */
	private static final String PACKAGE_PREFIX = "com.example.mkiapp.music.Audioplayer_1590413669_7970c25a4e.PlaylistManager.";

	private static final String PREFERENCES_NAME = "com.example.mkiapp.music.Audioplayer_1590413669_7970c25a4e.PlaylistManager";

	/**
	 * This prefix lacks the class part used by PACKAGE_PREFIX. Extras sent by other components
	 * must use these exact keys.
	 */
	private static final String EXTRA_PREFIX = "com.example.mkiapp.music.PlaylistManager.";

	private static final String STATUS = "STATUS";

	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID"; // int
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID"; // int
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; // int
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; // int
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; // String
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; // long
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; // String (PlaylistStatus.name())
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; // boolean

	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";


	public Audioplayer_1590413669_7970c25a4e_PlaylistManager() {
		super("Audioplayer_1590413669_7970c25a4e_PlaylistManager");
	}

	/** Creates an intent that asks this service to load a playlist
	 * from a file, whatever the age of the file.
	 *
	 * @param context The application context.
	 *
	 * @param filename The name of the playlist file to load.
	 */
	/* package */ static Intent createLoadIntent(final Context context, final String filename) {
		// This is an explicit intent, so only this service receives it.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1590413669_7970c25a4e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist result = null;

		playlistStorage =  new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				final long startTime = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if (!playlistStorage.isCancelled() &&
						!playlistStorage.hasFailed()) {

					// Age is measured from the start of the load back to the file's timestamp. For
					// example, with maxAge 86400000 and a timestamp 90000000 ms earlier, elapsed
					// is 90000000, which is over the limit, so the result is STALE and null is
					// returned. A negative elapsed (timestamp ahead of the clock) is also STALE. A
					// maxAge of 0 or less skips both checks.
					final long elapsedTimeMillisecs = startTime - playlistStorage.timestamp;
					if (maxAgeMillisecs > 0 &&
							(elapsedTimeMillisecs < 0 || // Play list time stamp is in the future
							elapsedTimeMillisecs > maxAgeMillisecs)) {

						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistStorage.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/** Gets the {@link PlaylistStatus} last stored by the playlist
	 * manager, or UNKNOWN if no status has been stored.
	 *
	 * @param context The application context.
	 *
	 * @return The playlist manager status.
	 */
	/* package */ static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a constant,
			// for example after renaming one.
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/** Gets the prefix of the actions and broadcasts of this class.
	 *
	 * @return The prefix of the actions and broadcasts of this class.
	 */
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	/** Sets the playlist currently managed by this class.
	 *
	 * @param newPlaylist The playlist currently managed.
	 *                    Use <code>null</code> for no playlist.
	 */
	/* package */ static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty name, or no playlist, is reported as ERROR_SAVING without touching
		// storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast the error
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistStorage =  new Playlist.PlaylistLoader(playlist);
		if (playlistStorage != null) {
			try {
				playlistStorage.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Broadcast the save
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				// Broadcast the error
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The status is kept in the field for the broadcasts and committed to preferences so that
	 * readStatus, called from other components, sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before the next
				// step runs.
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Gets the current playlist managed by this class.
	 *
	 * @return The current playlist managed. Will be <code>null</code>
	 *         if no playlist is currently being managed.
	 */
	/* package */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Is the {@link Audioplayer_1590413669_7970c25a4e_PlaylistManager} service currently
	 * expanding a playlist?
	 *
	 * @param context The application context.
	 * @return <code>true</code> if the service is expanding a playlist.
	 *         <code>false</code> if not.
	 */
	/* package */ static boolean isExpanding(final ContextWrapper context) {
		return Audioplayer_1590413669_7970c25a4e_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Is the {@link Audioplayer_1590413669_7970c25a4e_PlaylistManager} service currently
	 *  loading or expanding a playlist?
	 *
	 * @param context The application context.
	 * @return <code>true</code> if the service is loading or expanding a playlist.
	 *         <code>false</code> if not.
	 */
	/* package */ static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1590413669_7970c25a4e_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Is the {@link Audioplayer_1590413669_7970c25a4e_PlaylistManager} service currently
	 * saving or expanding a playlist?
	 *
	 * @param context The application context.
	 * @return <code>true</code> if the service is saving or expanding a playlist.
	 *         <code>false</code> if not.
	 */
	/* package */ static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1590413669_7970c25a4e_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we are saving force the save to complete
		if (status != PlaylistStatus.SAVING) {
			// Cancel any pending request
			if (playlistStorage != null &&
					(playlistStorage.isPending() ||
							playlistStorage.isRunning())) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() ||
						playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// cancelRequested and the loader state are set from onStartCommand on the main
					// thread while this runs on the worker thread, hence the volatile fields. A
					// load that finished before the cancel arrived has already been handed to
					// AudioService but is still reported as CANCELLED_LOADING.
					if (!cancelRequested &&
							(playlistStorage == null || !playlistStorage.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							// Broadcast the load
							final Intent broadcastIntent = new Intent();
							if (playlist != null) {
								// Broadcast the new list
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast the error
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Broadcast the cancellation
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast the error
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String newPlaylistId = playlist.id;

					// A missing extra gives id 0, which getStringArray does not resolve.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Determine whether to save the expanded play list
					boolean saveAfterExpanding = false;
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is considered only when a non-empty filename may be present.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast the cancellation
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander =  new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (playlistExpander != null) {
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.album = playlist.album;
								playlistExpander.artist = playlist.artist;
								playlistExpander.artwork = playlist.artwork;
								expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast the cancellation
						broadcastError(null, newPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast the expanded list
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before any save, so a
							// later ACTION_SAVE writes the expanded list.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs in the same call, so the stored status goes EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast the error
						broadcastError(null, newPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast the error
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Get the current play list
				final Playlist playlist = currentPlaylist;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// The cancel is acted on here, before the intent is queued, so it does not wait behind
			// the work it is meant to stop. Nothing here sets cancelRequested back to false, so
			// later intents handled by this instance also see it.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent still reaches the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This is static so the playlist outlives each service instance, which IntentService stops
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
