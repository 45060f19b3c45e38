package com.eldaren.mkiapp.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand, save and cancel requests one at a time on the IntentService worker thread.
 * Each status change is stored in shared preferences, so static helpers can read it without a
 * service instance. Results are reported by broadcast.
 */
public class Audioplayer_1590413332_b0f25bdc1e_PlaylistManager extends IntentService {
    private static final String prefix = "com.example.mkiapp.music.Audioplayer_1590413332_b0f25bdc1e.PlaylistManager.";

    // Extra keys use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.example.mkiapp.music.PlaylistManager.";

    // Name of the preferences file that holds the last status
    private static final String PREFS_NAME = "com.example.mkiapp.music.Audioplayer_1590413332_b0f25bdc1e.PlaylistManager";

    private static final String BROADCAST_ERROR = (prefix + "broadcast.ERROR");

    private static final String BROADCAST_PLAYLIST_LOADED = (prefix + "broadcast.PLAYLIST_LOADED");

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = (prefix + "broadcast.PLAYLIST_NOT_LOADED");

    private static final String BROADCAST_PLAYLIST_EXPANDED = (prefix + "broadcast.PLAYLIST_EXPANDED");

    private static final String BROADCAST_PLAYLIST_SAVED = (prefix + "broadcast.PLAYLIST_SAVED");

    /**
     * Use this key with Intent.putExtra(). The associated value will be the max age in milliseconds
     * that you are willing to allow the playlist to be. If the max age is exceeded the
     * playlist is not loaded and a "stale" status is assigned. The default max age
     * is 24 hours. If you pass a maxAge of 0, maxAge will not be checked.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = (EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS");

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This applies when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (1000 * 60 * 60 * 24);

    public static final String EXTRA_STATUS = (EXTRA_PREFIX + "extra.STATUS");

    /**
     * The id of the playlist a broadcast refers to.
     */
    public static final String EXTRA_PLAYLIST_ID = (EXTRA_PREFIX + "extra.PLAYLIST_ID");

    /**
     * The name of the playlist file a request or broadcast refers to.
     */
    public static final String EXTRA_FILENAME = (EXTRA_PREFIX + "extra.FILENAME");

    /**
     * Use this key with Intent.putExtra().  The associated value (a Boolean) indicates if the
     * playlist should be saved after expanding
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING");

    /**
     * Use this key with Intent.putExtra() when you are constructing an Intent to expand a
     * playlist.  The associated value (an int) indicates the R.array.<name> that represents the
     * list of files to append.
     */
    public static final String EXTRA_FILES_RES_ID = (EXTRA_PREFIX + "extra.FILES_RES_ID");

    /**
     * Use this key with Intent.putExtra() when you are constructing an Intent to expand a
     * playlist.  The associated value (an int) indicates the R.array.<name> that represents the
     * list of titles that correspond to the files to append.
     */
    public static final String EXTRA_TITLES_RES_ID = (EXTRA_PREFIX + "extra.TITLES_RES_ID");

    /**
     * Use this key with Intent.putExtra() when you are constructing an Intent to expand a
     * playlist.  The associated value (an int) indicates the R.array.<name> that represents the
     * list of track types that correspond to the files to append.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = (EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID");

    /**
     * Use this key with Intent.putExtra() when constructing an Intent to expand a playlist.
     * The associated value (an int) indicates the R.array.<name> that represents the
     * list of descriptions that correspond to the files to append.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID");

    private static final String ACTION_LOAD = (prefix + "action.LOAD");

    private static final String ACTION_EXPAND = (prefix + "action.EXPAND");

    private static final String ACTION_SAVE = (prefix + "action.SAVE");

    private static final String ACTION_CANCEL = (prefix + "action.CANCEL");

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the current playlist outlives one service instance. A successful load or expand
     * replaces it before the matching broadcast is sent.
     */
    private static Playlist sCurrentPlaylist = null;

    private volatile Playlist.PlaylistLoader mLoader;

    private volatile Playlist.PlaylistExpander mExpander;

    private volatile boolean mCancelled;

    private android.support.v4.content.LocalBroadcastManager mBroadcastManager;

    /**
     * Creates an Intent (that you could pass to start intent service) to load a playlist
     * without checking its age.
     *
     * @param filename the name of the playlist file to load
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1590413332_b0f25bdc1e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so the file is loaded however
        // old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN until some status has been written. The value is the last one written by any
     * service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final String key = "STATUS";
            if (prefs.contains(key)) {
                String statusString = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
                // valueOf needs an exact constant name; writeStatus only ever stores name()
                // values.
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    public Audioplayer_1590413332_b0f25bdc1e_PlaylistManager() {
        super("Audioplayer_1590413332_b0f25bdc1e_PlaylistManager");
    }

    public static String getPrefix() {
        return prefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * Loads the playlist stored in the given file.
     *
     * @return the playlist, or null if it is older than maxAgeMillis (when positive),
     * was cancelled or could not be read
     */
    private Playlist loadPlaylist(String theFile, long maxAgeMillis) {
        Playlist stored = null;
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null) {
            try {
                // The clock is read before the file, so age is measured from when the request
                // started.
                long loadTime = System.currentTimeMillis();
                mLoader.load(this, theFile);
                // When the loader is cancelled, the status is left as the caller set it and null is
                // returned; when it failed, the status is ERROR_LOADING.
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                    // Example: a timestamp 30 hours old gives 108,000,000 ms, above the 86,400,000
                    // default, so the result is STALE. A timestamp in the future also counts as
                    // stale. A max age of 0 or less skips the check.
                    long age = (loadTime - mLoader.timestamp);
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    stored = mLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(stored);
                } else if (mLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return stored;
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String theFile) {
        // A null or empty file name fails without creating a loader. The error broadcast then
        // carries the name only if it is non-null.
        if (playlist == null || theFile == null || "".equals(theFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(theFile, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing mLoader makes a later cancel act on this save. onDestroy skips the loader
            // while the status is SAVING.
            mLoader = new Playlist.PlaylistLoader(playlist);
            if (mLoader != null) {
                try {
                    mLoader.save(this, theFile);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(theFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(theFile, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus theStatus) {
        mStatus = theStatus;
        // The in-memory value feeds broadcasts, and the stored copy feeds readStatus. Set the
        // status before broadcasting.
        writeStatus("STATUS", theStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the following
                // broadcast goes out.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the reason from the status set just before this call.
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * These answer from the last stored status, including one left by an earlier service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Every broadcast path depends on this field being
        // set.
        this.mBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING. A running expander is always
        // cancelled.
        if (mStatus != PlaylistStatus.SAVING && mLoader != null &&
                (mLoader.isPending() || mLoader.isRunning())) {
            mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (mExpander != null &&
                (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding returns true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String theFile = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = (intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS));
                Playlist stored;
                if (theFile == null || "".equals(theFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(theFile, null);
                } else {
                    stored = loadPlaylist(theFile, maxAgeMillis);
                    // Cancellation overrides a playlist that loaded successfully. An expander
                    // cancelled earlier also counts here.
                    if (mCancelled || (mLoader != null && mLoader.isCancelled()) ||
                            (mExpander != null && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(theFile, null);
                    } else if (stored != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before broadcasting, so receivers calling
                        // getCurrentPlaylist get the new one.
                        sCurrentPlaylist = stored;
                        loaded.putExtra(EXTRA_FILENAME, theFile);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, stored.id);
                        mBroadcastManager.sendBroadcast(loaded);
                    } else {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded, for example STALE or NOT_FOUND.
                        notLoaded.putExtra(EXTRA_STATUS, mStatus.name());
                        notLoaded.putExtra(EXTRA_FILENAME, theFile);
                        mBroadcastManager.sendBroadcast(notLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                // Expanding needs a playlist that was already loaded or expanded.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = currentPlaylist.id;
                    Playlist result = null;
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String theFile = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = (!"".equals(theFile) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel received before this point stops the expand before any resources
                    // are read.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            mExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (mExpander != null) {
                                String[] filesArray = res.getStringArray(filesId);
                                String[] titlesArray = res.getStringArray(titlesId);
                                String[] descriptionsArray = res.getStringArray(descriptionsId);
                                String[] trackTypesArray = res.getStringArray(trackTypesId);
                                // Copies the playlist-level fields, so the expanded result keeps
                                // the current creation time, shuffle flag, back-end data and
                                // settings.
                                mExpander.playlistCreationTime = currentPlaylist.playlistCreationTime;
                                mExpander.shufflePlaylistOn = currentPlaylist.shufflePlaylistOn;
                                mExpander.backEndData = currentPlaylist.backEndData;
                                mExpander.playlistSettings = currentPlaylist.playlistSettings;
                                result = mExpander.addTracks(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Checked after append, so a cancel during the append discards its result.
                    if (mExpander != null && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            sCurrentPlaylist = result;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            mBroadcastManager.sendBroadcast(expanded);
                        }
                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(result, theFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                // A null current playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread, so a cancel reaches a loader or expander while the worker
            // is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                mCancelled = true;
                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
