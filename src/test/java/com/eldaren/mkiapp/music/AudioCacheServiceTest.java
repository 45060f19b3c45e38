/*
 * Robolectric tests of the audio cache service against a local HTTP server. Each test starts the
 * service with action intents or calls it through its bound manager, then waits for its local
 * broadcasts and checks files, the notification, item states and saved cache files. The receiver
 * registered in setUp records every matching broadcast in order. await takes out the oldest one
 * for an action, so each broadcast is consumed once and the same action can be awaited again.
 */
package com.eldaren.mkiapp.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every extra key the service reads and writes; the tests append the key's last
	 * part.
	 */
	private static final String EXTRA = "com.example.app.music.extra.";
	/**
	 * Progress uses the downloader's own namespace, so it is registered and awaited under its full
	 * action.
	 */
	private static final String PROGRESS = "com.example.app.music.FileDownloader.broadcast.PROGRESS";

	private final Application context = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	/** The local broadcasts received and not yet awaited, oldest first. */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			broadcasts.add(intent);
		}
	};
	private AudioFileServer server;

	@Before
	public void setUp() throws IOException {
		server = new AudioFileServer();
		IntentFilter filter = new IntentFilter(PROGRESS);
		// One action per cache broadcast the tests await. A broadcast missing from this list is
		// never recorded, so any await for it would run out.
		for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR", "STATUS_CHANGE"}) {
			filter.addAction("com.example.app.music.AudioCache.broadcast." + name);
		}
		// An intent matches a filter only if the filter holds every one of its categories, so this
		// lets broadcasts carrying the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
	}

	/** The local broadcast manager outlives the test: its receivers go. */
	@After
	public void tearDown() {
		host.get(AudioCacheService.class).onDestroy();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
		server.close();
	}

	@Test
	public void downloadsATrackIntoTheCache() throws IOException {
		String url = server.url("a.wav");
		// With the latch set, the server stops halfway through the WAV, so the download is still
		// running when the notification is read.
		server.hold = new CountDownLatch(1);
		// The pending intent passed as AUTOPLAY_INTENT is what assertAutoplayed later expects to
		// have been broadcast.
		start(download(url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay()));
		String path = await("DOWNLOADING").getStringExtra(EXTRA + "TO_PATH");
		// A progress broadcast means bytes have arrived, so the foreground notification is
		// inspected mid-transfer.
		await(PROGRESS);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
		assertEquals(new File(path).getName(), String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The progress maximum equals the full body size, 844 bytes for the 800-sample WAV,
		// matching the Content-Length the server declares.
		assertEquals(AudioFileServer.WAV.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		server.hold.countDown();
		assertEquals(path, await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertArrayEquals(AudioFileServer.WAV, Files.readAllBytes(new File(path).toPath()));
		assertEquals("audio/*", server.accept);
		assertEquals(CacheItem.CacheState.DOWNLOADED, manager().getItem(url).state);
		assertAutoplayed();
		// Downloading a cached URL again without OVERWRITE answers ALREADY_IN_CACHE and sends no
		// request.
		start(download(url));
		assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// Nothing was started, so the foreground notification stays gone.
		assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
		// OVERWRITE fetches the file again although it is cached, which brings the server's
		// request count to two.
		start(download(url).putExtra(EXTRA + "OVERWRITE", true));
		await("DOWNLOADED");
		assertEquals(2, server.requests.get());
	}

	@Test
	public void cancelsADownloadAtOnce() {
		String url = server.url("b.wav");
		server.hold = new CountDownLatch(1);
		start(download(url));
		await(PROGRESS);
		// The transfer waits for the rest of the file: the cancel must not wait behind it.
		manager().cancelDownload(url);
		host.deliver();
		// The rest is released only after the cancel. The item must still end CANCELLED and its
		// partial file must be gone.
		server.hold.countDown();
		host.runUntil(() -> manager().getItem(url).state == CacheItem.CacheState.CANCELLED, 10000);
		assertFalse(new File(manager().getFilePath(url)).exists());
	}

	@Test
	public void deletesACachedTrack() {
		String url = server.url("c.wav");
		start(download(url));
		String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		// DELETE takes the URL, and the DELETED broadcast reports the path it removed.
		start(command("DELETE").putExtra(EXTRA + "FROM_URI", url));
		assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(manager().isCached(url));
	}

	@Test
	public void savesTheCurrentCacheOnlyIfChanged() {
		String url = server.url("d.wav");
		start(download(url));
		await("DOWNLOADED");
		// The map from before the first selection is carried over to c1, which has no file yet.
		manager().selectCache("c1");
		// c1 has no file to load, hence the ERROR, yet the downloaded item stays in the map.
		await("ERROR");
		assertTrue(manager().isCached(url));
		Intent save = command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		start(save);
		assertEquals("c1", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(context.getFileStreamPath("c1").exists());
		// The same SAVE, called directly after nothing has changed, must queue no further service
		// start.
		host.get(AudioCacheService.class).onStartCommand(save, 0, 0);
		assertNull(shadowOf(context).peekNextStartedService());
	}

	@Test
	public void recordsADownloadInTheCacheItWasStartedFor() {
		AudioCacheManager manager = manager();
		manager.selectCache("u1");
		await("ERROR");
		String url = server.url("e.wav");
		// Holding the transfer keeps the download running across the switch to u2.
		server.hold = new CountDownLatch(1);
		manager.download(url, false, true, autoplay());
		// Selected before the downloader starts, u2 leaves the download to u1's file.
		manager.selectCache("u2");
		assertEquals("u1", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
		server.hold.countDown();
		assertEquals(url, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		// The finished download is recorded in u1, not in the now selected u2.
		assertFalse(manager.hasItem(url));
		assertAutoplayed();
		// After u1's registration is set to null, selecting u1 is answered by LOADED, and the
		// downloaded item is cached there.
		AudioCacheService.registerMap("u1", null);
		manager.selectCache("u1");
		assertEquals("u1", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(manager.isCached(url));
	}

	@Test
	public void preloadMergesAnotherCacheAndDeletesItsFile() {
		AudioCacheManager manager = manager();
		String url = server.url("f.wav");
		manager.selectCache("p1");
		await("ERROR");
		// Marks the item downloaded in p1 without any transfer, so only the saved map carries it.
		manager.setItemState(url, CacheItem.CacheState.DOWNLOADED);
		manager.selectCache("p2");
		assertEquals("p1", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
		AudioCacheService.registerMap("p1", null);
		// Preloading p1 while p2 is selected brings p1's item into the current map.
		manager.preloadCache("p1");
		assertEquals("p1", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, manager.getItem(url).state);
		// The file may be deleted after LOADED is sent, so the test waits for it to vanish rather
		// than checking at once.
		host.runUntil(() -> !context.getFileStreamPath("p1").exists(), 10000);
	}

	@Test
	public void answersItemQueriesThroughTheBinder() {
		String url = server.url("g.wav");
		start(download(url));
		String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		AudioCacheManager manager = manager();
		assertTrue(manager.hasItem(url) && manager.isCached(url));
		assertEquals(path, manager.getFilePath(url));
		// Here the item name is the last segment of the URL's path.
		assertEquals("g.wav", manager.getItemName(url));
		assertEquals(new File(path).getParent(), manager.getCacheDirectory());
		// Drops the broadcasts left from the download, so the STATUS_CHANGE awaited next comes
		// from setItemState.
		broadcasts.clear();
		manager.setItemState(url, CacheItem.CacheState.READY);
		Intent status = await("STATUS_CHANGE");
		// The state is sent by its enum name under STATUS, and the URL under FILE.
		assertEquals("READY", status.getStringExtra(EXTRA + "STATUS"));
		assertEquals(url, status.getStringExtra(EXTRA + "FILE"));
		// The size 7 is replaced by setItemSize below, so only the state is asserted here.
		manager.setItemSizeAndState(url, 7, CacheItem.CacheState.ERROR);
		assertEquals(CacheItem.CacheState.ERROR, manager.getItem(url).state);
		manager.setItemSize(url, 9);
		assertEquals(9, manager.getItem(url).size);
		// Clearing the flag alone makes isCached report false.
		manager.setItemFlag(url, false);
		assertFalse(manager.isCached(url));
	}

	@Test
	public void failuresEndInErrorAndNothingStartsOffline() {
		server.status = 404;
		String missing = server.url("h.wav");
		start(download(missing));
		Intent error = await("ERROR");
		assertEquals(missing, error.getStringExtra(EXTRA + "FILE"));
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.CacheState.ERROR, manager().getItem(missing).state);
		server.status = 200;
		// A 200 answer typed as HTML must still end in ERROR and leave no file behind.
		server.contentType = "text/html; charset=utf-8";
		String page = server.url("i.wav");
		start(download(page));
		assertEquals(page, await("ERROR").getStringExtra(EXTRA + "FILE"));
		assertFalse(new File(manager().getFilePath(page)).exists());
		start(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
		// A cache load that fails sends ERROR with an empty FILE extra.
		assertEquals("", await("ERROR").getStringExtra(EXTRA + "FILE"));
		// With no active network, downloadItem returns false and no service start is queued.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(manager().downloadItem(server.url("j.wav")));
		assertNull(shadowOf(context).peekNextStartedService());
	}

	@Test
	public void aDownloadPastTheCacheSizeDeletesTheOldest() throws IOException {
		File first = File.createTempFile("first", ".wav", context.getCacheDir());
		File second = File.createTempFile("second", ".wav", context.getCacheDir());
		List<String> deleted = new ArrayList<>();
		// A map with a limit of 1 whose deletion listener records each deletion as the URI, the
		// path and the done flag.
		AudioCacheMap map = new AudioCacheMap(1, (uri, filePath, done) -> deleted.add(uri + " " + filePath + " " + done));
		map.setFilePath("first", first.getPath());
		map.setItemFlag("first", true);
		map.setFilePath("second", second.getPath());
		// Flagging the second item takes the map past its limit of one, so the older first item is
		// deleted along with its file.
		map.setItemFlag("second", true);
		assertEquals(Collections.singletonList("first " + first.getPath() + " true"), deleted);
		assertFalse(first.exists() || map.isCached("first"));
		assertTrue(second.exists() && map.isCached("second"));
	}

	private Intent command(final String action) {
		// Every action shares the AudioCache action prefix, and the intent names the service class
		// explicitly.
		return new Intent("com.example.app.music.AudioCache.action." + action, null, context, AudioCacheService.class);
	}

	private Intent download(final String url) {
		return command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
	}

	private PendingIntent autoplay() {
		return PendingIntent.getBroadcast(context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
	}

	private void assertAutoplayed() {
		// Only the first broadcast Robolectric recorded on the context is checked, so it must be
		// the autoplay one.
		assertEquals("autoplay", shadowOf(context).getBroadcastIntents().get(0).getAction());
	}

	/** Starts the service as an app component would, and hands the start over. */
	private void start(final Intent intent) {
		context.startService(intent);
		host.deliver();
	}

	/** The service as a bound caller sees it. */
	private AudioCacheManager manager() {
		// Calls onBind directly and unwraps the ServiceBinder to reach the service through its
		// manager interface.
		return (AudioCacheManager) ((ServiceBinder<?>) host.get(AudioCacheService.class).onBind(new Intent(context, AudioCacheService.class))).getService();
	}

	/** Takes the oldest broadcast of the action (AudioCache's own, by its last part) received, waiting for one. */
	private Intent await(final String action) {
		// A name containing a dot, such as PROGRESS, is a full action. A bare name like ERROR gets
		// the cache broadcast prefix.
		String name = action.contains(".") ? action : "com.example.app.music.AudioCache.broadcast." + action;
		host.runUntil(() -> find(name) != null, 10000);
		Intent intent = find(name);
		// Removed, so a later await for the same action waits for a newer broadcast.
		broadcasts.remove(intent);
		return intent;
	}

	private Intent find(final String action) {
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}
}
