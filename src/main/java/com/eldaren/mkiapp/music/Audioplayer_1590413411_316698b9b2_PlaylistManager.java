/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, chosen by the
 * intent's action, and reports each outcome through local broadcasts carrying filename, playlist
 * id or status extras. Every state change goes through setStatus, which keeps the status in a
 * volatile field and also persists it in private SharedPreferences, so the static helpers such as
 * readStatus and isLoadingOrExpanding can query progress from any ContextWrapper. The loaded or
 * expanded playlist is held in a static field; expand and save act on that field, so a load or
 * setCurrentPlaylist must come first. Cancel intents are intercepted in onStartCommand on the main
 * thread, flagging the loader, the expander and the cancelled field, which the worker checks after
 * loading and before expanding.
 */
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

public class Audioplayer_1590413411_316698b9b2_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name shares this prefix, which getActionPrefix exposes so
	 * receivers can build matching filters.
	 */
	private static final String ACTION_PREFIX = "com.eldaren.mkiapp.music.Audioplayer_1590413411_316698b9b2.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * The extra keys use their own prefix, separate from the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.eldaren.mkiapp.music.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	/**
	 * Name of the private preferences file where setStatus stores the status under the key
	 * "STATUS".
	 */
	private static final String SP_NAME = "com.eldaren.mkiapp.music.Audioplayer_1590413411_316698b9b2.PlaylistManager";
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is seen by the next start and by
	 * the static accessors.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1590413411_316698b9b2_PlaylistManager() {
		super("Audioplayer_1590413411_316698b9b2_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590413411_316698b9b2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets one day (86400000 ms) in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no expiration
		return intent;
	}

	/**
	 * Returns null when the load was cancelled, failed, stale or hit an I/O error; the status it
	 * leaves tells which, and a cancelled load leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) { // return null if cancelled or failed
					long age = now - loader.timestamp;
					// Example: max age 86400000 and a timestamp 90000000 ms before now gives age
					// 90000000 > max, so STALE and null; a timestamp in the future (negative age)
					// is stale too.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE); // skip the rest if stale
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ffe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status was ever stored; a stored value must be an enum constant name,
	 * since valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(SP_NAME,
				ContextWrapper.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Reached on bad input and on an IOException from the write.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * broadcastError reads the field, so callers must set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = this.getSharedPreferences(SP_NAME,
				ContextWrapper.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so another component calling readStatus sees the
				// new status once this returns.
				edit.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name plus whichever of filename and playlist id is
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted copy, so they report the last status written by any
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before onHandleIntent broadcasts; onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the file write can finish.
		if (status == PlaylistStatus.SAVING) {
			// don't cancel if saving; wait until it is finished
		} else if (loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents to this method one at a time, in arrival order, on a worker
		// thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation outranks the result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent resultBroadcastIntent = new Intent();
							resultBroadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							resultBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on success, so a failed load
							// keeps the previous one.
							currentPlaylist = playlist;
							resultBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							resultBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resultBroadcastIntent);
						}
					} else { // playlist == null signals loading failure
						// The broadcast carries the status loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent resultBroadcastIntent = new Intent();
						resultBroadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						resultBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultBroadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						resultBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultBroadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static playlist, keeping its id and title in
				// the expander.
				Playlist partialPlaylist = currentPlaylist;
				String partialPlaylistId = null;
				if (partialPlaylist != null) {
					partialPlaylistId = partialPlaylist.id;
					// All four array resource ids must be supplied; the default 0 is not a valid
					// resource id and getStringArray would throw.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.id);
						return;
					} else {
						if (partialPlaylist != null) {
							Resources res = this.getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(partialPlaylist.id,
										partialPlaylist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Copies the metadata so the expanded playlist keeps the
									// description, location, creator and info.
									expander.description = partialPlaylist.description;
									expander.location = partialPlaylist.location;
									expander.creator = partialPlaylist.creator;
									expander.info = partialPlaylist.info;
									expandedPlaylist = expander.addTracks(files, titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}
					// A cancel during building outranks a built result.
					if (expander != null && expander.isCancelled()) { // check whether cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the static playlist is replaced and
						// EXPANDED is broadcast, all before any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent resultBroadcastIntent = new Intent();
							resultBroadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							resultBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							resultBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(resultBroadcastIntent);
						}
						// Saving runs in the same pass, so the status moves on from EXPANDED to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding && !"".equals(filename))
							savePlaylist(expandedPlaylist, filename);
					} else { // handle error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, partialPlaylistId);
					}
				} else { // no partial playlist available
					// No playlist has been loaded or set yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; both writes leave the same value.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is static at this moment; with none, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread because queued intents reach
			// onHandleIntent only after the current one finishes.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader state is set directly, since no cancel method is called on it.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancel unless a save is in
				// progress.
				stopSelf();
			}
		}
		// super still queues the cancel intent, which onHandleIntent ignores; cancelled stays true
		// for the rest of this instance.
		return super.onStartCommand(intent, flags, startId);
	}
}
