/*
 * Download callback for module 1590413265_27683bb2d9. It keeps the message of a cancelled or
 * failed download in the owner's lastErrorMessage. Each result goes, with the item the callback
 * was made for, to the owner's static handleDownloadResult, which plays the file or shows that
 * message.
 */
package com.eldaren.mkiapp.music;

/**
 * Bound to one item; each result goes to the owner through handleDownloadResult together with that
 * item.
 */
final class Audioplayer_1590413265_27683bb2d9_DownloadCallback implements Downloader.DownloadCallback
{
    final Audioplayer_1590413265_27683bb2d9 owner;
    final AudioItem item;

    Audioplayer_1590413265_27683bb2d9_DownloadCallback(final Audioplayer_1590413265_27683bb2d9 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onDownloadResult(final DownloadResult result) {
        // Named through the subclass, so the subclass's static helper runs and reads
        // lastErrorMessage, not the base's statusMessage.
        Audioplayer_1590413265_27683bb2d9.handleDownloadResult(this.owner, this.item, result);
    }
    
    @Override
    public final void onStatusChanged(final String message, final int code) {
        // Only STATUS_CANCELLED and STATUS_ERROR record the message; every other code is ignored.
        if (code == Downloader.STATUS_CANCELLED || code == Downloader.STATUS_ERROR) {
            this.owner.lastErrorMessage = message;
        }
    }
}
