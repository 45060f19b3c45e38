/*
 * Runs playlist load, expand and save jobs as an IntentService: onHandleIntent handles queued
 * LOAD, EXPAND and SAVE intents one at a time on a worker thread, while onStartCommand acts on
 * CANCEL at once on the main thread. Each step records progress through setStatus, which keeps the
 * value in a field and commits it to shared preferences so readStatus and the is... helpers can
 * query it from any context. Results go out as local broadcasts. LOAD sets the static current
 * playlist, EXPAND replaces it with an expanded copy, and SAVE writes whatever is current.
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

public class Audioplayer_1590413532_7d77258a80_PlaylistManager extends IntentService {

    /**
     * Request actions handled by onHandleIntent. CANCEL is also caught in onStartCommand before it
     * reaches the queue.
     */
    private static final String ACTION_LOAD = "com.example.mkiapp.music.Audioplayer_1590413532_7d77258a80.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.mkiapp.music.Audioplayer_1590413532_7d77258a80.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.mkiapp.music.Audioplayer_1590413532_7d77258a80.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.mkiapp.music.Audioplayer_1590413532_7d77258a80.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts sent through the local broadcast manager. Their names, like the request
     * actions, start with the string returned by getActionPrefix.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.example.mkiapp.music.Audioplayer_1590413532_7d77258a80.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.mkiapp.music.Audioplayer_1590413532_7d77258a80.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.example.mkiapp.music.Audioplayer_1590413532_7d77258a80.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.example.mkiapp.music.Audioplayer_1590413532_7d77258a80.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.example.mkiapp.music.Audioplayer_1590413532_7d77258a80.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file and key under which setStatus stores the status name and readStatus reads
     * it back.
     */
    private static final String PREFS_NAME = "com.example.mkiapp.music.Audioplayer_1590413532_7d77258a80.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.example.mkiapp.music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.example.mkiapp.music.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Sets max age to 0. loadPlaylist only checks age when max age is above 0, so loads started
     * this way never come back STALE. The one-day default in onHandleIntent applies only when this
     * extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context,
                              Audioplayer_1590413532_7d77258a80_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path; stale, missing, unreadable, cancelled or failed
     * files give null. A cancelled open sets no status here, so the caller's LOADING is kept; a
     * failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist;

        playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        try {
            if (playlistLoader != null) {
                long now;

                // The time is taken before load, so time spent reading the file does not count
                // towards the playlist's age.
                now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()
                    && !playlistLoader.hasFailed()) {
                    long age;

                    age = now - playlistLoader.timestamp;
                    // Example with max age 86,400,000: an age of 90,000,000 gives STALE, and so
                    // does a timestamp later than now, because the age is negative. With max age 0
                    // the age is not checked.
                    if (maxAgeMilliSecs > 0
                        && (age < 0  || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any
     * ContextWrapper, even with no service running. It returns UNKNOWN when the key is absent.
     * valueOf throws IllegalArgumentException for a stored name that is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status;

        status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            String statusString = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.example.mkiapp.music.Audioplayer_1590413532_7d77258a80.PlaylistManager.";
    }

    /**
     * The current playlist is static, so it is shared across service instances and with callers.
     * LOAD and EXPAND set it; EXPAND and SAVE read it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast, and
     * nothing is written. Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED
     * broadcast, or ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
            || filename == null
            || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field copy feeds the EXTRA_STATUS of the ERROR and NOT_LOADED broadcasts, so setStatus
     * must run before them. The persisted copy serves readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String setting, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor;

        // commit writes synchronously, so the status is stored before the caller sends its
        // broadcast. A receiver that calls readStatus then sees the new value.
        editor = preferences.edit();
        if (editor != null) {
            editor.putString(setting, status.name());
            editor.commit();
        }
    }

    /**
     * Always includes the current status name. Filename and playlist id are added only when
     * non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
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

    /**
     * These helpers read the persisted status, so they report the last value set even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ( status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING );
    }

    public Audioplayer_1590413532_7d77258a80_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1590413532_7d77258a80_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager. IntentService runs onCreate before delivering
        // any intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so a save
        // is left to finish. A running or pending expander is cancelled in all cases.
        if (status != PlaylistStatus.SAVING
            && playlistLoader != null
            && (playlistLoader.isPending()
                || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning()
                 || playlistExpander.isPending() )) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so isLoadingOrExpanding reports true
            // for the whole job.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            long maxAgeMilliSecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            // A missing or empty filename gives ERROR_LOADING and an ERROR broadcast without
            // creating a loader.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // Cancellation takes priority over the result: even a loaded playlist is not
            // published. The cancelled flag is set only in onStartCommand and never cleared, so it
            // holds for the rest of this instance.
            if (cancelled
                || ((playlistLoader != null && playlistLoader.isCancelled()))
                || ((playlistExpander != null && playlistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent;
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast, so receivers that call
                    // getCurrentPlaylist see it.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // No playlist and no cancellation: EXTRA_STATUS carries the status loadPlaylist
                // left, such as STALE or NOT_FOUND, so receivers can tell why.
                Intent broadcastIntent;
                broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expands the playlist that LOAD made current. With no current playlist, the else
            // branch reports ERROR_EXPANDING with no id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist rawPlaylist = getCurrentPlaylist();
            String rawPlaylistId = null;
            Playlist expandedPlaylist = null;
            if (rawPlaylist != null) {
                rawPlaylistId = rawPlaylist.id;
                // The four extras name string arrays that addTracks reads together. Any extra not
                // supplied reads as 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion is forced off only for an empty filename. A null filename
                // keeps the extra's value and reaches savePlaylist, which reports ERROR_SAVING.
                boolean save = ("".equals(filename)
                        ? false
                        : intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false));
                // The loop body runs once. Each break skips the build and falls through to the
                // checks below, where a null expandedPlaylist gives ERROR_EXPANDING.
                do {
                    // A CANCEL received before the build starts ends the job with
                    // CANCELLED_EXPANDING and nothing is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                        return;
                    }
                    if (rawPlaylist == null) {
                        break;
                    }
                    Resources resources = getResources();
                    if (resources == null) {
                        break;
                    }
                    playlistExpander = new Playlist.PlaylistExpander(
                            rawPlaylist.id, rawPlaylist.title);
                    if (playlistExpander != null) {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        // Artist, artwork, album and year come from the raw playlist; the tracks
                        // come from the resource arrays.
                        playlistExpander.artist = rawPlaylist.artist;
                        playlistExpander.artwork = rawPlaylist.artwork;
                        playlistExpander.album = rawPlaylist.album;
                        playlistExpander.year = rawPlaylist.year;
                        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                } while (false);
                // If the expander was cancelled during the build, nothing is published, even if
                // build returned a playlist.
                if (playlistExpander != null
                    && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rawPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first. The expanded playlist then replaces the raw one
                    // as current, so a later SAVE writes the expanded version.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent;
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (save) {
                        // Saving runs in the same job, so the status moves from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, rawPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it joins the queue
        // behind the running job. Handling CANCEL here lets it reach the job in progress. stopSelf
        // leads to onDestroy. The super call still queues the intent, and onHandleIntent does
        // nothing with it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    private static Playlist currentPlaylist;
}
