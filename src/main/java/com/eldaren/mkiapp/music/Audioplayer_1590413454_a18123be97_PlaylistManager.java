/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a new playlist from the shared one plus string-array resources, and SAVE writes the shared
 * playlist to a file. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * and reports its outcome through LocalBroadcastManager. The result of a load or expansion is kept
 * in a static field that other classes reach through getSharedPlaylist and setSharedPlaylist, and
 * that later EXPAND and SAVE intents work on. A CANCEL intent is caught in onStartCommand on the
 * main thread, which sets a volatile flag, cancels the active loader or expander and stops the
 * service. Static helpers read the stored status, so callers can check progress without a
 * reference to the service.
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

public class Audioplayer_1590413454_a18123be97_PlaylistManager
  extends IntentService
{
  /**
   * Last playlist produced by a load or expansion, or set through setSharedPlaylist; EXPAND and
   * SAVE read it, and it outlives the service instance.
   */
  private static Playlist sharedPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy touch it on the main thread while onHandleIntent
   * reassigns it on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared in this class, so it stays true for every later
   * intent this instance handles.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
   * read it to fill the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1590413454_a18123be97_PlaylistManager()
  {
    super("Audioplayer_1590413454_a18123be97_PlaylistManager");
  }
  
  /**
   * Sets MAX_AGE_MILLISECS to 0, which turns off the age check in loadPlaylist, whereas an intent
   * without that extra defaults to 86400000 ms, which is 24 hours.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.example.mkiapp.music.Audioplayer_1590413454_a18123be97.PlaylistManager.action.LOAD", null, context, 
    
      Audioplayer_1590413454_a18123be97_PlaylistManager.class);
    intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
    
    intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    

    return intent;
  }
  
  /**
   * Returns null when the file is stale, failed, cancelled or throws; it sets the matching status
   * in each case except cancellation, which is left for onHandleIntent to mark as
   * CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    this.playlistFile = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    
    if (this.playlistFile != null) {
      PlaylistStatus errorStatus;
      try {
        // Taken before load, so the age is measured from when loading started, not from when it
        // ended.
        long currentTimeMillis = System.currentTimeMillis();
        
        this.playlistFile.load(this, filename);
        if (!this.playlistFile.isCancelled()) {
          if (!this.playlistFile.hasFailed()) {
            // Example: with maxAgeMillisecs 86400000 and a file timestamp 90000000 ms before now,
            // the age exceeds the limit, so STALE is set and null returned.
            long ageInMillisecs = currentTimeMillis - this.playlistFile.timestamp;
            
            // A positive maximum age rejects files that are too old or dated in the future
            if ((maxAgeMillisecs > 0L) && ((ageInMillisecs < 0L) || (ageInMillisecs > maxAgeMillisecs))) {
              setStatus(PlaylistStatus.STALE);
              return playlist;
            }
            playlist = this.playlistFile.createPlaylist(this);
            
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist in sharedPlaylist and
            // sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        return playlist;
      } catch (FileNotFoundException e) {
        errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // The file name must match the one used in saveStatus.
    SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.example.mkiapp.music.Audioplayer_1590413454_a18123be97.PlaylistManager", Context.MODE_PRIVATE);
    
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      // valueOf throws IllegalArgumentException if the stored text is not the name of a
      // PlaylistStatus constant.
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Every action string in this class is this prefix followed by "action." and a verb; every
   * broadcast string is this prefix followed by "broadcast." and an event.
   */
  public static String getActionPrefix()
  {
    return "com.example.mkiapp.music.Audioplayer_1590413454_a18123be97.PlaylistManager.";
  }
  
  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }
  
  /**
   * A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
   * with an error broadcast; an IOException ends the same way, because only success returns early.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      
      // Stored in the field so that CANCEL and onDestroy see the current saver.
      this.playlistFile = new Playlist.PlaylistLoader(playlist);
      if (this.playlistFile == null) {
        return;
      }
      try
      {
        this.playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Persisting every change lets the static helpers report progress from other components, even
   * after the service has stopped.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.mkiapp.music.Audioplayer_1590413454_a18123be97.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String prefName, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.example.mkiapp.music.Audioplayer_1590413454_a18123be97.PlaylistManager", Context.MODE_PRIVATE);
    

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(prefName, status.name());
        // commit writes synchronously, so the new status is on disk before the worker thread goes
        // on; its boolean result is ignored.
        editor.commit();
      }
    }
  }
  
  /**
   * Carries the current status so receivers can tell which failure happened; FILENAME and
   * PLAYLIST_ID are added only when not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.mkiapp.music.Audioplayer_1590413454_a18123be97.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.STATUS", this.status.name());
    
    if (filename != null) {
      intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }
  
  /**
   * These helpers read the persisted value, so they reflect the last status written, not whether
   * the service is still running.
   */
  static boolean isExpanding(ContextWrapper ctxWrapper)
  {
    return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
  }
  

  static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
  {
    PlaylistStatus status = readStatus(ctxWrapper);
    
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  

  static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
  {
    PlaylistStatus status = readStatus(ctxWrapper);
    
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    // Must be set before any broadcast; the service receives intents only after onCreate.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running save is left to finish; loading is cancelled
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.playlistFile != null) && ((this.playlistFile.isPending()) || (this.playlistFile.isRunning()))) {
        this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * IntentService calls this on one worker thread, one intent at a time in the order they arrive.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      
      if ("com.example.mkiapp.music.Audioplayer_1590413454_a18123be97.PlaylistManager.action.LOAD".equals(action)) {
        // Written before the filename is checked, so an empty filename briefly persists LOADING
        // before ERROR_LOADING replaces it.
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME");
        long maxAgeMillisecs = intent.getLongExtra("com.example.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        
        if ((filename != null) && (!"".equals(filename))) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Checked after the load, so a cancel that arrives during loading reports
          // CANCELLED_LOADING even when a playlist came back; a cancelled expander left over from
          // an earlier EXPAND also counts.
          if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.example.mkiapp.music.Audioplayer_1590413454_a18123be97.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so receivers that call getSharedPlaylist see the new
            // playlist.
            sharedPlaylist = playlist;
            loadedIntent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          } else {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.example.mkiapp.music.Audioplayer_1590413454_a18123be97.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // At this point the status is STALE, NOT_FOUND or ERROR_LOADING as set by
            // loadPlaylist, or LOADING if the loader was cancelled.
            notLoadedIntent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.example.mkiapp.music.Audioplayer_1590413454_a18123be97.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Works on a snapshot; a setSharedPlaylist call during expansion does not change the
        // source.
        Playlist current = sharedPlaylist;
        if (current != null) {
          String playlistId = current.id;
          int filesResId = intent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.FILES_RES_ID", 0);
          

          int titlesResId = intent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID", 0);
          

          int descriptionsResId = intent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          

          int trackTypesResId = intent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          


          String filename = intent.getStringExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding;
          
          // A null filename with the flag set passes this test, and savePlaylist then rejects it
          // and reports ERROR_SAVING.
          if (("".equals(filename)) || (!intent.getBooleanExtra("com.example.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = false;
          } else
            saveAfterExpanding = true;
          Playlist playlist;
          // Checked before any resources are read, so a cancel that is already recorded skips the
          // expansion work.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          } else if (current != null) {
            Resources res = getResources();
            if (res != null) {
              if ((this.expander = new Playlist.PlaylistExpander(current.id, current.title)) != null) {
                String[] tracks = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                
                Playlist.PlaylistExpander playlistExpander = this.expander;
                // Copies the playback state so the expanded playlist resumes at the same track,
                // position, shuffle and repeat mode.
                playlistExpander.shuffled = current.shuffled;
                playlistExpander.currentIndex = current.currentIndex;
                playlistExpander.repeatMode = current.repeatMode;
                playlistExpander.currentPosition = current.currentPosition;
                playlist = playlistExpander.addTracks(tracks, titles, descriptions, trackTypes).build();
              } else {
                playlist = null;
              }
            } else {
              playlist = null;
            }
          } else {
            playlist = null;
          }
          // A cancel during the build wins even if a playlist was produced, so that playlist is
          // discarded.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Order matters: AudioService is notified, sharedPlaylist is replaced,
            // PLAYLIST_EXPANDED is sent, and only then is the playlist saved, so PLAYLIST_SAVED
            // follows PLAYLIST_EXPANDED.
            AudioService.onPlaylistExpanded(playlist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.example.mkiapp.music.Audioplayer_1590413454_a18123be97.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            expandedIntent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.example.mkiapp.music.Audioplayer_1590413454_a18123be97.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        
        String filename = intent.getStringExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME");
        
        // Saves whatever sharedPlaylist holds at that moment; if it is null, the result is
        // ERROR_SAVING.
        savePlaylist(sharedPlaylist, filename);
      }
      else if ("com.example.mkiapp.music.Audioplayer_1590413454_a18123be97.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // while an earlier intent is still being processed rather than waiting behind it.
    if ((intent != null) && ("com.example.mkiapp.music.Audioplayer_1590413454_a18123be97.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.playlistFile != null) {
        this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    
    // The CANCEL intent is still passed on and queued, and it later reaches the empty CANCEL
    // branch in onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
