/*
 * Checks that AudioService, started with a play intent for a URL and a local path, takes the title
 * that the earlier handed playlist gives that URL.
 */
package com.eldaren.mkiapp.music;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	@Test
	public void playsTheDownloadedFileWithItsPlaylistTitle() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getCacheDir(), "a.wav");
		// ShadowMediaPlayer is given media info for the path, so the player can be prepared
		// without the file ever being written.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Playlist playlist = new Playlist();
		AudioItem item = new AudioItem();
		item.url = "http://127.0.0.1:8089/a.wav";
		item.title = "First";
		playlist.tracks.add(item);
		// The playlist reaches AudioService before the start is delivered, so the URL can be
		// matched to First.
		AudioService.onPlaylistLoaded(playlist);
		context.startService(AudioService.createPlayIntent(context, item.url, file.getPath()));
		ServiceHost host = new ServiceHost();
		host.deliver();
		AudioService service = host.get(AudioService.class);
		assertEquals("First", service.title);
	}
}
