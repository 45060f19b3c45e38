package com.eldaren.mkiapp.music;

final class Audioplayer_1590413631_86cfb01131_DownloadCallback implements Downloader.DownloadCallback
{
    final Audioplayer_1590413631_86cfb01131 owner;
    final AudioItem val$a;

    Audioplayer_1590413631_86cfb01131_DownloadCallback(Audioplayer_1590413631_86cfb01131 audioplayer, AudioItem audioitem)
    {
            owner = audioplayer;
            val$a = audioitem;
    }

    @Override
    public final void onDownloadResult(DownloadResult playlistevent)
    {
            Audioplayer_1590413631_86cfb01131.handleDownloadResult(owner, val$a, playlistevent);
    }

    @Override
    public final void onStatusChanged(String s, int i)
    {
            // Only STATUS_CANCELLED and STATUS_ERROR store the message on the owner; any other code is
            // ignored.
            if(i == Downloader.STATUS_CANCELLED || i == Downloader.STATUS_ERROR)
                    owner.errorMessage = s;
    }
}
