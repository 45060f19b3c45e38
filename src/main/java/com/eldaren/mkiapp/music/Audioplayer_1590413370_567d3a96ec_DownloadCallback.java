package com.eldaren.mkiapp.music;

/**
 * Download callback tied to one audio item. It keeps selected messages and passes the result on
 * together with that item.
 */
final class Audioplayer_1590413370_567d3a96ec_DownloadCallback implements Downloader.DownloadCallback {
    final Audioplayer_1590413370_567d3a96ec this$0;
    final AudioItem val$item;

    @Override
    public final void onStatusChanged(String msg, int loggingNotificationId) {
        // Only STATUS_ERROR and STATUS_CANCELLED update downloadMessage. Messages with any other id are dropped.
        if (loggingNotificationId == Downloader.STATUS_CANCELLED ||
                loggingNotificationId == Downloader.STATUS_ERROR) {
            this$0.downloadMessage = msg;
        }
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        Audioplayer_1590413370_567d3a96ec.handleDownloadResult(this$0, val$item, result);
    }

    Audioplayer_1590413370_567d3a96ec_DownloadCallback(Audioplayer_1590413370_567d3a96ec this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.val$item = item;
    }
}
