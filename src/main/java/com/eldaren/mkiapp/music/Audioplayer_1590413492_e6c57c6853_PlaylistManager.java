/*
 * An IntentService that takes queued load, expand and save requests for one shared current
 * playlist and works through them one at a time on its worker thread, reporting each outcome as a
 * local broadcast. Each step records a PlaylistStatus twice: in a volatile field that the
 * broadcasts copy, and in SharedPreferences, which the static query helpers read from other
 * components. Load reads a file through PlaylistLoader, rejects it when it is too old, and then
 * makes it the current playlist. Expand builds a new playlist from four string-array resources
 * with PlaylistExpander and can chain a save. Cancel is handled on the main thread in
 * onStartCommand by setting a flag and cancelling the active loader and expander, and the worker
 * checks for this after its work.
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
 * Playlist Management Worker Service. Loads, saves and expands playlists.
 * 
 * The status returned by getStatus (below) has two meanings:
 * it tells the progress of loading/saving/expanding the playlist,
 * and it tells whether the last operation has succeeded.
 */
public class Audioplayer_1590413492_e6c57c6853_PlaylistManager extends IntentService {
    
    /**
     * Base for the action and broadcast names, and also the name of the SharedPreferences file
     * that holds the status, so changing it leaves any previously stored status unread.
     */
    public static final String PREFIX
        = "com.example.mkiapp.music.Audioplayer_1590413492_e6c57c6853.PlaylistManager";
    
    // public actions
    public static final String ACTION_LOAD =
            PREFIX + ".action.LOAD";
    public static final String ACTION_SAVE =
            PREFIX + ".action.SAVE";
    public static final String ACTION_EXPAND =
            PREFIX + ".action.EXPAND";
    public static final String ACTION_CANCEL =
            PREFIX + ".action.CANCEL";

    // public broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = 
            PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            PREFIX + ".broadcast.ERROR";

    // some public extras
    public static final String EXTRA_FILENAME =
            "com.example.mkiapp.music.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum age in milliseconds. Zero or negative turns the age check in loadPlaylist off, and
     * when the extra is absent onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLIS = 
            "com.example.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.example.mkiapp.music.PlaylistManager.extra.STATUS";
    /**
     * The four resource id extras default to 0 when absent and are handed straight to
     * Resources.getStringArray during an expand.
     */
    public static final String EXTRA_FILES_RES_ID = 
            "com.example.mkiapp.music.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.example.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.example.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not empty; the file name is then the save target.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.example.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. It is replaced after a successful load or expand,
     * and it is what expand and save work on.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Set in onCreate. Every broadcast goes through it, so only receivers registered with
     * LocalBroadcastManager in this process get them.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    
    /**
     * Mirrors the last status written to SharedPreferences. sendErrorBroadcast and the not-loaded
     * broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the most recent worker objects so that onStartCommand and onDestroy can cancel them
     * from the main thread. The loader field is also reused for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Public constructor. Do nothing but responding to system calls.
     */
    public Audioplayer_1590413492_e6c57c6853_PlaylistManager() {
        // The name passed here is the name of the IntentService worker thread.
        super("Audioplayer_1590413492_e6c57c6853_PlaylistManager");
    }
    
    /**
     * @return the prefix of this service's names, ending with a dot
     */
    public static String getPrefix() {
        return PREFIX + ".";
    }
    
    /**
     * Create an Intent to load the playlist from passed file name,
     * without a maximum age.
     */
    static Intent createLoadIntent(final Context context,
            final String fileName) {
        // An explicit intent with this class as its component, so it reaches only this service.
        final Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1590413492_e6c57c6853_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero disables the age check, because loadPlaylist tests maxAgeMillis > 0. Without this
        // extra the handler would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Load the playlist from the given file.
     * 
     * Returns null if the file is older than maxAgeMillis (when positive),
     * could not be read, or loading was cancelled or failed.
     */
    private Playlist loadPlaylist(
            final String fileName, final long maxAgeMillis) {
        Playlist newPlaylist = null;
        // Assigned to the field before load runs, so a cancel arriving on the main thread can mark
        // this very loader as cancelled while it is working.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return newPlaylist;
        }
        try {
            // Taken before loading, so the time spent reading the file does not count toward the
            // age.
            final long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, fileName);
            // A cancel returns without setting a status; the caller then reports the
            // cancellation. A failure is ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return newPlaylist;
            }
            // Example: now 100,000,000, timestamp 10,000,000, age 90,000,000 > 86,400,000 gives
            // STALE. A timestamp in the future gives a negative age, which is STALE too whenever a
            // maximum age is set.
            final long lastModifiedAge = 
                    currentTimeMillis - loader.timestamp;
            if (maxAgeMillis > 0
                    && (lastModifiedAge < 0
                        || lastModifiedAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return newPlaylist;
            }
            // Only this path sets FRESH and informs AudioService. Storing the current playlist and
            // broadcasting are left to onHandleIntent.
            newPlaylist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(newPlaylist);
        } catch (FileNotFoundException e) {
            // Caught before the general IOException because it is a subclass of it, so a missing
            // file reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }
    
    /**
     * Read the last status stored in the SharedPreferences.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sharedPreferences == null) {
            return result;
        }
        // Until the service has set a status the key is missing and UNKNOWN is returned. The
        // stored value survives restarts, so it reflects the last step recorded, not necessarily a
        // worker that is running now.
        if (sharedPreferences.contains("STATUS")) {
            final String name = sharedPreferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    /**
     * Check whether the playlist manager is (still) expanding.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether the playlist manager is (still) loading or expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if the playlist manager is (still) saving or expanding
     * to save after expansion.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        // EXPANDING counts here because an expand with EXTRA_SAVE_AFTER_EXPANDING goes on to save
        // on the same worker thread.
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Sends no broadcast and changes no status. The next expand or save simply works on
        // whatever playlist is set here.
        Audioplayer_1590413492_e6c57c6853_PlaylistManager.currentPlaylist =
                playlist;
    }
    
    /**
     * Get the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1590413492_e6c57c6853_PlaylistManager.currentPlaylist;
    }

    /**
     * Save the given playlist to location.
     */
    private void savePlaylist(final Playlist playlist, final String location) {
        // A null playlist, or a null or empty location, fails at once with ERROR_SAVING and an
        // error broadcast, without touching the loader.
        if (playlist == null || location == null || "".equals(location)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(location, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the loader field while the status is SAVING, so onDestroy leaves it alone,
        // though a cancel from onStartCommand still marks its state.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, location);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(location);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(location, null);
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field is what the broadcasts read, and the stored copy is what the static query
        // methods read, so both must change together.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Send a broadcast to tell the receivers that the playlist is saved.
     */
    private void sendSavedBroadcast(final String location) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must also list
        // that category or it will not match; the same holds for every broadcast here.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, location);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Save the playlist manager's status to SharedPreferences.
     */
    private void saveStatus(final String name, final PlaylistStatus newStatus) {
        final SharedPreferences sharedPreferences = 
                getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(
                name, newStatus.name());
        // commit writes synchronously on the worker thread, so the stored status is already
        // updated before any broadcast that follows it is sent.
        editor.commit();
    }

    /**
     * Broadcast the current error status, with the file name and
     * playlist id when known.
     */
    private void sendErrorBroadcast(final String location, 
            final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so each caller sets the error status
        // first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (location != null) {
            intent.putExtra(EXTRA_FILENAME, location);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Cancel a running loader (unless a save is in progress)
     * and a running expander.
     */
    @Override
    public void onDestroy() {
        // A save that is under way is not marked cancelled; only a pending or running load is.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so the broadcaster exists before
        // any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handle ACTION_CANCEL at once, before the queued intents
     * are processed.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, 
            final int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker, so it is
        // the only way a cancel reaches a running job. The intent is still queued through super,
        // where the CANCEL branch does nothing.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing resets this flag, so later queued loads and expands of this instance report
            // cancellation.
            cancelled = true;
            // Copied into a local so that a reassignment of the field by the worker cannot slip in
            // between the null check and the use.
            Playlist.PlaylistLoader  currentLoader = loader;
            if (currentLoader != null) {
                currentLoader.state = 
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            Playlist.PlaylistExpander currentExpander = expander;
            if (currentExpander != null) {
                currentExpander.cancel();
            }
            // Asks to stop the service even while intents are still queued; onDestroy then repeats
            // the cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Called for each queued Intent (ACTION_CANCEL is handled
     * by onStartCommand).
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction(); 
        // load playlist
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the file name is checked, so isLoadingOrExpanding reports true
            // straight away.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms.
            final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLIS, 
                    24 * 60 * 60 * 1000L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }
            final Playlist newPlaylist =
                    loadPlaylist(fileName, maxAgeMillis);
            // A cancellation outranks any result, including a stale or missing file. A cancelled
            // expander left over from an earlier expand also turns this load into
            // CANCELLED_LOADING.
            if (cancelled
                    || loader != null && loader.isCancelled()
                    || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }
            if (newPlaylist == null) {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status explains why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(notLoadedIntent);
                return;
            }
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced only after a fresh, successful load.
            currentPlaylist = newPlaylist;
            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcaster.sendBroadcast(loadedIntent);
        // expand the playlist
        } else if (ACTION_EXPAND.equals(action)) {
            // Set first, so isExpanding and isSavingOrExpanding see the expand while it is still
            // queued on the worker.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            String playlistId = null;
            Playlist newPlaylist = null;
            if (playlist != null) {
                playlistId = playlist.id; 
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String location =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A null file name with the flag set still yields true, because "".equals(null) is
                // false; savePlaylist then rejects the null with ERROR_SAVING.
                final boolean saveAfterExpanding = 
                        ! "".equals(location)
                        && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived earlier stops the expand before any resources are read and
                // reports the playlist id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the tracks are added, so a cancel on the main
                        // thread can reach this expander while it works.
                        this.expander = 
                                new Playlist.PlaylistExpander(playlist.id, 
                                        playlist.title);
                        if (this.expander != null) {
                            final String[] files
                                = resources.getStringArray(filesResId);
                        final String[] titles
                            = resources.getStringArray(titlesResId);
                        final String[] descriptions
                            = resources.getStringArray(descriptionResId);
                        final String[] trackTypes
                            = resources.getStringArray(trackTypesResId);
                        // Settings are copied from the current playlist so that the built playlist
                        // keeps the same locations and title.
                        this.expander.baseUrl = playlist.baseUrl;
                        this.expander.tracksDir =
                                playlist.tracksDir;
                        this.expander.artDir =
                                playlist.artDir;
                        this.expander.title = playlist.title;
                        newPlaylist = this.expander.addTracks(
                                        files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                // A cancelled expander is reported even if build returned a playlist, and that
                // playlist is then discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is informed before the broadcast and before the current
                    // playlist is replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // Runs on the same worker thread after the broadcast, so the status goes
                    // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, location);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }                 
            } else {
                // There is no current playlist to expand, so the error broadcast carries neither a
                // file name nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again. With no current playlist it fails with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // already handled in onStartCommand
        }
    }
}
