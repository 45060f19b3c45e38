/*
 * The shared player screen starts its module's playlist manager with a load request and listens
 * for the manager's broadcasts. A missing playlist makes it ask the manager to expand the module's
 * resource arrays into one, and a loaded or expanded playlist fills the grid. A tap downloads the
 * track through Downloader and plays the result through AudioService. A long tap asks
 * TrackInfoFetcher for the tags, and whichever callback, not-cached or failure path runs fills the
 * info fields and swaps the dialogs. Subclasses supply the manager through the abstract methods
 * and may replace the callbacks.
 */
package com.eldaren.mkiapp.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen every module shares. It lists the module's playlist in a grid, plays a tapped
 * track once the audio cache has it, and shows a long-tapped track's tags in dialog 2 (dialog 3
 * shows while they are read). Each module's screen names its playlist manager and creates its own
 * callbacks; the modules that have none use AudioplayerActivity_DownloadCallback,
 * _TrackInfoCallback, _NotCachedTask and _ErrorTask, which write the fields below and call the
 * static helpers below.
 */
public abstract class AudioplayerActivity extends Activity {
	/**
	 * Set by the download callback for cancelled and failed downloads, and shown by playDownloaded
	 * when a download fails.
	 */
	String statusMessage;
	/**
	 * These fields are filled by the track info callback or the not-cached task, then laid into
	 * the info view by updateTrackView.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoGenre;
	String infoComment;
	String infoPath;
	String infoUrl;
	boolean trackInfoReady;

	/** The last toast this screen showed. */
	Toast toast;

	private final TrackAdapter adapter = new TrackAdapter();
	private final TrackInfoFetcher fetcher = new TrackInfoFetcher();
	/**
	 * The one outstanding tag request; a new request or onDestroy cancels it first.
	 */
	private TrackInfoFetcher.Request pendingTrackInfo;
	private View loadingView;
	private TextView infoView;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Any action other than PLAYLIST_NOT_LOADED, that is LOADED or EXPANDED, means the
			// manager now holds the current playlist, so the grid takes its tracks.
			if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
				expandPlaylist();
			} else {
				adapter.setTracks(getCurrentPlaylist().tracks);
			}
		}
	};

	/** The module's manager's prefix, "&lt;namespace&gt;.&lt;module&gt;.PlaylistManager.". */
	abstract String getManagerPrefix();

	abstract Intent createLoadIntent(String filename);

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	/**
	 * Subclasses override this factory and the three below it to use their own callback classes.
	 */
	Downloader.DownloadCallback createDownloadCallback(final AudioItem item) {
		return new AudioplayerActivity_DownloadCallback(this, item);
	}

	TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
		return new AudioplayerActivity_TrackInfoCallback(this, item);
	}

	/** Shows the item alone when its track is not in the cache. */
	Runnable createNotCachedTask(final AudioItem item) {
		return new AudioplayerActivity_NotCachedTask(this, item);
	}

	/** Reports that the track's tags could not be read. */
	Runnable createErrorTask() {
		return new AudioplayerActivity_ErrorTask(this);
	}

	/**
	 * These static helpers let the callback classes reach the screen's methods.
	 * handleDownloadResult passes on whatever message statusMessage last recorded.
	 */
	static void handleDownloadResult(final AudioplayerActivity activity, final AudioItem item, final DownloadResult result) {
		activity.playDownloaded(item, result, activity.statusMessage);
	}

	static void clearPending(final AudioplayerActivity activity) {
		activity.cancelTrackInfo();
	}

	static void updateTrackView(final AudioplayerActivity activity) {
		activity.putInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoGenre,
				activity.infoComment, activity.infoPath, activity.infoUrl);
	}

	static void hideLoadingState(final AudioplayerActivity activity) {
		activity.hideLoading();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		loadingView = findViewById(R.id.loading);
		RecyclerView tracks = findViewById(R.id.tracks);
		tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		tracks.setAdapter(adapter);
		// Inflated once without a parent, so the same view can be given to dialog 2 and refreshed
		// by putInfo while that dialog stays cached.
		infoView = (TextView) getLayoutInflater().inflate(R.layout.track_info, null);
		String prefix = getManagerPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load request starts, so it is listening when the
		// manager answers.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(getPlaylistFileName()));
	}

	@Override
	protected void onDestroy() {
		// Stops later playlist broadcasts from reaching this screen and drops the pending tag
		// request.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		cancelTrackInfo();
		super.onDestroy();
	}

	private String getPlaylistFileName() {
		// Named after the concrete class, for example Audioplayer_1579563837_4a1488b5e1.playlist,
		// so each module keeps its own file.
		return getClass().getSimpleName() + ".playlist";
	}

	/** With no saved playlist, the manager builds the module's one from its arrays and saves it. */
	private void expandPlaylist() {
		Playlist playlist = new Playlist();
		playlist.id = getClass().getSimpleName();
		playlist.name = playlist.id;
		playlist.title = getTitle().toString();
		// The empty playlist, carrying the screen's class name and title, becomes the manager's
		// current one before the expand request goes out.
		setCurrentPlaylist(playlist);
		// Example: the prefix a.b.Audioplayer_X.PlaylistManager. gives a.b.PlaylistManager.extra.;
		// a prefix without .Audioplayer_ makes indexOf return -1 and substring throw.
		String prefix = getManagerPrefix();
		// The managers' extras are named "<namespace>.PlaylistManager.extra.*", without the module.
		String extraPrefix = prefix.substring(0, prefix.indexOf(".Audioplayer_")) + ".PlaylistManager.extra.";
		// The load intent already names the manager and the playlist file.
		Intent intent = createLoadIntent(getPlaylistFileName()).setAction(prefix + "action.EXPAND");
		intent.putExtra(extraPrefix + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(extraPrefix + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	final void playTrack(final AudioItem item) {
		// Each tap makes a new Downloader, and the callback, bound to the tapped item, receives
		// the result and any status message.
		new Downloader(this).download(item.url, createDownloadCallback(item));
	}

	/** Plays the downloaded track, or shows the status message that the download callback kept. */
	final void playDownloaded(final AudioItem item, final DownloadResult result, final String message) {
		// On success the item keeps the downloaded path, which the tag dialog later shows.
		if (result.success) {
			item.path = result.path;
			startService(AudioService.createPlayIntent(this, item.url, item.path));
		} else {
			toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	final void requestTrackInfo(final AudioItem item) {
		// Cancelling first leaves at most one request pending.
		cancelTrackInfo();
		showDialog(3);
		showLoadingState();
		// The failure task is made before the fetch and wrapped, so the loading state is hidden
		// before the subclass's failure task runs.
		final Runnable failed = createErrorTask();
		pendingTrackInfo = fetcher.fetch(item, createTrackInfoCallback(item), createNotCachedTask(item), new Runnable() {
			@Override
			public void run() {
				// The failure callbacks leave the loading state as it is; it ends here with the request.
				hideLoading();
				failed.run();
			}
		});
	}

	final void cancelTrackInfo() {
		if (pendingTrackInfo != null) {
			pendingTrackInfo.cancel();
			pendingTrackInfo = null;
		}
	}

	void showLoadingState() {
		loadingView.setVisibility(View.VISIBLE);
	}

	final void hideLoading() {
		loadingView.setVisibility(View.GONE);
	}

	/** Puts the info fields into the info view, one a line, leaving out the empty ones. */
	final void putInfo(final String... fields) {
		// Example: ("Song", "", null, "2001") gives Song and 2001 on two lines, and fields that
		// are all empty give empty text.
		StringBuilder text = new StringBuilder();
		for (String field : fields) {
			if ((field != null) && !field.isEmpty()) {
				text.append(text.length() > 0 ? "\n" : "").append(field);
			}
		}
		infoView.setText(text);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// showDialog caches what this returns, so each dialog is built once; the callbacks call
		// removeDialog(3) so the progress dialog is discarded rather than reused.
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.loading_track_info));
			return dialog;
		}
		if (id == 2) {
			// Built around infoView, so later putInfo calls change the text of the cached dialog.
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(infoView)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		private List<AudioItem> tracks = new ArrayList<>();

		void setTracks(final List<AudioItem> tracks) {
			// Keeps the list it is given, not a copy, and redraws every row.
			this.tracks = tracks;
			notifyDataSetChanged();
		}

		@Override
		public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(final TrackHolder holder, final int position) {
			holder.bind(tracks.get(position));
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	private final class TrackHolder extends RecyclerView.ViewHolder {
		private final TextView title;
		private final TextView subtitle;
		private AudioItem item;

		TrackHolder(final View view) {
			super(view);
			title = view.findViewById(R.id.title);
			subtitle = view.findViewById(R.id.subtitle);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Reads the field at click time, so a recycled holder acts on the track it
					// shows now.
					playTrack(item);
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					requestTrackInfo(item);
					return true;
				}
			});
		}

		void bind(final AudioItem item) {
			this.item = item;
			title.setText(item.title);
			subtitle.setText(item.subtitle);
		}
	}
}
