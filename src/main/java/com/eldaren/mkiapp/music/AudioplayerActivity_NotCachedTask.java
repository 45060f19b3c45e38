/*
 * Default task for a track that is not yet in the cache: it ends the request, hides the loading
 * state, fills the screen's info fields from the item alone and shows the tag dialog.
 */
package com.eldaren.mkiapp.music;

final class AudioplayerActivity_NotCachedTask implements Runnable {
	final AudioplayerActivity activity;


	AudioplayerActivity_NotCachedTask(final AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	/**
	 * removeDialog comes before showDialog(2) so the progress dialog is gone when the tag dialog
	 * appears, and clearPending cancels and forgets the request.
	 */
	@Override
	public final void run() {
		// Same outcome as a null track info result: the title, path and URL come from the item
		// and every other field is left blank.
		this.activity.removeDialog(3);
		AudioplayerActivity.clearPending(this.activity);
		AudioplayerActivity.hideLoadingState(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.path;
		this.activity.infoUrl = this.item.url;
		AudioplayerActivity.updateTrackView(this.activity);
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);
	}

	final AudioItem item;
}
