package com.cyrevik.ad3ya_ghamidi;

/**
 * Fallback display that sets only title and description. Artist, album, year and shoutcast are
 * always cleared.
 */
final class Audio24008$18 implements Runnable {
	final AudioItem item;
	final Audio24008 this$0;

    Audio24008$18(Audio24008 audio24008, AudioItem audioitem)
    {
        this$0 = audio24008;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.supportInvalidateOptionsMenu();
        this$0.updateControls();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
