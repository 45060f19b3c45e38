/*
 * Runs one Robolectric test per screen class named in screens(), opening each through Screens with
 * its own service host and an AudioFileServer. The test checks that row 1 shows the second
 * playlist title, and that playing it yields a file byte-identical to the served WAV.
 */
package com.eldaren.mkiapp.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/** Each screen with callbacks of its own, and one of those that share AudioplayerActivity's. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<String> screens() {
		return Arrays.asList("Audioplayer_1579563837_4a1488b5e1", "Audioplayer_1590413265_27683bb2d9",
				"Audioplayer_1590413332_b0f25bdc1e", "Audioplayer_1590413370_567d3a96ec", "Audioplayer_1590413411_316698b9b2",
				"Audioplayer_1590413454_a18123be97", "Audioplayer_1590413492_e6c57c6853", "Audioplayer_1590413532_7d77258a80",
				"Audioplayer_1590413567_bed2c23cc0", "Audioplayer_1590413631_86cfb01131");
	}

	private final String screen;

	public PlayerScreenTest(final String screen) {
		this.screen = screen;
	}

	@Test
	public void showsItsPlaylistAndPlaysATappedTrack() throws Exception {
		try (AudioFileServer server = new AudioFileServer(8089)) {
			ServiceHost host = new ServiceHost();
			// The class is looked up by name in this package and must extend AudioplayerActivity,
			// or asSubclass throws.
			AudioplayerActivity activity = Screens.open(Class.forName(getClass().getPackage().getName() + "." + screen)
					.asSubclass(AudioplayerActivity.class), host).get();
			assertEquals(activity.getResources().getStringArray(R.array.playlist_titles)[1], Screens.title(activity, 1));
			assertArrayEquals(AudioFileServer.WAV, Files.readAllBytes(Paths.get(Screens.play(activity, 1, host))));
		}
	}
}
