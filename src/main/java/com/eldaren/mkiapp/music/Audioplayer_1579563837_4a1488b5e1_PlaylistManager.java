/*
 * Runs playlist load, save and expand requests one at a time on a background worker, reports each
 * outcome through local broadcasts, and records a PlaylistStatus in shared preferences so other
 * components can poll it through the static status helpers. onHandleIntent dispatches by action. A
 * load reads a file through Playlist.PlaylistLoader and keeps it only if it is young enough. An
 * expand builds a larger playlist from string-array resources plus the static current playlist,
 * and a save writes the current playlist to a file. Successful loads and expands replace the
 * static current playlist and notify AudioService, while a cancel is acted on at once in
 * onStartCommand, flagging the running loader or expander and stopping the service.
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
 * Worker for processing playlist load, save, and expand requests.
 */
public class Audioplayer_1579563837_4a1488b5e1_PlaylistManager extends IntentService {

    /**
     * Prefix shared by every action and broadcast name; the extra keys use their own, shorter
     * prefix.
     */
    private static final String PACKAGE_PREFIX =
            "com.eldaren.mkiapp.music.Audioplayer_1579563837_4a1488b5e1.PlaylistManager.";

    // Actions
    /**
     * Action for loading a playlist.
     */
    static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    /**
     * Action for saving a playlist to a file.
     */
    static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    /**
     * Action for expanding a playlist.
     */
    static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    /**
     * Action for canceling loading or expanding of a playlist.
     */
    static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";


    // Extras

    /**
     * The default maximum age of a playlist that can be loaded.  This is 1 day.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * A playlist filename, used for sending and receiving intents relating to saving, loading and expanding a playlist.
     */
    static final String EXTRA_FILENAME = "com.eldaren.mkiapp.music.PlaylistManager.extra.FILENAME";

    /**
     * A maximum age of a playlist, in milliseconds, that will be loaded.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.eldaren.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * A resource ID for the string array of music files.
     */
    static final String EXTRA_FILES_RES_ID = "com.eldaren.mkiapp.music.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A resource ID for the string array of titles for the music files.
     */
    static final String EXTRA_TITLES_RES_ID = "com.eldaren.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * A resource ID for the string array of descriptions for the music files.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.eldaren.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * A resource ID for the string array of track types for the music files.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.eldaren.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Set this boolean to true to have the playlist saved after expansion completes, if it successfully completes.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.eldaren.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A playlist's ID, used in sending and receiving intents to connect them back to the playlist.
     */
    static final String EXTRA_PLAYLIST_ID = "com.eldaren.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The current status of this service.
     */
    static final String EXTRA_STATUS = "com.eldaren.mkiapp.music.PlaylistManager.extra.STATUS";


    // Broadcasts
    static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist; it carries EXTRA_STATUS so a receiver can tell a
     * stale file from a missing or unreadable one.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries only the expanded playlist's id.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries the filename that was written.
     */
    static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries the status name plus whichever of filename or playlist id the failing request had.
     */
    static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * Volatile because onDestroy reads it on the main thread while the worker writes it; setStatus
     * mirrors every change into preferences, which is what the static queries read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel on the main thread and never cleared on this instance, so once true every
     * later load or expand it handles ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives single service instances: loads and expands replace it, expands and
     * saves read it, and setCurrentPlaylist lets other classes seed it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read it from the main thread to cancel it;
     * saves reuse it too, so it holds whichever of load or save ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile for the same reason as loader: the main thread cancels it while the worker builds
     * with it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /*
     * Local broadcaster for status and result intents.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit intent that starts this service with a load; a load intent without the
     * age extra would instead fall back to DEFAULT_MAX_AGE_MILLISECS.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579563837_4a1488b5e1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Always load regardless of the age of a playlist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;

    }

    public Audioplayer_1579563837_4a1488b5e1_PlaylistManager() {

        // The name given to IntentService names its worker thread.
        super(Audioplayer_1579563837_4a1488b5e1_PlaylistManager.class.getSimpleName());

    }

    /**
     * Returns a playlist only if the file loads and is fresh enough, else null, leaving status
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the loader reports cancellation without
     * failure, none of these is set and status stays LOADING, which onHandleIntent then checks.
     * Storing the new loader in the field lets a concurrent cancel reach it.
     */
    private Playlist loadPlaylist(String fileName, long maxMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {

                // Taken before reading, so time spent loading does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long modTime = loader.timestamp;
                    long diff = now - modTime;

                    // A maximum of 0 or less accepts any timestamp. Otherwise, with 86,400,000
                    // (one day) and a file saved two hours ago, diff is 7,200,000, so it is FRESH;
                    // at 25 hours diff is 90,000,000 and it is STALE. A timestamp later than now
                    // gives a negative diff and is also STALE.
                    if (maxMillisecs <= 0 || (diff >= 0 && diff <= maxMillisecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent's cancel check,
                        // so it can receive one whose request is then reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }

                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file gets its own
                // status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;

    }

    /**
     * Reads the status saveStatus persisted in the same preferences file, so any component with a
     * context can call it even when the service is not running; it returns UNKNOWN if nothing is
     * stored. valueOf needs an exact constant name, which saveStatus writes via name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.eldaren.mkiapp.music.Audioplayer_1579563837_4a1488b5e1.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Replaces the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes only when the playlist is non-null and the filename non-empty; any other input, or an
     * IOException from the write, falls through to ERROR_SAVING and an error broadcast. Success
     * returns early, right after the saved broadcast, skipping that path.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Wraps the playlist in a loader for writing, held in the loader field; onDestroy
            // leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Sets the field before persisting, so a broadcastError right after sends the new status;
     * status changes only here, keeping field and preference in step.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        saveStatus("STATUS", status);

    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);

    }

    /**
     * commit writes synchronously, so the stored status is current before setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(
                "com.eldaren.mkiapp.music.Audioplayer_1579563837_4a1488b5e1.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }

        }

    }

    /**
     * One error action covers every failure, told apart by the status name; filename and id are
     * added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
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
     * These three checks read only the persisted status, so they reflect the last step any
     * instance recorded, not whether a service is alive.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Obtained before any intent is handled, since every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Stops outstanding work as the service goes down. A running or pending loader is cancelled by
     * setting its state, except while SAVING, so a write under way is left to finish; a running or
     * pending expander is always cancelled.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();

    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so loads,
     * expands and saves never overlap within an instance; a null intent does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        String action;
        String filename;
        String playlistId;

        if (intent != null) {

            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Recorded before the filename is checked, so isLoadingOrExpanding is true from
                // the start of the request.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                Playlist playlist;

                // A null or empty filename ends as ERROR_LOADING; a null one leaves the filename
                // extra out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMilliSeconds);

                // Either the service flag or the loader's or expander's own flag counts as
                // cancelled. This overrides whatever loadPlaylist set, even FRESH, sends an error
                // instead of a loaded broadcast and leaves currentPlaylist unchanged.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast goes out, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Operate on the current playlist instead of one loaded
                Playlist origPlaylist = currentPlaylist;
                // Expanding needs a playlist already loaded or set; without one the error
                // broadcast carries neither filename nor id.
                if (origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = origPlaylist.id;

                // Each id defaults to 0 when its extra is missing; the four arrays are passed to
                // addTracks together.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a null one does not, and the later
                // savePlaylist then ends as ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename) ? false : intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist;

                // Checked before any resources are read, so a cancel that came earlier skips the
                // build entirely.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;

                } else if (origPlaylist != null) {

                    Resources resources = getResources();

                    if (resources != null) {

                        // The expander takes the original id and title, and below its category,
                        // summary, description and artwork, so the expanded playlist keeps the
                        // same id that broadcasts and errors report.
                        expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                        if (expander != null) {

                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;

                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            expander.category = origPlaylist.category;
                            expander.summary = origPlaylist.summary;
                            expander.description = origPlaylist.description;
                            expander.artwork = origPlaylist.artwork;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                        } else {
                            // Null expander, should never happen
                            expandedPlaylist = null;
                        }

                    } else {
                        // Null resources, should never happen
                        expandedPlaylist = null;
                    }

                } else {

                    // Null current playlist, should never happen
                    expandedPlaylist = null;
                }

                // Checked again after building, because expander.cancel() from the main thread can
                // arrive during addTracks; a cancelled result is dropped and currentPlaylist stays
                // as it was.
                if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and the expanded
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);

                    // Saving follows the expanded broadcast, so status runs EXPANDED, SAVING, then
                    // SAVED or ERROR_SAVING, and receivers get both broadcasts.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static current playlist holds; if it is null, savePlaylist
                // ends as ERROR_SAVING.
                Playlist origPlaylist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(origPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Nothing, handled in onStartCommand

            }

        }

    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    // The loader is stopped by setting its state directly, and unlike in onDestroy
                    // this happens even during a save.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stop processing subsequent Intents
                stopSelf();
            }
        }

        // Hands every intent, cancels included, to IntentService to queue for onHandleIntent,
        // which ignores cancel actions.
        return super.onStartCommand(intent, flags, startId);
    }

}
