/*
 * Keeps one current cache map of audio entries, keyed by URI, and runs the downloads, loads and
 * saves for it through other services that report back by local broadcast. Maps sit in a static
 * registry keyed by cache file name, and currentKey names the one in use; selectCache saves the
 * old map, and switchCurrent installs the new one and this service's listeners on it. Download
 * requests raise a foreground count, and the four inner receivers update item states, rebroadcast
 * AudioCache events and lower that count. At zero the map is saved if it changed since the last
 * save, and foreground stops. In-flight work is tracked by savingFileName and loadingFileName, and
 * a non-empty queuedFileName is loaded once a save settles.
 */
package com.eldaren.mkiapp.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients bind through onBind, which wraps this instance, or send action intents handled in
 * onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
  private static final String PREFS_NAME = "AudioCacheService";
  private static final String NOT_FOUND_PREFIX = "notfound_";
  private static final String NOTIFICATION_CHANNEL = "audio_cache";
  /**
   * Static, so every instance of the service sees the same maps. It is created lazily by
   * registerMap as a ConcurrentHashMap and is null until the first registration, and findMap
   * returns null until then.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Key whose load is in flight. loadCache drops a repeat request for the same key, and the loader
   * receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that key. onCreate and
   * onDestroy reset it to empty.
   */
  private String loadingFileName;
  /**
   * Key waiting to be loaded after the running save. The saver receiver loads it on SAVED,
   * CANCELLED or ERROR, and loadCache clears it when that key is loaded directly.
   */
  private String queuedFileName = "";
  /**
   * Key whose save is in flight. saveCache ignores another save of the same key until the saver
   * receiver sees SAVED, CANCELLED or ERROR for it.
   */
  private String savingFileName;

  /**
   * Empty until a map is selected. Download and cancel intents carry it as AUDIO_CACHE_FILENAME,
   * so FileDownloaderReceiver can tell whether a result belongs to the map that is current now.
   */
  private String currentKey = "";

  /**
   * Current map. switchCurrent and the merge branch of the loader receiver replace it, and
   * onDestroy sets it to null, so the public accessors check for null.
   */
  private AudioCacheMap cacheMap;

  /**
   * Set in onCreate. The broadcast helpers and stateListener use it, so they may run only after
   * onCreate.
   */
  LocalBroadcastManager localBroadcastManager;
  private NotificationManager notificationManager;
  /**
   * Built once and reused. Each download and progress event sets new content text or progress on
   * this same builder before building.
   */
  private NotificationCompat.Builder notificationBuilder;

  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;

  /**
   * Turns the outcome of a map deletion into a DELETED broadcast or an ERROR broadcast that
   * carries the file path.
   */
  private AudioCacheMap.DeleteListener deleteListener;
  /**
   * Optional outside listener, called after the STATUS_CHANGE broadcast when it is non-null.
   */
  private StatusListener statusListener;
  /**
   * Installed on every map made current. It stamps lastChangeTime, so the map counts as unsaved,
   * and rebroadcasts the new state.
   */
  private StatusListener stateListener;

  /**
   * URIs with a started or reported download. Created lazily and set back to null when its last
   * entry is removed; isPending treats null as empty.
   */
  private Set<String> pendingUrls;

  /**
   * isChangedSinceSave compares this with lastSaveTime. For example, a change at 1000 ms after a
   * save at 900 ms counts as unsaved, and a SAVED receipt stamped at 1200 ms makes it saved until
   * the next change.
   */
  private long lastChangeTime;
  private long lastSaveTime;

  /**
   * Number of outstanding foreground requests. Each download that is started raises it. Each
   * finished, cancelled or failed pending download lowers it. Foreground is
   * stopped only at zero, and the count is clamped so surplus completions never leave it negative.
   */
  private int foregroundCount;

  /**
   * Passed as the first constructor argument of every AudioCacheMap this class creates.
   */
  static int defaultCacheSize() {
    return 1024;
  }

  /**
   * The count is raised before startForeground. Repeated calls reuse the same notification id, so
   * the notification is replaced, not stacked.
   */
  private void showForeground(Notification notification) {
    foregroundCount++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * The default map is made here, before onCreate, and is registered under no key; selectCache
   * later carries its entries into the first key selected.
   */
  public AudioCacheService() {
    currentKey = "";
    deleteListener = new AudioCacheMap.DeleteListener() {
      public final void onDeleted(final String uri, final String filePath, boolean deleted) {
        // When deleted is false, the path that could not be removed goes into the error message.
        if(deleted) {
          broadcastDeleted(uri, filePath);
        }
        else {
          broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
        }
      }
    };
    cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    stateListener = new StatusListener() {
      public final void onStatusChanged(String uri, CacheItem.CacheState state) {
        // Stamping this marks the map as unsaved for saveCurrentIfChanged and ONLY_IF_CHANGED
        // saves.
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.example.app.music.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.music.extra.STATUS", state.name());
        intent.putExtra("com.example.app.music.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
        if(statusListener != null) {
          statusListener.onStatusChanged(uri, state);
        }
      }
    };
  }

  /**
   * Null or empty keys are ignored, and a null map removes the entry, because ConcurrentHashMap
   * rejects null values.
   */
  public static void registerMap(String key, AudioCacheMap map) {
    if(key == null || key.length() <= 0) return;
    if(cacheMaps == null) {
      cacheMaps = new ConcurrentHashMap<>();
    }
    if(cacheMaps == null) return;
    if(map != null) {
      cacheMaps.put(key, map);
    }
    else {
      cacheMaps.remove(key);
    }
  }

  public static AudioCacheMap findMap(String key) {
    if(key == null || key.length() <= 0) return null;
    if(cacheMaps == null) return null;
    return cacheMaps.get(key);
  }

  /**
   * Sets the flag notfound_ plus the key in private preferences, which preloadCache reads to skip
   * that key. apply writes asynchronously and returns at once.
   */
  private static void markNotFound(Context context, String key) {
    if(key == null || key.length() <= 0) return;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if(prefs == null) return;
    SharedPreferences.Editor editor = prefs.edit();
    if(editor == null) return;
    editor.putBoolean(NOT_FOUND_PREFIX + key, true);
    editor.apply();
  }

  /**
   * The map is registered under the key before the saver starts, because the intent carries only
   * the key. ContextCompat starts a foreground service on API 26 and above, and a plain service
   * below that.
   */
  private void saveCache(String key, AudioCacheMap cacheMap) {
    if(key == null || key.length() <= 0) return;
    if(cacheMap == null) return;
    // Stops a second save of a key that is already being saved.
    if(key.equals(savingFileName)) return;
    Intent intent = new Intent(this, AudioCacheSaver.class);
    registerMap(key, cacheMap);
    intent.putExtra("com.example.app.music.extra.FILENAME", key);
    savingFileName = key;
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Makes the map registered under key the current one. If none is registered, the current map
   * (when possiblyCached, so that it is carried over) or a fresh empty one becomes current at once,
   * is registered under key, and the file is loaded in the background;
   * the loader's LOADED broadcast later calls back here with possiblyCached set. If a map is
   * registered, it takes over this service's listeners before replacing the current map.
   */
  private void switchCurrent(String key, boolean possiblyCached) {
    AudioCacheMap map = findMap(key);
    if(map == null) {
      // With possiblyCached false, for example when selectCache leaves a named key, the old map
      // stays registered under its own key and a fresh empty map takes its place.
      if(!possiblyCached || cacheMap == null) {
        cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
      }
      cacheMap.stateListener = stateListener;
      registerMap(key, cacheMap);
      loadCache(key);
    }
    else {
      map.deleteListener = deleteListener;
      map.stateListener = stateListener;
      // The current map's entries are merged into the registered map, which then becomes current.
      if(possiblyCached && cacheMap != null && map != cacheMap) {
        map.mergeFrom(cacheMap);
      }
      cacheMap = map;
    }
    currentKey = key;
  }

  /**
   * Called when foreground ends and in onDestroy, so unsaved changes are written without saving
   * when nothing changed.
   */
  private void saveCurrentIfChanged() {
    if(isChangedSinceSave()) {
      saveCache(currentKey, cacheMap);
    }
  }

  /**
   * Sent by download when the file is cached and exists on disk, in place of DOWNLOADED.
   */
  private void notifyAlreadyInCache(String uri, String filePath) {
    Intent intent = new Intent();
    intent.setAction("com.example.app.music.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.app.music.extra.FROM_URI", uri);
    intent.putExtra("com.example.app.music.extra.TO_PATH", filePath);
    localBroadcastManager.sendBroadcast(intent);
  }

  private boolean isChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * On API 26 and above the channel must already exist, which onCreate ensures before any download
   * can build a notification.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if(notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void saveCacheFile(String key) {
    saveCache(key, cacheMap);
  }

  /**
   * ArraySet keeps one entry per URI, so a download started here and later reported as DOWNLOADING
   * is still one entry.
   */
  private void addPendingUrl(String uri) {
    if(pendingUrls == null) {
      pendingUrls = new ArraySet<>();
    }
    pendingUrls.add(uri);
  }

  /**
   * The loader runs as a plain service, and its result comes back to AudioCacheLoaderReceiver as a
   * broadcast carrying the same key.
   */
  final void loadCache(String key) {
    if(key == null || key.length() <= 0) return;
    if(key.equals(loadingFileName)) return;
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.example.app.music.extra.FILENAME", key);
    loadingFileName = key;
    startService(intent);
    // A direct load of the queued key means it no longer needs to wait for the save.
    if(key.equals(queuedFileName)) {
      queuedFileName = "";
    }
  }

  /**
   * These setters delegate to the current map and do nothing once onDestroy has set it to null.
   */
  public final void setItemSize(String uri, int size) {
    if(cacheMap != null) {
      cacheMap.setItemSize(uri, size);
    }
  }

  public final void setItemSizeAndState(String uri, int size, CacheItem.CacheState state) {
    if(cacheMap != null) {
      cacheMap.setItemSizeAndState(uri, size, state);
    }
  }

  public final void setItemState(String uri, CacheItem.CacheState state) {
    if(cacheMap != null) {
      cacheMap.setItemState(uri, state);
    }
  }

  final void broadcastDownloaded(String uri, String filePath) {
    Intent intent = new Intent();
    intent.setAction("com.example.app.music.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.app.music.extra.FROM_URI", uri);
    intent.putExtra("com.example.app.music.extra.TO_PATH", filePath);
    localBroadcastManager.sendBroadcast(intent);
  }

  public final void setItemFlag(String uri, boolean flag) {
    if(cacheMap != null) {
      cacheMap.setItemFlag(uri, flag);
    }
  }

  /**
   * Returns true when the file is already cached, the URI is already pending, or a download was
   * started. Returns false when nothing was started. Only a started download raises
   * foregroundCount.
   */
  public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // An already pending URI counts as success before any other check, so a second request never
    // starts a second download or raises the count.
    if(isPending(uri)) return true;

    if(cacheMap == null || uri == null || uri.length() <= 0) {
      return false;
    }

    // A cached entry is reused only if its file still exists; otherwise control falls through and
    // the file is downloaded again.
    if(!overwrite && cacheMap.isCached(uri)) {
      String filePath = cacheMap.getFilePath(uri);
      File file = new File(filePath);
      if(file.exists()) {
        cacheMap.setItemState(uri, CacheItem.CacheState.READY);
        notifyAlreadyInCache(uri, filePath);
        return true;
      }
    }

    // NetworkUtils gets its context in onCreate. Without a network nothing changes and the result
    // is false.
    if(NetworkUtils.isAvailable()) {
      // QUEUED is set before the downloader starts, and cancelDownload acts only on QUEUED or
      // DOWNLOADING items.
      cacheMap.setItemState(uri, CacheItem.CacheState.QUEUED);
      File directory = new File(cacheMap.getCacheDirectory());
      // The result of mkdirs is not checked; it returns false when the directory already exists.
      directory.mkdirs();
      String filePath = cacheMap.createFilePath(uri);
      cacheMap.setFilePath(uri, filePath);
      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.example.app.music.extra.FROM_URI", uri);
      intent.putExtra("com.example.app.music.extra.TO_PATH", cacheMap.getFilePath(uri));
      intent.putExtra("com.example.app.music.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.example.app.music.extra.AUTOPLAY", autoplay);
      // Tags the request with the key that is current now. If another map becomes current before
      // the download ends, the receiver passes the result to AudioCacheUpdater instead.
      intent.putExtra("com.example.app.music.extra.AUDIO_CACHE_FILENAME", currentKey);
      intent.putExtra("com.example.app.music.extra.TIMESTAMP", System.currentTimeMillis());
      if(autoplayIntent != null) {
        intent.putExtra("com.example.app.music.extra.AUTOPLAY_INTENT", autoplayIntent);
      }
      intent.putExtra("com.example.app.music.extra.OVERWRITE", overwrite);
      // Only text/html is passed to the downloader as an unacceptable MIME type.
      ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
      unacceptableMimeTypes.add("text/html");
      intent.putStringArrayListExtra("com.example.app.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
      // Foreground starts with empty text before the downloader runs; PROGRESS broadcasts later
      // fill in the file name and progress.
      showForeground(getNotificationBuilder().setContentText("").build());
      startService(intent);
      // Added after the start, so a later request for the same URI returns at the isPending check.
      addPendingUrl(uri);
      return true;
    }
    return false;
  }

  public final String getCacheDirectory() {
    if(cacheMap != null) {
      return cacheMap.getCacheDirectory();
    }
    // Callers get an empty string, not null, after the map is gone.
    return "";
  }

  final void broadcastDeleted(String uri, String filePath) {
    Intent intent = new Intent();
    intent.setAction("com.example.app.music.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.app.music.extra.FROM_URI", uri);
    intent.putExtra("com.example.app.music.extra.TO_PATH", filePath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Used when no message or key is at hand; the FILE extra is empty.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.example.app.music.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.app.music.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * key must be non-null, because length is called on it directly. Keys flagged not found and the
   * current key are skipped. The load runs with MERGE_AND_DELETE, and its LOADED result merges
   * that cache into the current map, deletes its file and flags the key, so later calls skip it.
   */
  public final void preloadCache(String key) {
    if(key.length() <= 0) return;

    boolean notFound = false;
    if(key.length() > 0) {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(prefs != null) {
        notFound = prefs.getBoolean(NOT_FOUND_PREFIX + key, false);
      }
    }
    if(!notFound) {
      if(!key.equals(currentKey)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.app.music.extra.FILENAME", key);
        intent.putExtra("com.example.app.music.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  /**
   * The key goes in the FILE extra, so listeners can match the error to an item or cache file.
   */
  final void broadcastErrorMessage(String key, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.example.app.music.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.app.music.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.example.app.music.extra.FILE", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * key must be non-null. For example, with current key a and key b, map a is registered and
   * saved, then b becomes current with possiblyCached false. With an empty current key, the
   * unnamed default map's entries are carried into b. With a null map, after onDestroy, b is
   * switched in as fresh.
   */
  public final void selectCache(String key) {
    if(key.length() <= 0) return;

    if(cacheMap != null) {
      if(key.equals(currentKey)) return;
      if(currentKey != null && currentKey.length() > 0) {
        registerMap(currentKey, cacheMap);
        saveCacheFile(currentKey);
      }
      else {
        switchCurrent(key, true);
        return;
      }
    }

    switchCurrent(key, false);
  }

  /**
   * Null URIs and an absent set both count as not pending.
   */
  final boolean isPending(String uri) {
    if(pendingUrls == null) return false;
    if(uri == null) return false;
    return pendingUrls.contains(uri);
  }

  /**
   * Never overwrites and never autoplays.
   */
  public final boolean downloadItem(String uri) {
    return download(uri, false, false, null);
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled. State and the foreground count change only
   * when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
   */
  public final void cancelDownload(final String uri) {
    if(cacheMap == null || uri == null || uri.length() <= 0) return;
    CacheItem.CacheState state = cacheMap.getItemState(uri);
    if(state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) return;
    final Intent intent = new Intent("com.example.app.music.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
    intent.putExtra("com.example.app.music.extra.FROM_URI", uri);
    intent.putExtra("com.example.app.music.extra.TIMESTAMP", System.currentTimeMillis());
    intent.putExtra("com.example.app.music.extra.AUDIO_CACHE_FILENAME", currentKey);
    startService(intent);
  }

  /**
   * Needs a current map, a non-empty URI, an available network and a cached item. The result is
   * true once these hold, before the asynchronous deletion finishes and even when the stored path
   * is empty.
   */
  public final boolean deleteItem(final String uri) {
    if(cacheMap == null || uri == null || uri.length() <= 0 || !NetworkUtils.isAvailable() || !cacheMap.isCached(uri)) {
      return false;
    }
    final String filePath = cacheMap.getFilePath(uri);
    if(filePath != null && filePath.length() > 0) {
      File file = new File(filePath);
      if(file.exists()) {
        // FileDeleteTask runs the deletion and reports back through this listener, which clears
        // the flag and resets the item to READY only on success.
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
          @Override
          public final void onResult(boolean deleted) {
            if(deleted) {
              cacheMap.setItemFlag(uri, false);
              cacheMap.setItemState(uri, CacheItem.CacheState.READY);
              broadcastDeleted(uri, filePath);
            }
            else {
              broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
          }
        }).execute(filePath);
      }
      else {
        // A file that is already gone just resets the item, without a DELETED broadcast.
        cacheMap.setItemFlag(uri, false);
        cacheMap.setItemState(uri, CacheItem.CacheState.READY);
      }
    }
    return true;
  }

  /**
   * When the map is gone, these accessors return CacheItem.empty(), false or an empty string,
   * never null.
   */
  public final CacheItem getItem(String uri) {
    if(cacheMap != null) {
      return cacheMap.getItem(uri);
    }
    return CacheItem.empty();
  }

  public final boolean hasItem(String uri) {
    if(cacheMap != null) {
      return cacheMap.hasItem(uri);
    }
    return false;
  }

  public final boolean isCached(String uri) {
    if(cacheMap != null) {
      return cacheMap.isCached(uri);
    }
    return false;
  }

  public final String getFilePath(String uri) {
    if(cacheMap != null) {
      return cacheMap.getFilePath(uri);
    }
    return "";
  }

  public final String getItemName(String uri) {
    if(cacheMap != null) {
      return cacheMap.getItemName(uri);
    }
    return "";
  }

  /**
   * Sent when a load completes, so that clients can query the map again.
   */
  final void broadcastLoaded(String key) {
    Intent intent = new Intent();
    intent.setAction("com.example.app.music.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.app.music.extra.FILENAME", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Shared by load and save cancellations; the FILENAME extra says which cache file was affected.
   */
  final void broadcastCancelled(String key) {
    Intent intent = new Intent();
    intent.setAction("com.example.app.music.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.app.music.extra.FILENAME", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // A new binder wraps this instance on each bind. Returning true from onUnbind asks the system
    // to call onRebind when clients bind again.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Must be set before anything here sends a broadcast, including stateListener.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    NetworkUtils.context = getApplicationContext();
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Channels exist only on API 26 and above. Low importance keeps download notifications silent,
    // and secret visibility hides them on the lock screen.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Replaces a missing map or the EMPTY map with a working one, so the listener can be attached.
    if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }
    cacheMap.stateListener = stateListener;
    // Each receiver is created and registered only while its field is null, so a second onCreate
    // does not register it twice.
    if(downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.example.app.music.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.example.app.music.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.example.app.music.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.example.app.music.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.example.app.music.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }
    if(saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.example.app.music.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.example.app.music.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.example.app.music.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if(saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
        // No save is treated as in flight when the service starts.
        savingFileName = "";
      }
    }
    if(loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.example.app.music.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.example.app.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.example.app.music.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.example.app.music.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if(loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        // No load is treated as in flight when the service starts.
        loadingFileName = "";
      }
    }
    if(updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.example.app.music.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.example.app.music.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.example.app.music.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if(updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // The receivers are unregistered first, so no broadcast can arrive while the map is torn down.
    if(downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if(saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if(loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if(updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Saves before the map reference is dropped; the saver still reaches the map through the
    // registry.
    saveCurrentIfChanged();
    // The map can stay in the static registry after the service is destroyed, so its listeners are
    // detached.
    if(cacheMap != null) {
      cacheMap.stateListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    // intent and its action must be non-null. START_NOT_STICKY means the system does not restart
    // the service with a null intent after killing it.
    String action = intent.getAction();
    if(action.equals("com.example.app.music.AudioCache.action.START")) {
      // Starting the service is all this action does.
    }
    else if(action.equals("com.example.app.music.AudioCache.action.SAVE_CACHE")) {
      String keyExtra = intent.getStringExtra("com.example.app.music.extra.FILENAME");
      // A missing FILENAME falls back to the current key. saveCache ignores a key that is still
      // empty.
      if((keyExtra == null || keyExtra.length() == 0) && currentKey != null && currentKey.length() > 0) {
        keyExtra = currentKey;
      }
      boolean saveIfChanged = intent.getBooleanExtra("com.example.app.music.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED set, the save runs only if lastChangeTime is later than lastSaveTime.
      if(!saveIfChanged || isChangedSinceSave()) {
        saveCacheFile(keyExtra);
      }
    }
    else if(action.equals("com.example.app.music.AudioCache.action.LOAD_CACHE")) {
      String keyExtra = intent.getStringExtra("com.example.app.music.extra.FILENAME");
      if((keyExtra == null || keyExtra.length() == 0) && currentKey != null && currentKey.length() > 0) {
        keyExtra = currentKey;
      }
      loadCache(keyExtra);
    }
    else if(action.equals("com.example.app.music.AudioCache.action.SET_ITEM")) {
      // Not handled here.
    }
    else if(action.equals("com.example.app.music.AudioCache.action.DOWNLOAD")) {
      String from = intent.getStringExtra("com.example.app.music.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.example.app.music.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.example.app.music.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.music.extra.AUTOPLAY_INTENT");
      // The result of download is not used here; its broadcasts report the outcome.
      download(from, overwrite, autoplay, autoplayIntent);
    }
    else if(action.equals("com.example.app.music.AudioCache.action.DELETE")) {
      String from = intent.getStringExtra("com.example.app.music.extra.FROM_URI");
      deleteItem(from);
    }
    return Service.START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Receives AudioCacheUpdater results for downloads recorded into cache files that were not
   * current. Each outcome for a pending URI lowers the foreground count.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.example.app.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String uri = intent.getStringExtra("com.example.app.music.extra.KEY");
        if (uri == null || uri.length() <= 0) return;
        final String filePath = intent.getStringExtra("com.example.app.music.extra.PATH");
        boolean autoplay = intent.getBooleanExtra("com.example.app.music.extra.AUTOPLAY", false);
        if (autoplay) {
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.music.extra.AUTOPLAY_INTENT");
          if (autoplayIntent != null) {
            try {
              // A cancelled PendingIntent is ignored, and autoplay is skipped.
              autoplayIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
          }
        }
        if (isPending(uri)) {
          if (pendingUrls != null) {
            pendingUrls.remove(uri);
            if (pendingUrls.isEmpty()) {
              pendingUrls = null;
            }
          }
          // DOWNLOADED is sent in both branches; only the pending branch also lowers the count.
          broadcastDownloaded(uri, filePath);
          // For example, two started downloads give a count of 2. The first SAVED lowers it to 1
          // and foreground stays; the second lowers it to 0, saves the current map if changed and
          // removes the notification.
          foregroundCount--;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentIfChanged();
            stopForeground(true);
          }
        } else {
          broadcastDownloaded(uri, filePath);
        }
      }
      else if("com.example.app.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.example.app.music.extra.KEY");
        if (key == null || key.length() <= 0) return;
        // Cancellation and error only clear pending bookkeeping; no broadcast goes to clients.
        if (isPending(key)) {
          if (pendingUrls != null) {
            pendingUrls.remove(key);
            if (pendingUrls.isEmpty()) {
              pendingUrls = null;
            }
          }
          foregroundCount--;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentIfChanged();
            stopForeground(true);
          }
        }
      }
      else if("com.example.app.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.example.app.music.extra.KEY");
        if (key == null || key.length() <= 0) return;
        if (isPending(key)) {
          if (pendingUrls != null) {
            pendingUrls.remove(key);
            if (pendingUrls.isEmpty()) {
              pendingUrls = null;
            }
          }
          foregroundCount--;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * currentFile is true when the broadcast carries the current key. Results for other files still
   * update the current map when it holds the URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean currentFile = false;
      String cacheFilename = intent.getStringExtra("com.example.app.music.extra.AUDIO_CACHE_FILENAME");
      if(cacheFilename != null && cacheFilename.equals(currentKey)) {
        currentFile = true;
      }
      if("com.example.app.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.example.app.music.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (currentFile || cacheMap.hasItem(uri)) {
            String filePath = intent.getStringExtra("com.example.app.music.extra.TO_PATH");
            cacheMap.setItemState(uri, CacheItem.CacheState.DOWNLOADING);
            // The URI is marked pending even when the download did not start here. The count is
            // not raised, and the clamp at zero absorbs the extra decrement.
            addPendingUrl(uri);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.app.music.AudioCache.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.example.app.music.extra.FROM_URI", uri);
            broadcastIntent.putExtra("com.example.app.music.extra.TO_PATH", filePath);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      if("com.example.app.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String uri = intent.getStringExtra("com.example.app.music.extra.FROM_URI");
        if(uri == null || uri.length() <= 0) return;
        boolean pending = false;
        // The flag and the DOWNLOADED state go onto the item only when the result belongs to the
        // current map or the map already holds the URI.
        if(currentFile || cacheMap.hasItem(uri)) {
          final String filePath = intent.getStringExtra("com.example.app.music.extra.TO_PATH");
          cacheMap.setItemFlag(uri, true);
          cacheMap.setItemState(uri, CacheItem.CacheState.DOWNLOADED);
          boolean autoplay = intent.getBooleanExtra("com.example.app.music.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.music.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // A result tagged with the current key counts as pending even if the URI is not in
          // pendingUrls, so it always lowers the count.
          if (currentFile || isPending(uri)) {
            pending = true;
          }
          if (pending) {
            if (pendingUrls != null) {
              pendingUrls.remove(uri);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
          }
          broadcastDownloaded(uri, filePath);
          if (pending) {
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveCurrentIfChanged();
              stopForeground(true);
            }
          }
        }
        // Runs even after the current map was updated above. The updater receives all the
        // downloader's extras, with the cache file name, KEY and PATH set explicitly, and its
        // SAVED result returns through AudioCacheUpdaterReceiver.
        if(!currentFile) {
          // The download belongs to another cache file: let the updater record it there.
          String filePath = intent.getStringExtra("com.example.app.music.extra.TO_PATH");
          if (cacheFilename != null && !cacheFilename.isEmpty() && uri != null && !uri.isEmpty() && filePath != null && !filePath.isEmpty()) {
            Intent updaterIntent = new Intent("com.example.app.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
              updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.example.app.music.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updaterIntent.putExtra("com.example.app.music.extra.KEY", uri);
            updaterIntent.putExtra("com.example.app.music.extra.PATH", filePath);
            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
          }
        }
      }
      else if("com.example.app.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.example.app.music.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (currentFile || cacheMap.hasItem(uri)) {
            long progressBytes = intent.getLongExtra("com.example.app.music.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.example.app.music.extra.TOTAL_BYTES", 0);
            String filePath = intent.getStringExtra("com.example.app.music.extra.TO_PATH");
            if (filePath == null) {
              filePath = "";
            } else {
              // Keeps only the file name, for example /music/a/song.mp3 gives song.mp3.
              // Backslashes are tried when no slash is found.
              int index = filePath.lastIndexOf('/');
              if (index < 0) index = filePath.lastIndexOf('\\');
              if (index >= 0) filePath = filePath.substring(index + 1);
            }
            // The byte counts are cast to int for setProgress, with total as the maximum and
            // progress as the current value.
            Notification notification = getNotificationBuilder().setContentText(filePath).setProgress((int) totalBytes, (int) progressBytes, false).build();
            // Posts under the foreground notification's id, so the shown notification is updated
            // in place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      else if("com.example.app.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.example.app.music.extra.FROM_URI");
        if(uri == null || uri.length() <= 0) return;
        if(currentFile || cacheMap.hasItem(uri)) {
          // The item state is set to CANCELLED before the pending bookkeeping.
          cacheMap.setItemState(uri, CacheItem.CacheState.CANCELLED);
          boolean pending = false;
          if (currentFile || isPending(uri)) {
            pending = true;
          }
          if (pending) {
            if (pendingUrls != null) {
              pendingUrls.remove(uri);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveCurrentIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if("com.example.app.music.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.example.app.music.extra.FROM_URI");
        if (uri == null || uri.length() <= 0) return;
        if(currentFile || cacheMap.hasItem(uri)) {
          // An ERROR_MESSAGE from the downloader is passed on with the URI; without one a generic
          // ERROR is sent.
          cacheMap.setItemState(uri, CacheItem.CacheState.ERROR);
          String errorMessage = intent.getStringExtra("com.example.app.music.extra.ERROR_MESSAGE");
          if(errorMessage != null && errorMessage.length() > 0) {
            broadcastErrorMessage(uri, errorMessage);
          }
          else {
            broadcastError();
          }
          boolean pending = false;
          if (currentFile || isPending(uri)) {
            pending = true;
          }
          if (pending) {
            if (pendingUrls != null) {
              pendingUrls.remove(uri);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveCurrentIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles loader results. MERGE_AND_DELETE results come from preloadCache, and the others come
   * from loadCache.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.example.app.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filenameExtra = intent.getStringExtra("com.example.app.music.extra.FILENAME");
        if (filenameExtra == null || filenameExtra.length() <= 0) return;
        boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.music.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          // Merge the loaded cache into the current one, then drop its file.
          boolean broadcastLoaded = false;
          if (filenameExtra.length() > 0 && !filenameExtra.equals(currentKey)) {
            // Runs only when the loaded map was registered under its key. That map absorbs the
            // current entries and becomes current under currentKey, and its old key is removed
            // from the registry.
            AudioCacheMap otherCache = findMap(filenameExtra);
            if (otherCache != null) {
              if (otherCache != null) {
                otherCache.deleteListener = deleteListener;
                otherCache.stateListener = stateListener;
                if (otherCache != cacheMap && cacheMap != null) {
                  otherCache.mergeFrom(cacheMap);
                }
                cacheMap = otherCache;
                // Replaces the previous current map's registry entry with the merged map.
                registerMap(currentKey, cacheMap);
              }
              File file = getFileStreamPath(filenameExtra);
              final String filePath = file.getAbsolutePath();
              if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                  @Override
                  public final void onResult(boolean deleted) {
                    // The result of deleting the merged cache file is ignored.
                  }
                }).execute(filePath);
              }
              // Flagged, together with the file deletion above, so preloadCache skips this key
              // later.
              markNotFound(AudioCacheService.this, filenameExtra);
              if (filenameExtra.length() > 0) {
                if (cacheMaps != null) {
                  cacheMaps.remove(filenameExtra);
                }
              }
              broadcastLoaded = true;
            }
          }
          if (broadcastLoaded) {
            // The merge counts as a change, so the next save-if-changed writes the merged map.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filenameExtra);
          }
        }
        else if (filenameExtra.equals(currentKey)) {
          // possiblyCached is true, so the current map's entries are merged into the loaded map
          // when the loader registered it. Otherwise the current map stays and is registered
          // again.
          switchCurrent(filenameExtra, true);
          if (filenameExtra.equals(queuedFileName)) {
            queuedFileName = "";
          }
          lastChangeTime = System.currentTimeMillis();
          broadcastLoaded(filenameExtra);
          loadingFileName = "";
        }
        else if (filenameExtra.equals(loadingFileName)) {
          // Another key's map stays registered by the loader until it is selected.
          loadingFileName = "";
        }
      }
      else if("com.example.app.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filenameExtra = intent.getStringExtra("com.example.app.music.extra.FILENAME");
        if(filenameExtra != null && filenameExtra.equals(loadingFileName)) {
          broadcastCancelled(filenameExtra);
          loadingFileName = "";
        }
      }
      else if("com.example.app.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filenameExtra = intent.getStringExtra("com.example.app.music.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.music.extra.MERGE_AND_DELETE", false);
        // A missing file during a merge flags the key, so preloadCache stops retrying it. A
        // missing file for a direct load is reported only if it is the load in flight.
        if(mergeAndDelete) {
          markNotFound(AudioCacheService.this, filenameExtra);
        }
        else if(filenameExtra != null && filenameExtra.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
      else if("com.example.app.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filenameExtra = intent.getStringExtra("com.example.app.music.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.music.extra.MERGE_AND_DELETE", false);
        // Merge errors are dropped without flagging the key, so a later preloadCache tries again.
        if(mergeAndDelete) return;
        if(filenameExtra != null && filenameExtra.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Responds only to results for the key being saved; broadcasts for other keys are ignored.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.example.app.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filenameExtra = intent.getStringExtra("com.example.app.music.extra.FILENAME");
        if(filenameExtra != null && filenameExtra.equals(savingFileName)) {
          // The time is stamped only on SAVED. After a cancellation or an error the map still
          // counts as unsaved, so the next save-if-changed tries again.
          lastSaveTime = System.currentTimeMillis();
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.example.app.music.AudioCache.broadcast.SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.example.app.music.extra.FILENAME", filenameExtra);
          localBroadcastManager.sendBroadcast(broadcastIntent);
          savingFileName = "";
          // A load queued behind this save starts now that the save is done, and the queue is
          // cleared.
          if(queuedFileName != null && queuedFileName.length() > 0) {
            loadCache(queuedFileName);
            queuedFileName = "";
          }
        }
      }
      else if("com.example.app.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filenameExtra = intent.getStringExtra("com.example.app.music.extra.FILENAME");
        if(filenameExtra != null && filenameExtra.equals(savingFileName)) {
          broadcastCancelled(filenameExtra);
          savingFileName = "";
          if(queuedFileName != null && queuedFileName.length() > 0) {
            loadCache(queuedFileName);
            queuedFileName = "";
          }
        }
      }
      else if("com.example.app.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filenameExtra = intent.getStringExtra("com.example.app.music.extra.FILENAME");
        if(filenameExtra != null && filenameExtra.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if(queuedFileName != null && queuedFileName.length() > 0) {
            loadCache(queuedFileName);
            queuedFileName = "";
          }
        }
      }
    }
  }
}
