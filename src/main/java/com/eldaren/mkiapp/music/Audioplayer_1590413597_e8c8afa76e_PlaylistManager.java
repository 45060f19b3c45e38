/*
 * Runs playlist loading, expansion and saving one request at a time on the worker thread of an
 * IntentService, choosing the operation from the intent's action in onHandleIntent. Every step
 * records its progress through setStatus, which updates the volatile field and also persists it to
 * private shared preferences. The static getSavedStatus helpers read that persisted copy from
 * other components, and results go out as LocalBroadcastManager broadcasts. A static current
 * playlist links the operations: a load or an expansion replaces it, and expand and save read it.
 * onStartCommand flags the active loader or expander as cancelled before it queues the intent.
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
 * An {@link IntentService} subclass for handling asynchronous background
 * operations like loading, expanding or saving a Playlist.
 */
public class Audioplayer_1590413597_e8c8afa76e_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance. The only writers here are a successful
     * load, a successful expansion and setCurrentPlaylist, and it stays null until one of them
     * runs.
     */
    private static Playlist currentPlaylist;
    /**
     * The status of the current operation; it is also kept in the shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so main-thread code in onStartCommand and onDestroy can cancel the loader or
     * expander that the worker is running.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a cancel intent and never cleared in this class, so any later load or expand
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate, which the Service lifecycle runs before any intent reaches
     * onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Audioplayer_1590413597_e8c8afa76e_PlaylistManager()
    {
        super("Audioplayer_1590413597_e8c8afa76e_PlaylistManager");
    }

    /**
     * Creates an intent to load the playlist from the given file.
     *
     * @param context  (in)
     * @param filename (in)
     * @return the load intent
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // Explicit intent aimed at this class, with no data URI.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590413597_e8c8afa76e_PlaylistManager.class);
        // EXTRA_PREFIX + "FILENAME" is the same key as EXTRA_FILENAME, which onHandleIntent reads.
        loadIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // Without this extra, onHandleIntent would fall back to a one-day limit of 86400000 ms.
        loadIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0l); // load at startup - say max age is 0 to always load

        return loadIntent;
    }

    private static final String PACKAGE_NAME = "com.eldaren.mkiapp.music";
    private static final String SERVICE_NAME = "Audioplayer_1590413597_e8c8afa76e.PlaylistManager"; //$NON-NLS-1$
    /**
     * PACKAGE_NAME + "." + SERVICE_NAME also names the shared preferences file, and both
     * saveStatus and getSavedStatus must use that same name.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + "." + SERVICE_NAME + ".";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
    /**
     * Built from a different string than ACTION_PREFIX, so extra keys do not share the action
     * prefix.
     */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read only by the expand branch, where it decides whether the expanded playlist is then
     * written to EXTRA_FILENAME.
     */
    private static final String EXTRA_SHOULD_SAVE = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The public broadcast actions below are the ones receivers register for with
     * LocalBroadcastManager.
     */
    private static final String BROADCAST_ACTION_PREFIX = PACKAGE_NAME + "." + SERVICE_NAME + ".broadcast.";

    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR"; //$NON-NLS-1$

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED"; //$NON-NLS-1$
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$

    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED"; //$NON-NLS-1$
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED"; //$NON-NLS-1$

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Replacing this changes which playlist the next expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    /**
     * Loads a playlist from the given file, unless it is older than the given age.
     *
     * @param filename        (in)
     * @param maxAgeMillisecs (in) maximum age of the file; 0 or less loads it regardless of age
     * @return the loaded playlist, else null
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
    {
        Playlist newPlaylist = null;
        // Stored in the field before load runs, so a cancel that arrives mid-load can flag this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // Captured before loading, so the age is measured from when the request started.
                final long rightNow = System.currentTimeMillis();

                loader.load(this, filename);
                // On cancel the status is left as the caller set it, and null is returned; a
                // failure is ERROR_LOADING.
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // -if loaded, then check if it's the right age
                    final long ageInMillisecs = rightNow - loader.timestamp;

                    // Example: with maxAgeMillisecs 86400000 and a file stamped two hours before
                    // rightNow, age is 7200000 and the playlist is FRESH. A timestamp later than
                    // rightNow gives a negative age, which counts as STALE unless maxAgeMillisecs
                    // is 0 or less.
                    if((maxAgeMillisecs <= 0 || (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeMillisecs)))
                    {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it as current and broadcasts it.
                        newPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                    else
                    {
                        // No playlist is built, so the caller sends PLAYLIST_NOT_LOADED carrying
                        // status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(final FileNotFoundException e)
            {
                // This must be caught before IOException because it is a subclass of it; that
                // keeps a missing file distinct as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null after a cancel, a stale file, a failure or a missing file; only the FRESH path
        // returns a playlist.
        return newPlaylist;
    }

    /**
     * @param context (in)
     * @return the state of the PlaylistManager
     */
    static PlaylistStatus getSavedStatus(final ContextWrapper context)
    {
        // UNKNOWN is the result when nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences myPrefs = context.getSharedPreferences(PACKAGE_NAME + "." + SERVICE_NAME, //$NON-NLS-1$
                Context.MODE_PRIVATE);
        if(myPrefs != null)
        {
            if(myPrefs.contains(PLAYLIST_MANAGER_STATUS))
            {
                // valueOf accepts only exact constant names. saveStatus always writes
                // value.name(), so values written by this class read back unchanged.
                result = PlaylistStatus.valueOf(myPrefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN
                        .name()));
            }
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        // Reads the persisted status, so the answer reflects the last status any instance wrote,
        // even after the service has stopped.
        return getSavedStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getSavedStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getSavedStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Saves a Playlist into the given file.
     *
     * @param playlist     (in)
     * @param filenameHint (in)
     */
    private void savePlaylist(final Playlist playlist, final String filenameHint)
    {
        //parameters sanity check
        if(playlist == null || filenameHint == null || "".equals(filenameHint))
        {
            // setStatus runs first because broadcastError sends whatever status is current, here
            // ERROR_SAVING. The filename hint may be null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameHint, null);
            return;
        }

        // SAVING tells onDestroy to leave the loader uncancelled, so an in-progress save is not
        // interrupted by shutdown.
        setStatus(PlaylistStatus.SAVING);
        // construct the loader
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) // sanity check
            return;

        try
        {
            loader.save(this, filenameHint);
            setStatus(PlaylistStatus.SAVED);
            // The saved broadcast goes out only after save returns without an IOException.
            broadcastPlaylistSaved(filenameHint);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameHint, null);
        }
    }

    private void broadcastPlaylistSaved(String filenameHint)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filenameHint);

        // Sent through the local manager, so only receivers in this process get it.
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        // Field first, then persisted. commit writes synchronously, so getSavedStatus sees the new
        // value once this returns.
        saveStatus(PLAYLIST_MANAGER_STATUS, status);
    }

    private void saveStatus(final String name, final PlaylistStatus value)
    {
        final SharedPreferences myPrefs = getSharedPreferences(PACKAGE_NAME + "." + SERVICE_NAME, //$NON-NLS-1$
                Context.MODE_PRIVATE);
        if(myPrefs != null)
        {
            final SharedPreferences.Editor myEditor = myPrefs.edit();
            if(myEditor != null)
            {
                myEditor.putString(name, value.name());
                myEditor.commit();
            }
        }
    }

    private void broadcastError(final String filenameHint, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status at send time, so callers set the error status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filenameHint != null)
            intent.putExtra(EXTRA_FILENAME, filenameHint);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private static final String PLAYLIST_MANAGER_STATUS = "STATUS"; //$NON-NLS-1$

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While SAVING the loader is left alone. Otherwise a pending or running loader is marked
        // CANCELLED by setting its state directly.
        if(status != PlaylistStatus.SAVING)
        {
            if(loader != null)
            {
                if(loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if(expander != null)
        {
            // The expander is cancelled whatever the status is.
            if(expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first, so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Requests that carry no max-age extra accept files up to one day old;
                // createLoadIntent always passes 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

                // An empty or missing filename gets ERROR_LOADING and an error broadcast, and load
                // is never attempted.
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // -load the playlist into memory, then report it unless cancelled
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Any of three signals counts as a cancel: the service flag, a cancelled loader,
                // or a cancelled expander left over from an earlier request.
                if(!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled()))
                {
                    if(newPlaylist != null)
                    {
                        if(newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // A load replaces the shared current playlist only here, just before
                            // the broadcast carries its id.
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell them apart by
                        // the EXTRA_STATUS value.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                // Reached only when a cancel signal was seen; it overwrites whatever status
                // loadPlaylist set.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist kept by an earlier load or by
                // setCurrentPlaylist; with none it ends in ERROR_EXPANDING.
                Playlist newPlaylist = getCurrentPlaylist();
                if(newPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured now so the cancel and error broadcasts below carry the id of the
                // playlist that went in.
                final String playlistId = newPlaylist.id;

                // Each of the four IDs must name a string-array resource; a missing extra yields
                // 0, which is passed to getStringArray unchanged.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int ttResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a null filename with the flag true gives shouldSave true, and
                // savePlaylist then rejects the null name with ERROR_SAVING. An empty filename
                // always gives false.
                final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SHOULD_SAVE, false);

                // Checked before any resources are read, so a cancel that was already flagged
                // costs no work.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, newPlaylist.id);
                    return;
                }

                if(newPlaylist != null)
                {
                    final Resources resources = getResources();
                    if(resources != null)
                    {
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        // Stored in the field so onStartCommand or onDestroy can cancel it while
                        // addTracks runs. The id and title come from the current playlist.
                        expander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.title);
                        if(expander != null)
                        {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descResId);
                            trackTypes = resources.getStringArray(ttResId);

                            // preserve these values across the expansion
                            expander.description = newPlaylist.description;
                            expander.artwork = newPlaylist.artwork;
                            expander.category = newPlaylist.category;
                            expander.createdDate = newPlaylist.createdDate;


                            // build returns a new playlist; the shared current playlist stays as
                            // it was until the expansion is reported below.
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                        else
                            newPlaylist = null;
                    }
                    else
                        newPlaylist = null;
                }
                else
                    newPlaylist = null;

                // -after expanding, check for user cancelled
                if(expander != null && expander.isCancelled())
                {
                    // A cancel during addTracks is detected here, after the work is done, and the
                    // result is thrown away.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // -all done expanding
                if(newPlaylist != null)
                {
                    // AudioService hears of the playlist before the broadcast. If shouldSave is
                    // set, savePlaylist then moves the persisted status on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if(newPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if(shouldSave)
                    {
                        // save the expanded playlist
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else
                {
                    // Reached when getResources returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

            }
            else if(ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current at the time; when there is none, savePlaylist
                // records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist newPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(newPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }


    // -from Service
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();

            // onStartCommand runs on the main thread, while queued intents wait for the worker
            // thread. Handling cancel here reaches the work in progress at once instead of after
            // it.
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(loader != null)
                {
                    // Unlike onDestroy, this marks the loader cancelled even while the status is
                    // SAVING.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(expander != null)
                {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which repeats the loader and expander cancellation
                // checks.
                stopSelf();
            }
        }
        // The cancel intent is still queued by IntentService, but the ACTION_CANCEL branch of
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
