package com.eldaren.mkiapp.music;

/**
 * Callback that handles track info read from the cached file
 *
 */
final class TrackInfoResultCallback implements TrackInfoCallback {

    /**
     * Audio item for which track info is fetched
     */
    final AudioItem item;

    /**
     * The activity which owns the callback
     */
    final Audioplayer_1590413332_b0f25bdc1e outer;

    TrackInfoResultCallback(Audioplayer_1590413332_b0f25bdc1e outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Hide progress dialog
        outer.removeDialog(3);
        outer.hideProgress();

        // All track fields are set before updateTrackInfoView reads them. A null result blanks
        // artist, album and genre so values from a previous track are not shown.
        outer.trackUrl = item.url;
        if (result != null) {
            outer.trackArtist = result.artist;
            outer.trackAlbum = result.album;
            outer.trackGenre = result.genre;
        }
        else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        // trackExtra is always cleared; no result field fills it.
        outer.trackExtra = "";
        outer.trackDuration = item.duration;

        outer.updateTrackInfoView();

        // infoLoaded becomes true only after the view holds the new values.
        outer.infoLoaded = true;

        outer.showTrackInfoState();

        // Finally, show the track info dialog
        outer.showDialog(2);
    }
}
