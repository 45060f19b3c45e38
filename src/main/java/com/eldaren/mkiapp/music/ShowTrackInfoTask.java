package com.eldaren.mkiapp.music;

/**
 * Task that shows the track info dialog without any details read from a cached file.
 *
 */
final class ShowTrackInfoTask implements Runnable {

    /**
     * Activity which owns the task
     */
    final Audioplayer_1590413332_b0f25bdc1e outer;

    /**
     * Audio item for which track info is fetched
     */
    final AudioItem item;

    ShowTrackInfoTask(Audioplayer_1590413332_b0f25bdc1e outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Hide progress dialog
        outer.removeDialog(3);
        outer.hideProgress();

        // Show appropriate state
        outer.showTrackInfoState();

        // Same fields as TrackInfoResultCallback, with every text detail blank; only url and
        // duration come from the item.
        outer.trackUrl = item.url;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackExtra = "";
        outer.trackDuration = item.duration;

        outer.updateTrackInfoView();

        // Here showTrackInfoState has already run before these fields changed and before
        // infoLoaded is set.
        outer.infoLoaded = true;

        outer.showDialog(2);
    }
}
