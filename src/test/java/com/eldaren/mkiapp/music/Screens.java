/*
 * Test helpers that start a screen under Robolectric, find its grid and rows, and tap a row until
 * AudioService's player starts. Every wait runs through the caller's ServiceHost, so the services
 * the screen starts live in the host that later reads them.
 */
package com.eldaren.mkiapp.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** What the screens' tests and the start share: opening a screen, tapping a track until it plays. */
final class Screens {
	private Screens() {
	}

	/** Starts the screen and waits until its grid shows the playlist's three tracks. */
	static <T extends Activity> ActivityController<T> open(final Class<T> screen, final ServiceHost host) {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		// Three rows is the playlist size every caller expects. Any other count never meets the
		// condition and ends in a timeout.
		host.runUntil(() -> tracks(controller.get()).getChildCount() == 3, 10000);
		return controller;
	}

	static RecyclerView tracks(final Activity screen) {
		return screen.findViewById(R.id.tracks);
	}

	static View row(final Activity screen, final int n) {
		// getChildAt counts attached rows, not adapter positions, so n matches the playlist index
		// only while every row is on screen.
		return tracks(screen).getChildAt(n);
	}

	static String title(final Activity screen, final int n) {
		return ((TextView) row(screen, n).findViewById(R.id.title)).getText().toString();
	}

	/** Taps row n and waits until AudioService plays its track's cached file; returns that file. */
	static String play(final AudioplayerActivity screen, final int n, final ServiceHost host) {
		// Every data source gets a 1000 ms duration and no preparation delay, so the shadow player
		// can prepare and start whatever file the service sets.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioItem item = screen.getCurrentPlaylist().tracks.get(n);
		row(screen, n).performClick();
		host.runUntil(() -> (player(host) != null) && (shadowOf(player(host)).getState() == ShadowMediaPlayer.State.STARTED), 10000);
		assertEquals(DataSource.toDataSource(item.path), shadowOf(player(host)).getDataSource());
		return item.path;
	}

	private static MediaPlayer player(final ServiceHost host) {
		// This reads AudioService's private player field, which is null until the service has made
		// a player; the wait in play allows for that.
		return ReflectionHelpers.getField(host.get(AudioService.class), "player");
	}
}
