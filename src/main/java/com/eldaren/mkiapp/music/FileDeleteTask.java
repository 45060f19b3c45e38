/*
 * Deletes a batch of paths on AsyncTask's background thread and passes one combined result to the
 * listener on the main thread.
 */
package com.eldaren.mkiapp.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener on the main thread whether all of them
 * are gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteResultListener {
		void onResult(boolean deleted);
	}

	private final DeleteResultListener listener;

	FileDeleteTask(final DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= does not short-circuit, so every path is still tried after one fails. The result
			// is true only if every delete succeeded, and it is true when no paths are given.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		listener.onResult(deleted);
	}
}
