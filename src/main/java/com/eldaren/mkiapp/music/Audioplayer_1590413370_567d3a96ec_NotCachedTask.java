/*
 * Runnable bound to one item that fills the activity's track fields from the item alone, then
 * refreshes the display and opens dialog 2.
 */
package com.eldaren.mkiapp.music;

/**
 * Shows the item with only its title and URL; the other fields are blank. Unlike the track-info
 * callback, it claims audio focus first.
 */
final class Audioplayer_1590413370_567d3a96ec_NotCachedTask implements Runnable {

    final Audioplayer_1590413370_567d3a96ec activity;
    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Any toast still up is cancelled before the dialog is built.
        activity.dismissToasts();
        activity.claimAudioFocus();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackUrl = item.url;
        activity.showTrackInfo();
        // Raised after showTrackInfo and before showDialog(2).
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }

    Audioplayer_1590413370_567d3a96ec_NotCachedTask(Audioplayer_1590413370_567d3a96ec activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }
}
