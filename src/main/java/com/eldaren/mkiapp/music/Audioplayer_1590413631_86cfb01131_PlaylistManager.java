/*
 * Does module 1590413631_86cfb01131's playlist work in the order onHandleIntent sets. LOAD calls
 * loadPlaylist and then announces the playlist, a rejection or a cancel. EXPAND builds a bigger
 * playlist from four string-array resources on top of the current one and can hand it to
 * savePlaylist. SAVE writes the current playlist. The static currentPlaylist is the hand-off
 * point: loads and expands set it just before broadcasting, and the player screen reads and writes
 * it through the static accessors. Cancelling goes through onStartCommand, which flags the loader,
 * the expander and the cancelled field that the worker thread checks.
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
 * IntentService that loads, expands and saves the current playlist one request at a time on its
 * worker thread. Each step's status is kept in shared preferences and results go out as local
 * broadcasts.
 */
public class Audioplayer_1590413631_86cfb01131_PlaylistManager extends IntentService
{
  /**
   * The name passed to super names the worker thread.
   */
  public Audioplayer_1590413631_86cfb01131_PlaylistManager()
  {
    super("Audioplayer_1590413631_86cfb01131_PlaylistManager");
  }

  /**
   * Preferences file for this module's status, stored under the key "STATUS".
   */
  private static final String PREFS_NAME = "com.example.mkiapp.music.Audioplayer_1590413631_86cfb01131.PlaylistManager";
  /**
   * Every action and broadcast string below begins with this prefix, so getActionPrefix can return
   * it to match both kinds.
   */
  private static final String PREFIX = "com.example.mkiapp.music.Audioplayer_1590413631_86cfb01131.PlaylistManager.";
  /**
   * These are volatile because onStartCommand and onDestroy cancel them from the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Created afresh by each expand that passes the cancel check.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Command actions: onHandleIntent dispatches on them, and onStartCommand watches for CANCEL.
   */
  private static final String ACTION_LOAD = "com.example.mkiapp.music.Audioplayer_1590413631_86cfb01131.PlaylistManager.action.LOAD";
  /**
   * Assigned in onCreate, which runs before any intent is handled.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * This mirrors the value persisted by setStatus, which the static helpers read back from
   * preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a cancel request and never cleared, so every later load or expand on this instance
   * reports cancellation.
   */
  private volatile boolean cancelled;
  private static final String ACTION_EXPAND = "com.example.mkiapp.music.Audioplayer_1590413631_86cfb01131.PlaylistManager.action.EXPAND";
  /**
   * Static, so the playlist outlives the service instance. Expand and save work on whatever a load
   * or an earlier expand left here, and it is null until then.
   */
  private static Playlist currentPlaylist;
  /**
   * Extra keys have no module id and are the same strings the other module's manager uses.
   */
  private static final String EXTRA_FILES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILENAME = "com.example.mkiapp.music.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.example.mkiapp.music.PlaylistManager.extra.STATUS";
  /**
   * Broadcast actions, each starting with PREFIX.
   */
  private static final String BROADCAST_PLAYLIST_SAVED = "com.example.mkiapp.music.Audioplayer_1590413631_86cfb01131.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.mkiapp.music.Audioplayer_1590413631_86cfb01131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.example.mkiapp.music.Audioplayer_1590413631_86cfb01131.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.mkiapp.music.Audioplayer_1590413631_86cfb01131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR = "com.example.mkiapp.music.Audioplayer_1590413631_86cfb01131.PlaylistManager.broadcast.ERROR";

  /**
   * A max age of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
   * would use 86400000 ms (24 hours).
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    // Explicit intent aimed at this service class.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590413631_86cfb01131_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the playlist was rejected (STALE, NOT_FOUND, ERROR_LOADING), or when the
   * loader was cancelled or failed, which leaves the status unchanged.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    // Stored in the field first, so a CANCEL in onStartCommand can mark this loader while it
    // reads.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // The time is taken before reading, so the reading time does not add to the age. Example:
        // saved 1000 ms ago with a max age of 500 gives age 1000 > 500, so STALE.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        // Both checks must pass before the age is looked at.
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          long age = now - loader.timestamp;
          // a positive max age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            // Returns the still-null playlist, so a stale file yields no playlist and no FRESH
            // status.
            return playlist;
          }
          // Reached only when the age check passes or is turned off.
          playlist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio service hears of the playlist before it becomes current and before the
          // loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException notFoundException)
      {
        // Caught before IOException, of which it is a subclass, so a missing file gives NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Lets other components query the status without a service instance. Returns UNKNOWN when
   * nothing is stored; a stored name that is not a PlaylistStatus makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // Reads the same file that persistStatus writes, so any context in the app sees the service's
    // latest status.
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  public static String getActionPrefix()
  {
    // The prefix ends with a dot, so a receiver can test an action with startsWith for either
    // commands or broadcasts.
    return PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    // Also called by onHandleIntent just before the loaded and expanded broadcasts.
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty file name, or a write IOException all end in ERROR_SAVING and
   * an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // The checks nest so that every failure, an IOException included, falls through to the shared
    // ERROR_SAVING tail.
    if (playlist != null)
    {
      if ((fileName != null) && (!"".equals(fileName)))
      {
        setStatus(PlaylistStatus.SAVING);
        // This replaces any loader left from a load. onDestroy does not cancel it while the status
        // is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
          return;
        try
        {
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          sendSavedBroadcast(fileName);
          // The early return keeps a successful save out of the error tail below.
          return;
        }
        catch (IOException ioException)
        {
          // No return here, so control reaches ERROR_SAVING and the error broadcast.
          ioException.printStackTrace();
        }
      }
    }
    // Example: SAVE with no current playlist comes straight here, storing ERROR_SAVING and
    // broadcasting it with the filename extra if one was given.
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(fileName, null);
  }

  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String ACTION_SAVE = "com.example.mkiapp.music.Audioplayer_1590413631_86cfb01131.PlaylistManager.action.SAVE";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String ACTION_CANCEL = "com.example.mkiapp.music.Audioplayer_1590413631_86cfb01131.PlaylistManager.action.CANCEL";

  /**
   * Every status change updates both the volatile field and shared preferences.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    // The field is written before preferences, so a broadcast built right after reads the new
    // value.
    status = playlistStatus;
    persistStatus("STATUS", playlistStatus);
  }

  private void sendSavedBroadcast(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
    // match.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * commit writes before returning, so readStatus sees the new value by the time the following
   * broadcast goes out.
   */
  private void persistStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        // The enum name is stored, which readStatus parses with valueOf.
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra is the current status, so set it before calling. A null file name or id is
   * left out.
   */
  private void sendErrorBroadcast(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * True only for EXPANDING, which isLoading and isSaving also count.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts here as loading, and in isSaving as saving, because an expand can end in a
   * save.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Local broadcasts reach only receivers registered in this app's process.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // a running save is left to finish; other loader work is cancelled
    if (status != PlaylistStatus.SAVING)
      if ((loader != null) && ((loader.isPending()) || (loader.isRunning())))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    // The expander is cancelled whatever the status is.
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent does nothing.
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored before the name is checked, so isLoading turns true even for a request
        // that fails at once.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // This default applies only when the extra is absent; 86400000 ms is 24 hours.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = null;
          // loadPlaylist replaces the loader field, so the checks below see this load's loader.
          playlist = loadPlaylist(fileName, maxAgeMillis);
          // A cancel can arrive while loadPlaylist runs. Any of these signals turns the outcome
          // into CANCELLED_LOADING, even if a playlist was read.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist becomes current before the broadcast, so receivers calling
                // getCurrentPlaylist get the new one.
                setCurrentPlaylist(playlist);
                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                // The id names the playlist that was just made current.
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(loadedIntent);
              }
            } else
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is STALE, NOT_FOUND or ERROR_LOADING.
              notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
              notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
              broadcaster.sendBroadcast(notLoadedIntent);
            }
          } else
          {
            // This also overwrites FRESH when the load finished before the cancel was seen.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(fileName, null);
          }
        } else
        {
          // Example: a missing or empty file name gives ERROR_LOADING; with an empty name the
          // error broadcast still carries "" as its filename.
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(fileName, null);
        }
      } else
      {
        if (ACTION_EXPAND.equals(action))
        {
          // EXPANDING makes isLoading, isSaving and isExpanding all true until the job ends.
          setStatus(PlaylistStatus.EXPANDING);
          // Expanding needs a playlist left by an earlier load; without one it ends in
          // ERROR_EXPANDING with no ids.
          Playlist playlist = getCurrentPlaylist();
          if (playlist != null)
          {
            // Kept for the broadcasts that follow the build.
            String playlistId = playlist.id;
            // All four resource ids must be supplied; a missing one reads as 0, which names no
            // resource.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name still reads the flag, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = false;
            // An empty file name turns off saving after the expand.
            if (!"".equals(fileName))
              saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // A cancel seen here ends the job before any resource is read.
            if (!cancelled)
            {
              Resources resources = getResources();
              // The assignment inside the test stores the new expander in the field, where
              // onStartCommand and onDestroy can cancel it.
              if ((resources != null) && ((expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null))
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The expanded playlist keeps the original's id, title, artist, genre, album and
                // cover art.
                expander.artist = playlist.artist;
                expander.genre = playlist.genre;
                expander.album = playlist.album;
                expander.artwork = playlist.artwork;
                // The four arrays come from the resource ids in the intent, and build produces the
                // playlist announced below.
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            } else
            {
              // The return skips the result checks that follow.
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              sendErrorBroadcast(null, playlist.id);
              return;
            }
            // Checked after building, so a cancel during addTracks or build wins over the result.
            if ((expander != null) && (expander.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              sendErrorBroadcast(null, playlistId);
            } else
            {
              if (expandedPlaylist != null)
              {
                // EXPANDED is stored and the audio service is told before the playlist becomes
                // current and is broadcast.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null)
                {
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The expanded playlist replaces the loaded one as current.
                  setCurrentPlaylist(expandedPlaylist);
                  expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                  broadcaster.sendBroadcast(expandedIntent);
                }
                // The save follows the expanded broadcast, so listeners see EXPANDED before
                // SAVING.
                if (saveAfterExpanding)
                  savePlaylist(expandedPlaylist, fileName);
              } else
              {
                // Reached when nothing was built, for example when getResources returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
              }
            }
          } else
          {
            // No playlist means no id, so the broadcast carries only the status.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, null);
          }
        } else
        {
          if (ACTION_SAVE.equals(action))
          {
            // SAVING is stored before the checks in savePlaylist, which then stores SAVED or
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            return;
          }
          // cancel requests are handled in onStartCommand
        }
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread while onHandleIntent may be busy, so a cancel acts at once
    // instead of waiting in the queue. The intent still goes to super.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      // Read by the worker thread after a load finishes and before an expand builds.
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      // stopSelf leads to onDestroy, which cancels any loader or expander still pending or
      // running.
      stopSelf();
    }
    // CANCEL is still queued through super; onHandleIntent matches no branch for it and does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
