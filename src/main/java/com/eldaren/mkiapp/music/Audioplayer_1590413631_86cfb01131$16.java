package com.eldaren.mkiapp.music;

final class Audioplayer_1590413631_86cfb01131$16 implements Downloader.DownloadCallback
{
    final Audioplayer_1590413631_86cfb01131 owner;
    final AudioItem val$a;

    Audioplayer_1590413631_86cfb01131$16(Audioplayer_1590413631_86cfb01131 audioplayer, AudioItem audioitem)
    {
            owner = audioplayer;
            val$a = audioitem;
    }

    @Override
    public final void onDownloadResult(DownloadResult playlistevent)
    {
            Audioplayer_1590413631_86cfb01131.access$3300(owner, val$a, playlistevent);
    }

    @Override
    public final void onStatusChanged(String s, int i)
    {
            // Only error codes -3 and -1 store the message on the owner; any other code is
            // ignored.
            if(i == -3 || i == -1)
                    owner.errorMessage = s;
    }
}
