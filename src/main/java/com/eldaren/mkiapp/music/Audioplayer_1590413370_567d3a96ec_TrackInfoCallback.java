/*
 * Track-info callback for one item. It removes dialog 3, cancels any toast, copies artist, album
 * and year from the result or empties them, clears the comment, and takes title and URL from the
 * item before trackInfoShown is set.
 */
package com.eldaren.mkiapp.music;

/**
 * Fills the track fields for the captured item, then shows the track info and dialog 2.
 */
final class Audioplayer_1590413370_567d3a96ec_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1590413370_567d3a96ec activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.dismissToasts();
        activity.trackTitle = item.title;
        // A null trackInfo still shows the dialog. Only the item's title and URL are filled in;
        // artist, album and year are left empty.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // trackComment is emptied on both branches, so a comment from an earlier item never
        // carries over.
        activity.trackComment = "";
        activity.trackUrl = item.url;
        activity.showTrackInfo();
        activity.trackInfoShown = true;
        // Audio focus is claimed after the info is shown but before dialog 2 opens.
        activity.claimAudioFocus();
        activity.showDialog(2);
    }

    Audioplayer_1590413370_567d3a96ec_TrackInfoCallback(Audioplayer_1590413370_567d3a96ec activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
