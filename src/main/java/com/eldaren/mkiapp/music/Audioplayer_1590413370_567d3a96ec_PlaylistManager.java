/*
 * Runs playlist work on a background worker: loading a playlist from a file, expanding the current
 * playlist with tracks listed in string-array resources, and saving it back to a file. Each intent
 * action updates a status that is kept both in a field and in private shared preferences, so other
 * components can poll it through the static helpers, and each outcome is announced with a local
 * broadcast. The static current playlist is the shared state: a successful load or expand replaces
 * it, and expand and save read it. A CANCEL intent is acted on as soon as it arrives, by flagging
 * the loader and expander that a queued job may be using.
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

public class Audioplayer_1590413370_567d3a96ec_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives any one service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist; only a successful LOAD or EXPAND replaces it here.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a CANCEL in onStartCommand and never cleared, so any later LOAD or EXPAND handled
   * by the same instance reports a cancelled status.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because onStartCommand and onDestroy read and cancel this on the main thread while
   * onHandleIntent assigns it on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status; setStatus also writes it to preferences, and the broadcasts
   * read their STATUS extra from here.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1590413370_567d3a96ec_PlaylistManager()
  {
    super("Audioplayer_1590413370_567d3a96ec_PlaylistManager");
  }
  
  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
   * without this extra gets the one-day default.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.eldaren.mkiapp.music.Audioplayer_1590413370_567d3a96ec.PlaylistManager.action.LOAD", null, context, Audioplayer_1590413370_567d3a96ec_PlaylistManager.class);
    intent.putExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the loader is cancelled, and the status is then left as it was. Returns null
   * with STALE, NOT_FOUND or ERROR_LOADING in the failure cases.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Kept in a field rather than a local so a CANCEL or onDestroy can mark it cancelled while
    // load runs.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before load starts, so the age is measured from when loading began, not from when
        // it finished.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // For example, with now at 10000, a timestamp of 4000 and a maximum age of 5000, the age
          // is 6000, which exceeds the limit, so the result is STALE.
          long age = now - this.loader.timestamp;
          // A positive maximum age rejects playlists that are older or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio service is told before onHandleIntent broadcasts PLAYLIST_LOADED and before
          // it sets the static current playlist.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // If the loader was cancelled, neither branch runs, so the status stays LOADING until
        // onHandleIntent replaces it with CANCELLED_LOADING.
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  public static String getPrefixForKeys()
  {
    return "com.eldaren.mkiapp.music.Audioplayer_1590413370_567d3a96ec.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, a null filename or an empty filename skips saving and falls through to
    // ERROR_SAVING, and the error broadcast then carries no filename when it was null.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // The status is set to SAVED before the broadcast, so receivers that poll readStatus
        // already see SAVED.
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Every status change goes through here so that the field and the STATUS preference stay in
   * step.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    writeStatusPref("STATUS", newStatus);
  }
  
  private void writeStatusPref(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.eldaren.mkiapp.music.Audioplayer_1590413370_567d3a96ec.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes to disk synchronously and its boolean result is ignored; callers here run
        // on the worker thread.
        editor.commit();
      }
    }
  }
  
  /**
   * Gives UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException if
   * the stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.eldaren.mkiapp.music.Audioplayer_1590413370_567d3a96ec.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return storedStatus;
  }
  
  /**
   * Sends the current status field, so callers must call setStatus with the failure status before
   * calling this.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.eldaren.mkiapp.music.Audioplayer_1590413370_567d3a96ec.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    // broadcastManager is assigned in onCreate, so this only works once the service has been
    // created.
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.eldaren.mkiapp.music.Audioplayer_1590413370_567d3a96ec.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These helpers read the persisted status, so they work without a service instance. A status
   * such as EXPANDING remains stored after the service stops until a later action overwrites it.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = readStatus(wrapper);
    return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = readStatus(wrapper);
    return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader used for saving is left alone while the status is SAVING; only pending or running
    // load work is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.eldaren.mkiapp.music.Audioplayer_1590413370_567d3a96ec.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.FILENAME");
        // 86,400,000 ms is 24 hours, used only when the intent carries no maximum age.
        long maxAgeMillis = intent.getLongExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // A CANCEL counts whether it arrived before loading, during it, or through an expander
          // cancelled earlier in this instance.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (loadedPlaylist == null)
          {
            // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.eldaren.mkiapp.music.Audioplayer_1590413370_567d3a96ec.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          }
          else
          {
            if (loadedPlaylist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.eldaren.mkiapp.music.Audioplayer_1590413370_567d3a96ec.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced before the broadcast, so receivers that call
              // getCurrentPlaylist get the new one.
              currentPlaylist = loadedPlaylist;
              loadedIntent.putExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
              loadedIntent.putExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
          }
        }
        return;
      }
      if ("com.eldaren.mkiapp.music.Audioplayer_1590413370_567d3a96ec.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Taken from the static field once, so the whole expansion works from one playlist even if
        // the static field is replaced meanwhile.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          int filesResId = intent.getIntExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null filename passes this check, so saving can still be requested; savePlaylist then
          // rejects the null and reports ERROR_SAVING.
          if (!"".equals(filename))
          {
            saveAfterExpanding = intent.getBooleanExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          Playlist expandedPlaylist;
          // A CANCEL that arrived before expansion started stops here, before any resources are
          // read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                // The expander starts from the source playlist's title, type, description and
                // tracks, and the four resource arrays supply the added tracks.
                playlistExpander.title = sourcePlaylist.title;
                playlistExpander.type = sourcePlaylist.type;
                playlistExpander.description = sourcePlaylist.description;
                playlistExpander.tracks = sourcePlaylist.tracks;
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancel during expansion discards any built playlist, leaving the static current
          // playlist unchanged.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.eldaren.mkiapp.music.Audioplayer_1590413370_567d3a96ec.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast and before the optional save, which writes this
              // expanded playlist rather than the old one.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // Reached only when there is no current playlist, so the error broadcast carries neither
        // filename nor playlist id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.eldaren.mkiapp.music.Audioplayer_1590413370_567d3a96ec.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current when the job runs, which may be one loaded or
        // expanded by a job queued earlier.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.eldaren.mkiapp.music.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL is handled in onStartCommand.
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancellation is handled on arrival instead of waiting in the work queue
    if ((intent != null) && ("com.eldaren.mkiapp.music.Audioplayer_1590413370_567d3a96ec.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // Runs on the main thread as soon as the intent arrives, so a job already running on the
      // worker sees the flags without waiting for the queue.
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Asks the service to stop; onDestroy then cancels any loader or expander still pending or
      // running.
      stopSelf();
    }
    // The CANCEL intent is still passed to the superclass, which queues it, and onHandleIntent
    // matches no action for it, so it does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }
}
