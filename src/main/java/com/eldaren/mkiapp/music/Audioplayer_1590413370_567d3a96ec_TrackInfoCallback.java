package com.eldaren.mkiapp.music;

/**
 * Fills the track fields for the captured item, then shows the track info and dialog 2.
 */
final class Audioplayer_1590413370_567d3a96ec_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1590413370_567d3a96ec this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.dismissToasts();
        this$0.trackTitle = val$item.title;
        // A null trackInfo still shows the dialog. Only the item's title and URL are filled in;
        // artist, album and year are left empty.
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackComment = "";
        this$0.trackUrl = val$item.url;
        this$0.showTrackInfo();
        this$0.trackInfoShown = true;
        // Audio focus is claimed after the info is shown but before dialog 2 opens.
        this$0.claimAudioFocus();
        this$0.showDialog(2);
    }

    Audioplayer_1590413370_567d3a96ec_TrackInfoCallback(Audioplayer_1590413370_567d3a96ec this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.val$item = item;
    }
}
