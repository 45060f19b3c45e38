/*
 * Does module 1590413567_bed2c23cc0's playlist jobs. LOAD reads a saved playlist and rejects one
 * older than the allowed age, EXPAND builds a bigger playlist from four string-array resources on
 * top of the current one and may save it, and SAVE writes the shared current playlist. Each step
 * stores a status both in a volatile field and in shared preferences, so the static isLoading,
 * isSaving and isExpanding helpers work without the service instance. A loaded or expanded
 * playlist becomes the static currentPlaylist just before its broadcast, which is where the player
 * screen reads it.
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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on a worker thread, persists progress as a
 * PlaylistStatus, and reports results as local broadcasts.
 */
public class Audioplayer_1590413567_bed2c23cc0_PlaylistManager extends IntentService
{
	/**
	 * The string passed to super names the worker thread.
	 */
	public Audioplayer_1590413567_bed2c23cc0_PlaylistManager() {
		super("Audioplayer_1590413567_bed2c23cc0_PlaylistManager");
	}

	/**
	 * Command actions matched in onHandleIntent and onStartCommand. Each embeds this module's id,
	 * so they differ from the other modules' manager actions.
	 */
	private static final String ACTION_LOAD =
			"com.example.mkiapp.music.Audioplayer_1590413567_bed2c23cc0" + ".PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND =
			"com.example.mkiapp.music.Audioplayer_1590413567_bed2c23cc0" + ".PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE =
			"com.example.mkiapp.music.Audioplayer_1590413567_bed2c23cc0" + ".PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL =
			"com.example.mkiapp.music.Audioplayer_1590413567_bed2c23cc0" + ".PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions, all starting with the prefix that getActionPrefix returns.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			"com.example.mkiapp.music.Audioplayer_1590413567_bed2c23cc0" + ".PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.example.mkiapp.music.Audioplayer_1590413567_bed2c23cc0" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_SAVED =
			"com.example.mkiapp.music.Audioplayer_1590413567_bed2c23cc0" + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.example.mkiapp.music.Audioplayer_1590413567_bed2c23cc0" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_ERROR =
			"com.example.mkiapp.music.Audioplayer_1590413567_bed2c23cc0" + ".PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys carry no module id. They are the same strings the other module's manager uses, so
	 * receivers read them alike from either.
	 */
	private static final String EXTRA_FILENAME =
			"com.example.mkiapp.music" + ".PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID =
			"com.example.mkiapp.music" + ".PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			"com.example.mkiapp.music" + ".PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.example.mkiapp.music" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.example.mkiapp.music" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_STATUS =
			"com.example.mkiapp.music" + ".PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID =
			"com.example.mkiapp.music" + ".PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.example.mkiapp.music" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.example.mkiapp.music" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file that holds this module's status under PREFERENCE_KEY_STATUS.
	 */
	private static final String PREFERENCE_NAME =
			"com.example.mkiapp.music.Audioplayer_1590413567_bed2c23cc0" + ".PlaylistManager";

	public static final String PREFERENCE_KEY_STATUS =
			"STATUS";

	/**
	 * Static, so the playlist outlives each service instance and is shared with the rest of the
	 * package.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The volatile fields are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so it refers to the latest job; onStartCommand and
	 * onDestroy cancel through it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Replaced by each expand that gets past the cancel check.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL in onStartCommand. onHandleIntent checks it after a load and before an
	 * expand builds.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
	 * use it.
	 */
	private LocalBroadcastManager broadcaster;


	/**
	 * Lets the player screen replace the shared playlist. The service also replaces it when it
	 * broadcasts a load or expand result.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Builds an explicit LOAD intent for this service class that carries only the file name and
	 * max-age extras.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590413567_bed2c23cc0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Status lives in shared preferences so callers without the service instance can read it.
	 * valueOf throws unless the stored string is a PlaylistStatus name, which putStatus always
	 * writes.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// When nothing has been stored yet, the result stays UNKNOWN.
		if ((sharedPreferences != null) && (sharedPreferences.contains(PREFERENCE_KEY_STATUS))) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}


	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}


	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	/**
	 * True only for EXPANDING, which isLoading and isSaving also count.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}


	public static String getActionPrefix()
	{
		// Returns the text before "broadcast", ending with the dot. Command and broadcast actions
		// both start with it, so one prefix matches either kind.
		return ACTION_PLAYLIST_LOADED.substring(0, ACTION_PLAYLIST_LOADED.indexOf("broadcast"));
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts stay inside this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A running save is left to finish: savePlaylist reuses playlistLoader, and status is
		// SAVING while it runs.
		if ((status != PlaylistStatus.SAVING)
			&& (playlistLoader != null)
			&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Marks the loader CANCELLED by setting its state directly, as onStartCommand does.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status is.
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any reading, so isLoading stays true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist may be up to 24 * 60 * 60 * 1000 = 86,400,000 ms
				// (one day) old. createLoadIntent passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ((24L * 60L /*minutes*/ * 60L /*seconds*/) * 1000L /*milliseconds*/));
				// Example: an empty name gives ERROR_LOADING and an error broadcast carrying "" as
				// its filename. A null name gives the same status, with the filename extra left
				// out.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel takes precedence over a loaded playlist. When nothing loaded,
					// loadPlaylist has already set the status that the not-loaded broadcast
					// carries.
					if (cancelled
						|| ((playlistLoader != null) && playlistLoader.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						// Overwrites whatever loadPlaylist stored, FRESH included.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// This call also makes the playlist current before sending.
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING makes isLoading, isSaving and isExpanding all true while the job runs.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Read once into a local, so the whole expand works on one playlist even if
				// setCurrentPlaylist is called in the meantime.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist id exists yet, so the error broadcast carries only the status.
					broadcastError(null, null);
				} else {
					// Kept for the broadcasts that follow the build.
					final String playlistId = playlist.id;
					// Each array needs a resource id from the caller; the default 0 names no
					// resource.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null one passes this test and is then
					// reported by savePlaylist as ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that came before this point ends the job before any resource is
					// read, and the return skips the result checks below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building, so onStartCommand and onDestroy
							// can reach it during the build.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// A local copy of the volatile field is used for the builder
								// calls.
								final Playlist.PlaylistExpander expander = playlistExpander;
								// Id and title go to the constructor; the new playlist also takes
								// source, author, artwork and genre from the current one.
								expander.source = playlist.source;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.genre = playlist.genre;
								// The four arrays come from the resource ids in the intent, and
								// build produces the playlist that is announced below.
								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expansion wins over a built result.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told before the broadcast, and the broadcast makes
						// the result current.
						AudioService.onPlaylistExpanded(result);
						broadcastPlaylistExpanded(result);
						// Listeners get EXPANDED before the save starts, so SAVED or a save error
						// follows it.
						if (saveAfterExpanding) {
							// Saves under the filename extra of this same EXPAND intent.
							savePlaylist(result, filename);
						}
					} else {
						// Reached when nothing was built, for example when getResources returned
						// null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored before the playlist and filename are checked; savePlaylist then
				// replaces it with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist. A null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}


	/**
	 * Returns the playlist only when it loaded, was not cancelled and passed the age check.
	 * Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING stored. A cancelled loader
	 * stores nothing and leaves LOADING for onHandleIntent to turn into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		// The new loader goes in the field so that a CANCEL arriving during the load can mark it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load(), so the age is measured from when loading started.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled()) {
					if (!playlistLoader.hasFailed()) {
						// Example: timestamp 1,000, now 86,402,000 and maxAge 86,400,000 give an
						// age of 86,401,000, which is more than maxAge, so STALE. With maxAge 0
						// the same playlist is accepted.
						final long age = now - playlistLoader.timestamp;
						// A maxAge of 0 or less skips the check. A negative age means the saved
						// timestamp is later than now, and it is treated as stale as well.
						if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
							setStatus(PlaylistStatus.STALE);
						} else {
							// Only here is a playlist built; FRESH is stored and the audio service
							// is told before onHandleIntent broadcasts it.
							result = playlistLoader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException exception) {
				// Caught before IOException, of which it is a subclass, so a missing file reads as
				// NOT_FOUND and not as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}


	/**
	 * CANCEL is acted on here, on the main thread, because IntentService queues intents on one
	 * worker thread, so onHandleIntent would see it only after the running job ends. The intent is
	 * still passed to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// This flag is never reset, so a LOAD or EXPAND still queued in this instance also
			// ends as cancelled.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any loader or expander still pending or
			// running.
			stopSelf();
		}
		// Every intent, CANCEL included, goes to super, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}




	/**
	 * Keeps the in-memory copy used in broadcasts and onDestroy in step with the stored one.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is written first, so a broadcast built right after reads the same value as
		// preferences.
		this.status = status;
		putStatus(PREFERENCE_KEY_STATUS, status);
	}


	/**
	 * Stores the enum's name, which getStatus parses back with valueOf.
	 */
	private void putStatus(final String key, final PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}


	private void savePlaylist(final Playlist playlist, final String filename) {
		// Example: SAVE with an empty filename ends here with ERROR_SAVING and an error broadcast
		// carrying "". EXPAND with an empty filename never calls this method.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Set again because EXPAND also reaches this method, and onDestroy spares
			// playlistLoader only while the status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			// The loader built around the playlist does the writing. It replaces the field, so a
			// later CANCEL acts on it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// SAVED is stored only when save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException exception) {
					exception.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if  (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			// Every broadcast carries CATEGORY_DEFAULT, so a receiving filter must list that
			// category to match.
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending so receivers can read it through getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			// The id names the playlist that was just made current.
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}


	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This is the status loadPlaylist stored: STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}


	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}


	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the current one before the broadcast.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}


	/**
	 * The status extra tells receivers which failure happened; filename and playlist id are added
	 * only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers store the failure status first, so this reads it; for example, CANCELLED_LOADING
		// after a cancelled load.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
