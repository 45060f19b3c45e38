package com.eldaren.mkiapp.music;

/**
 * Shows the item with only its title and URL; the other fields are blank. Unlike the track-info
 * callback, it claims audio focus first.
 */
final class Audioplayer_1590413370_567d3a96ec_NotCachedTask implements Runnable {

    final Audioplayer_1590413370_567d3a96ec this$0;
    final AudioItem val$item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.dismissToasts();
        this$0.claimAudioFocus();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackUrl = val$item.url;
        this$0.showTrackInfo();
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }

    Audioplayer_1590413370_567d3a96ec_NotCachedTask(Audioplayer_1590413370_567d3a96ec this$0, AudioItem item)
    {
        super();
        this.this$0 = this$0;
        this.val$item = item;
    }
}
