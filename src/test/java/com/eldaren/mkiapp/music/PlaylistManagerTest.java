/*
 * Runs the same playlist-manager scenarios against every class in MANAGERS, each with its own
 * action namespace, static accessors and set of metadata fields. Each scenario sets the manager's
 * static playlist, starts the service with action intents and waits for its local broadcasts,
 * which a per-manager receiver records in heard as short strings. The main test expands and saves
 * a playlist, then clears it and loads it back, checking the stored status and that every field
 * and track survives the round trip.
 */
package com.eldaren.mkiapp.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXAMPLE = "com.example.mkiapp.music";
	private static final String ELDAREN = "com.eldaren.mkiapp.music";

	/** One module's manager: its class, its names' namespace, its own helpers and the metadata it copies. */
	private static final class Manager {
		final Class<? extends Service> type;
		final String prefix;
		final String extras;
		final BiFunction<Context, String, Intent> createLoadIntent;
		final Consumer<Playlist> setCurrent;
		final Supplier<Playlist> current;
		/**
		 * Reads the stored status through whichever static reader that manager offers.
		 */
		final Function<ContextWrapper, PlaylistStatus> status;
		/**
		 * Playlist field names that are set and compared by reflection, so each must be a public
		 * field that accepts a String.
		 */
		final String[] fields;

		Manager(final Class<? extends Service> type, final String namespace, final BiFunction<Context, String, Intent> createLoadIntent,
				final Consumer<Playlist> setCurrent, final Supplier<Playlist> current,
				final Function<ContextWrapper, PlaylistStatus> status, final String... fields) {
			this.type = type;
			// With EXAMPLE, Audioplayer_1590413631_86cfb01131_PlaylistManager becomes
			// com.example.mkiapp.music.Audioplayer_1590413631_86cfb01131.PlaylistManager., to
			// which action. or broadcast. is appended.
			this.prefix = namespace + "." + type.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
			// Extra keys share one prefix per namespace without the class name, unlike actions and
			// broadcasts.
			this.extras = namespace + ".PlaylistManager.extra.";
			this.createLoadIntent = createLoadIntent;
			this.setCurrent = setCurrent;
			this.current = current;
			this.status = status;
			this.fields = fields;
		}
	}

	/**
	 * Entries differ in namespace, in the status reader they expose and in the fields checked. One
	 * entry uses setSharedPlaylist and getSharedPlaylist as its playlist accessors.
	 */
	private static final Manager[] MANAGERS = {
		new Manager(Audioplayer_1579563837_4a1488b5e1_PlaylistManager.class, ELDAREN,
				Audioplayer_1579563837_4a1488b5e1_PlaylistManager::createLoadIntent,
				Audioplayer_1579563837_4a1488b5e1_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1579563837_4a1488b5e1_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1579563837_4a1488b5e1_PlaylistManager::readStatus, "category", "summary", "description", "artwork"),
		new Manager(Audioplayer_1590413265_27683bb2d9_PlaylistManager.class, EXAMPLE,
				Audioplayer_1590413265_27683bb2d9_PlaylistManager::createLoadIntent,
				Audioplayer_1590413265_27683bb2d9_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1590413265_27683bb2d9_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1590413265_27683bb2d9_PlaylistManager::getStatus, "folder", "artist", "artwork", "album"),
		new Manager(Audioplayer_1590413332_b0f25bdc1e_PlaylistManager.class, EXAMPLE,
				Audioplayer_1590413332_b0f25bdc1e_PlaylistManager::createLoadIntent,
				Audioplayer_1590413332_b0f25bdc1e_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1590413332_b0f25bdc1e_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1590413332_b0f25bdc1e_PlaylistManager::readStatus,
				"playlistCreationTime", "shufflePlaylistOn", "backEndData", "playlistSettings"),
		new Manager(Audioplayer_1590413370_567d3a96ec_PlaylistManager.class, ELDAREN,
				Audioplayer_1590413370_567d3a96ec_PlaylistManager::createLoadIntent,
				Audioplayer_1590413370_567d3a96ec_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1590413370_567d3a96ec_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1590413370_567d3a96ec_PlaylistManager::readStatus, "type", "description"),
		new Manager(Audioplayer_1590413411_316698b9b2_PlaylistManager.class, ELDAREN,
				Audioplayer_1590413411_316698b9b2_PlaylistManager::createLoadIntent,
				Audioplayer_1590413411_316698b9b2_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1590413411_316698b9b2_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1590413411_316698b9b2_PlaylistManager::readStatus, "description", "location", "creator", "info"),
		new Manager(Audioplayer_1590413454_a18123be97_PlaylistManager.class, EXAMPLE,
				Audioplayer_1590413454_a18123be97_PlaylistManager::createLoadIntent,
				Audioplayer_1590413454_a18123be97_PlaylistManager::setSharedPlaylist,
				Audioplayer_1590413454_a18123be97_PlaylistManager::getSharedPlaylist,
				Audioplayer_1590413454_a18123be97_PlaylistManager::readStatus,
				"shuffled", "currentIndex", "repeatMode", "currentPosition"),
		new Manager(Audioplayer_1590413492_e6c57c6853_PlaylistManager.class, EXAMPLE,
				Audioplayer_1590413492_e6c57c6853_PlaylistManager::createLoadIntent,
				Audioplayer_1590413492_e6c57c6853_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1590413492_e6c57c6853_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1590413492_e6c57c6853_PlaylistManager::getStatus, "baseUrl", "tracksDir", "artDir"),
		new Manager(Audioplayer_1590413532_7d77258a80_PlaylistManager.class, EXAMPLE,
				Audioplayer_1590413532_7d77258a80_PlaylistManager::createLoadIntent,
				Audioplayer_1590413532_7d77258a80_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1590413532_7d77258a80_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1590413532_7d77258a80_PlaylistManager::readStatus, "artist", "artwork", "album", "year"),
		new Manager(Audioplayer_1590413567_bed2c23cc0_PlaylistManager.class, EXAMPLE,
				Audioplayer_1590413567_bed2c23cc0_PlaylistManager::createLoadIntent,
				Audioplayer_1590413567_bed2c23cc0_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1590413567_bed2c23cc0_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1590413567_bed2c23cc0_PlaylistManager::getStatus, "source", "author", "artwork", "genre"),
		new Manager(Audioplayer_1590413597_e8c8afa76e_PlaylistManager.class, ELDAREN,
				Audioplayer_1590413597_e8c8afa76e_PlaylistManager::createLoadIntent,
				Audioplayer_1590413597_e8c8afa76e_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1590413597_e8c8afa76e_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1590413597_e8c8afa76e_PlaylistManager::getSavedStatus, "description", "artwork", "category", "createdDate"),
		new Manager(Audioplayer_1590413631_86cfb01131_PlaylistManager.class, EXAMPLE,
				Audioplayer_1590413631_86cfb01131_PlaylistManager::createLoadIntent,
				Audioplayer_1590413631_86cfb01131_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1590413631_86cfb01131_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1590413631_86cfb01131_PlaylistManager::readStatus, "artist", "genre", "album", "artwork"),
		new Manager(Audioplayer_1590413669_7970c25a4e_PlaylistManager.class, EXAMPLE,
				Audioplayer_1590413669_7970c25a4e_PlaylistManager::createLoadIntent,
				Audioplayer_1590413669_7970c25a4e_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1590413669_7970c25a4e_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1590413669_7970c25a4e_PlaylistManager::readStatus, "description", "album", "artist", "artwork"),
	};

	private final Application context = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	/** The broadcasts heard: the action after "broadcast.", then the status extra if there is one. */
	private final List<String> heard = new ArrayList<>();

	@Test
	public void eachManagerExpandsAndSavesItsPlaylistThenLoadsItBack() throws Exception {
		String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
		String[] descriptions = context.getResources().getStringArray(R.array.playlist_descriptions);
		// All managers run in one test body on one host. heard is cleared and a new receiver added
		// each time, while earlier receivers stay registered but only match their own prefix.
		for (Manager manager : MANAGERS) {
			String name = manager.type.getSimpleName();
			heard.clear();
			listen(manager);
			Playlist playlist = new Playlist();
			playlist.id = "id of " + name;
			playlist.title = "title of " + name;
			// Each field is set to "<field> of <name>", so a value read back shows which field and
			// manager it came from.
			for (String field : manager.fields) {
				Playlist.class.getField(field).set(playlist, field + " of " + name);
			}
			// The playlist is handed over statically; the EXPAND intent carries only resource ids
			// and a file name.
			manager.setCurrent.accept(playlist);
			context.startService(expand(manager, name + ".json"));
			// Two broadcasts are expected: the expansion, then the save that SAVE_AFTER_EXPANDING
			// asks for.
			await(2);
			assertEquals(name, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
			assertEquals(name, PlaylistStatus.SAVED, manager.status.apply(context));
			// AudioService is handed the expanded playlist, so it knows the added tracks' titles.
			assertEquals(name, titles[0], ReflectionHelpers.callStaticMethod(AudioService.class, "findTitle",
					ReflectionHelpers.ClassParameter.from(String.class, "http://127.0.0.1:8089/track1.wav")));

			// Clearing the playlist makes the later checks see only what LOAD read from the file.
			manager.setCurrent.accept(null);
			context.startService(manager.createLoadIntent.apply(context, name + ".json"));
			// heard still holds the two earlier broadcasts, so three in all means LOADED has
			// arrived.
			await(3);
			assertEquals(name, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
			// The load replaces the SAVED status with FRESH.
			assertEquals(name, PlaylistStatus.FRESH, manager.status.apply(context));
			Playlist loaded = manager.current.get();
			assertEquals(name, playlist.id, loaded.id);
			assertEquals(name, playlist.title, loaded.title);
			for (String field : manager.fields) {
				assertEquals(name, field + " of " + name, Playlist.class.getField(field).get(loaded));
			}
			// The three tracks come from the resource arrays passed to EXPAND.
			assertEquals(name, 3, loaded.tracks.size());
			for (int i = 0; i < 3; i++) {
				AudioItem item = loaded.tracks.get(i);
				String file = "track" + (i + 1);
				// For track i, the URL and file name use trackN.wav with N = i + 1, and the name
				// is the file name without .wav. Title and description are the resource entries at
				// i, and type and subtitle are both Music. For i = 0 that gives track1.wav and
				// track1.
				assertArrayEquals(name, new String[] {"http://127.0.0.1:8089/" + file + ".wav", titles[i], descriptions[i], "Music",
						file + ".wav", file, "Music"},
						new String[] {item.url, item.title, item.description, item.type, item.fileName, item.name, item.subtitle});
			}
		}
	}

	@Test
	public void loadReportsMissingStaleAndUnreadableFilesAsNotLoaded() throws Exception {
		// Only the first manager is checked here. The three loads are expected in start order,
		// each recorded with its status extra.
		Manager manager = MANAGERS[0];
		listen(manager);
		Playlist playlist = new Playlist();
		playlist.id = "old";
		// Saved through PlaylistLoader so the file is valid; only its age makes it unusable.
		new Playlist.PlaylistLoader(playlist).save(context, "old.json");
		// Older than the one day a LOAD without a maximum age allows.
		context.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
		FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
		// Truncated JSON: the tracks array never closes, so parsing fails.
		out.write("{\"id\": \"broken\", \"tracks\": [".getBytes("UTF-8"));
		out.close();
		for (String file : new String[] {"absent.json", "old.json", "broken.json"}) {
			// LOAD names its file through the FILENAME extra and gives no maximum age, so the
			// one-day default applies.
			context.startService(new Intent(manager.prefix + "action.LOAD", null, context, manager.type)
					.putExtra(manager.extras + "FILENAME", file));
		}
		await(3);
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
		// The stored status is the one from the last load, ERROR_LOADING.
		assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(context));
	}

	@Test
	public void cancelEndsAQueuedExpandWithOneError() {
		for (Manager manager : MANAGERS) {
			String name = manager.type.getSimpleName();
			heard.clear();
			listen(manager);
			Playlist playlist = new Playlist();
			playlist.id = "cancelled";
			manager.setCurrent.accept(playlist);
			// CANCEL is started before EXPAND, yet the expected ERROR shows that it ends the
			// queued EXPAND.
			context.startService(new Intent(manager.prefix + "action.CANCEL", null, context, manager.type));
			// An empty file name is enough, since the cancelled expand never reaches its save:
			// only one PLAYLIST_SAVED is heard.
			context.startService(expand(manager, ""));
			// A SAVE is not cancelled; its broadcast comes after everything the EXPAND sends.
			context.startService(new Intent(manager.prefix + "action.SAVE", null, context, manager.type)
					.putExtra(manager.extras + "FILENAME", name));
			// Waits for the save's broadcast rather than a count, because it comes last.
			host.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 10000);
			// The cancelled expand gives exactly one ERROR with CANCELLED_EXPANDING, and neither
			// an EXPANDED nor a second SAVED.
			assertEquals(name, List.of("ERROR CANCELLED_EXPANDING", "PLAYLIST_SAVED"), heard);
			// The uncancelled SAVE wrote a file named after the manager class.
			assertTrue(name, context.getFileStreamPath(name).exists());
		}
	}

	private Intent expand(final Manager manager, final String filename) {
		// Builds an EXPAND from the test resources: the files, titles, descriptions and track
		// types arrays by resource id, plus the file name to save to afterwards.
		return new Intent(manager.prefix + "action.EXPAND", null, context, manager.type)
				.putExtra(manager.extras + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(manager.extras + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(manager.extras + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(manager.extras + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(manager.extras + "FILENAME", filename)
				.putExtra(manager.extras + "SAVE_AFTER_EXPANDING", true);
	}

	private void listen(final Manager manager) {
		IntentFilter filter = new IntentFilter();
		// A filter matches only if it holds every category of the intent, so the default category
		// lets broadcasts carrying it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(manager.prefix + "broadcast." + name);
		}
		// A new receiver on each call, never unregistered; each one hears only its own manager's
		// prefix.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context receiverContext, final Intent intent) {
				String status = intent.getStringExtra(manager.extras + "STATUS");
				// Strips the prefix and "broadcast." from the action, then appends the STATUS
				// extra after a space when present, as in PLAYLIST_NOT_LOADED STALE.
				heard.add(intent.getAction().substring(manager.prefix.length() + "broadcast.".length())
						+ ((status != null) ? " " + status : ""));
			}
		}, filter);
	}

	private void await(final int broadcasts) {
		// Waits for at least this many broadcasts, so any extra one would pass here and fail the
		// list comparison instead.
		host.runUntil(() -> heard.size() >= broadcasts, 10000);
	}
}
