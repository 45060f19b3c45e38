/*
 * Robolectric tests that drive one player screen through its jobs: saving and reloading the
 * playlist, showing a track's info from a long tap, reporting a failed download, and fitting grid
 * columns to the screen. Each test opens the screen with the shared ServiceHost. Its runUntil
 * delivers service starts and main-looper work while polling a condition, so each step waits for a
 * result instead of a fixed time. Tests that need a track played start an AudioFileServer on port
 * 8089 for their length.
 */
package com.eldaren.mkiapp.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screens' jobs, each once, on a screen that uses AudioplayerActivity's own callbacks. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
	/**
	 * JUnit builds a fresh instance for each test, so services and start ids never carry over
	 * between tests.
	 */
	private final ServiceHost host = new ServiceHost();

	private Audioplayer_1579563837_4a1488b5e1 open() {
		return Screens.open(Audioplayer_1579563837_4a1488b5e1.class, host).get();
	}

	/** Long-taps row n and waits for the info dialog or a toast. */
	private void longTap(final Audioplayer_1579563837_4a1488b5e1 screen, final int n) {
		Screens.row(screen, n).performLongClick();
		// A ProgressDialog as the latest dialog means the info is still loading. A null latest
		// dialog also ends the wait, since null is no ProgressDialog.
		host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || (ShadowToast.getTextOfLatestToast() != null), 10000);
	}

	private static String shownInfo() {
		Dialog info = ShadowDialog.getLatestDialog();
		// A dismissed dialog or a progress dialog fails here, not only a missing one.
		assertTrue((info instanceof AlertDialog) && info.isShowing());
		return ((TextView) info.findViewById(R.id.info)).getText().toString();
	}

	@Test
	public void firstRunExpandsAndSavesThePlaylistTheNextLoadsIt() {
		ActivityController<Audioplayer_1579563837_4a1488b5e1> first = Screens.open(Audioplayer_1579563837_4a1488b5e1.class, host);
		host.runUntil(() -> Audioplayer_1579563837_4a1488b5e1_PlaylistManager.readStatus(first.get()) == PlaylistStatus.SAVED, 10000);
		first.pause().stop().destroy();
		// Clearing the playlist held in memory means the second screen cannot reuse the first
		// one's playlist.
		Audioplayer_1579563837_4a1488b5e1_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1579563837_4a1488b5e1 next = open();
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1579563837_4a1488b5e1_PlaylistManager.readStatus(next));
	}

	@Test
	public void infoShowsTheCachedFilesTags() throws Exception {
		try (AudioFileServer server = new AudioFileServer(8089)) {
			Audioplayer_1579563837_4a1488b5e1 screen = open();
			String path = Screens.play(screen, 0, host);
			// The tags are keyed on the cached path that play returned, and they are in place
			// before the long tap reads them.
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
			longTap(screen, 0);
			// The expected text joins title, artist, year, cached path and source URL with
			// newlines. For row 0 the URL ends in track1.wav.
			assertEquals(Screens.title(screen, 0) + "\nThe Artist\n1999\n" + path + "\nhttp://127.0.0.1:8089/track1.wav", shownInfo());
			assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
		}
	}

	@Test
	public void infoOfATrackNotInTheCacheShowsTheItemAlone() {
		Audioplayer_1579563837_4a1488b5e1 screen = open();
		longTap(screen, 2);
		// No server runs here and row 2 was never played, so the info holds only its title and the
		// URL ending in track3.wav.
		assertEquals(Screens.title(screen, 2) + "\nhttp://127.0.0.1:8089/track3.wav", shownInfo());
	}

	@Test
	public void infoThatCannotBeReadIsReported() throws Exception {
		try (AudioFileServer server = new AudioFileServer(8089)) {
			Audioplayer_1579563837_4a1488b5e1 screen = open();
			String path = Screens.play(screen, 0, host);
			// The retriever is made to throw for this cached file, so reading its tags fails
			// instead of returning nothing.
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("not audio"));
			longTap(screen, 0);
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			assertFalse(screen.trackInfoReady);
			assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
		}
	}

	@Test
	public void aFailedDownloadShowsTheMessageItsCallbackKept() {
		// Nothing serves the tracks.
		Audioplayer_1579563837_4a1488b5e1 screen = open();
		Screens.row(screen, 1).performClick();
		host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		// An empty message could match an empty toast, so it is ruled out before the two are
		// compared.
		assertFalse(screen.statusMessage.isEmpty());
		assertEquals(screen.statusMessage, ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void onATabletTheGridKeepsTheColumnsAsWideAsTheScreenHeldUpright() {
		Audioplayer_1579563837_4a1488b5e1 screen = open();
		// The span count is polled rather than read once, because it can change after the screen's
		// first layout.
		host.runUntil(() -> ((GridLayoutManager) Screens.tracks(screen).getLayoutManager()).getSpanCount() == 2, 10000);
		// A list 320 dp wide, beside a panel, with 4 columns of 200 dp suggested: 2 come closest.
		RecyclerView narrow = new RecyclerView(screen);
		narrow.setLayoutManager(new ColumnGridLayoutManager(screen, 4));
		((ViewGroup) Screens.tracks(screen).getParent()).addView(narrow, 0,
				new ViewGroup.LayoutParams(Screens.tracks(screen).getWidth() / 4, 100));
		// This passes only if the manager works out its columns from its own list's width rather
		// than from the screen's.
		host.runUntil(() -> ((GridLayoutManager) narrow.getLayoutManager()).getSpanCount() == 2, 10000);
	}
}
