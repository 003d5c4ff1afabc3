package com.cyrevik.ad3ya_ghamidi;

final class Audio24008$17 implements TrackMetadataCallback {
	final AudioItem item;
	final Audio24008 this$0;

    Audio24008$17(Audio24008 audio24008, AudioItem audioitem)
    {
        this$0 = audio24008;
        item = audioitem;
    }

    /**
     * Artist, album and year are blanked when metadata is null. Dialog 3 is removed before dialog
     * 2 is shown.
     */
    @Override
    public final void onTrackMetadata(TrackMetadata metaData)
	{
		this$0.removeDialog(3);
		this$0.supportInvalidateOptionsMenu();
		this$0.trackInfoTitle = item.title;
		if (metaData != null)
		{
			this$0.trackInfoArtist = metaData.artist;
			this$0.trackInfoAlbum = metaData.album;
			this$0.trackInfoYear = metaData.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.showingTrackInfo = true;
		this$0.updateControls();
		this$0.showDialog(2);
	}
}
