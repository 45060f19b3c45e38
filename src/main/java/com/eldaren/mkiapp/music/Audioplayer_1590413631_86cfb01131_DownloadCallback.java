/*
 * Passes one item's download outcome to its owning player screen. The result goes to
 * handleDownloadResult along with the item captured at construction, while a status change only
 * records a message on the owner, so a cancel or error message seen before the result is played
 * along with it.
 */
package com.eldaren.mkiapp.music;

final class Audioplayer_1590413631_86cfb01131_DownloadCallback implements Downloader.DownloadCallback
{
    final Audioplayer_1590413631_86cfb01131 owner;
    final AudioItem item;

    Audioplayer_1590413631_86cfb01131_DownloadCallback(Audioplayer_1590413631_86cfb01131 owner, AudioItem item)
    {
            this.owner = owner;
            this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult result)
    {
            Audioplayer_1590413631_86cfb01131.handleDownloadResult(owner, item, result);
    }

    @Override
    public final void onStatusChanged(String message, int code)
    {
            // Only STATUS_CANCELLED and STATUS_ERROR store the message on the owner; any other
            // code is ignored.
            if(code == Downloader.STATUS_CANCELLED || code == Downloader.STATUS_ERROR)
                    owner.errorMessage = message;
    }
}
