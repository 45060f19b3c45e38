/*
 * Handles download requests one at a time on IntentService's worker thread, while onStartCommand
 * runs on the main thread. The two threads share the concurrent cancelled set: a CANCEL marks its
 * URI at once, the transfer polls that mark, and the end of a request removes it. download picks
 * the outcome and may put ERROR_MESSAGE on the result intent, which onHandleIntent then
 * broadcasts.
 */
package com.eldaren.mkiapp.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request after another, reporting DOWNLOADING and
 * PROGRESS on the way; each request ends with DOWNLOADED, CANCELLED or ERROR. Every broadcast
 * echoes the request's extras.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.example.app.music.FileDownloader.action.CANCEL";
	/** The least time between two PROGRESS broadcasts of a transfer. */
	private static final long PROGRESS_INTERVAL = 500;

	/** URIs whose download is to stop. A CANCEL adds its URI; the download of that URI takes it. */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A CANCEL is recorded here at once, so that the transfer under way sees it, and then queued
	 * like any request.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra("com.example.app.music.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String uri = intent.getStringExtra("com.example.app.music.extra.FROM_URI");
		// Every broadcast carries CATEGORY_DEFAULT, so it only matches receivers whose filter
		// lists that category.
		Intent result = new Intent().putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Still there when no download of the URI was left to end with CANCELLED.
			if (cancelled.remove(uri)) {
				send(result, "CANCELLED");
			}
			return;
		}
		String outcome = download(uri, intent, result);
		// Removing the mark consumes a cancel that came before or during this transfer, so the
		// CANCEL intent still queued behind it finds nothing and sends no second CANCELLED.
		cancelled.remove(uri);
		send(result, outcome);
	}

	/** Returns how the download ended: DOWNLOADED, CANCELLED or ERROR, with ERROR_MESSAGE on result. */
	private String download(final String uri, final Intent intent, final Intent result) {
		File file = new File(intent.getStringExtra("com.example.app.music.extra.TO_PATH"));
		// A cancel that arrived while this request waited in the queue ends it before any network
		// or file work.
		if (cancelled.contains(uri)) {
			return "CANCELLED";
		}
		// Unless told to overwrite it, a file already there is the download.
		if (file.exists() && !intent.getBooleanExtra("com.example.app.music.extra.OVERWRITE", false)) {
			return "DOWNLOADED";
		}
		send(result, "DOWNLOADING");
		// Bytes go to a .part file next to the target and replace it only when the transfer is
		// complete, so TO_PATH never holds a partial download.
		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra("com.example.app.music.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return error(result, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.app.music.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, in lower case. For example,
			// "Audio/MPEG; charset=x" is looked up as "audio/mpeg", so entries in the list must be
			// lower case to match.
			if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				return error(result, "Unacceptable MIME type " + type);
			}
			// An unknown length of -1 is reported as TOTAL_BYTES 0.
			long total = Math.max(connection.getContentLength(), 0);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				long progress = 0;
				// Because shown starts at 0, the first chunk always sends PROGRESS. After that, at
				// most one is sent per 500 ms: for chunks at 0, 200 and 600 ms after the first
				// send, only the first and the third are sent.
				long shown = 0;
				for (int count; (count = in.read(buffer)) != -1;) {
					// The check runs after each read, so a cancel ends the transfer within one
					// chunk; the finally blocks close the file and delete the .part file.
					if (cancelled.contains(uri)) {
						return "CANCELLED";
					}
					out.write(buffer, 0, count);
					progress += count;
					long now = System.currentTimeMillis();
					if (now - shown >= PROGRESS_INTERVAL) {
						shown = now;
						send(new Intent(result).putExtra("com.example.app.music.extra.PROGRESS_BYTES", progress).putExtra("com.example.app.music.extra.TOTAL_BYTES", total), "PROGRESS");
					}
				}
			} finally {
				out.close();
			}
			if (!part.renameTo(file)) {
				return error(result, "Unable to write " + file);
			}
			return "DOWNLOADED";
		} catch (IOException | RuntimeException exception) {
			// An exception while the URI is marked cancelled is reported as CANCELLED, not ERROR.
			return cancelled.contains(uri) ? "CANCELLED" : error(result, exception.toString());
		} finally {
			// After a successful rename the .part file no longer exists, so this only removes what
			// is left after a failure or a cancel.
			part.delete();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String error(final Intent result, final String message) {
		// The message goes on the shared result intent, which is broadcast as ERROR. The earlier
		// DOWNLOADING and PROGRESS broadcasts were sent as copies and do not carry it.
		result.putExtra("com.example.app.music.extra.ERROR_MESSAGE", message);
		return "ERROR";
	}

	/** Broadcasts a copy of base, since the local broadcast keeps the intent until it is delivered. */
	private void send(final Intent base, final String name) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(base).setAction("com.example.app.music.FileDownloader.broadcast." + name));
	}
}
