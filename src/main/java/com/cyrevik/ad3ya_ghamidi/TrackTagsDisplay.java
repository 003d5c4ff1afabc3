/*
 * Fills the Audio24008 screen's track-info fields from a recording's tags, then closes the
 * progress dialog and opens the track-info dialog.
 */
package com.cyrevik.ad3ya_ghamidi;

final class TrackTagsDisplay implements TrackMetadataCallback {
	final AudioItem item;
	final Audio24008 activity;

    TrackTagsDisplay(Audio24008 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Artist, album and year are blanked when metadata is null. The progress dialog is removed
     * before the track-info dialog is shown.
     */
    @Override
    public final void onTrackMetadata(TrackMetadata metaData)
	{
		activity.removeDialog(Audio24008.DIALOG_GET_TRACK_INFO);
		activity.supportInvalidateOptionsMenu();
		// The title always comes from the playlist item, never from the title tag.
		activity.trackInfoTitle = item.title;
		if (metaData != null)
		{
			activity.trackInfoArtist = metaData.artist;
			activity.trackInfoAlbum = metaData.album;
			activity.trackInfoYear = metaData.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Cleared so that no station figures from an earlier stream lookup appear with this
		// recording.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.updateControls();
		// Shown last, once every track-info field has been set.
		activity.showDialog(Audio24008.DIALOG_TRACK_INFO);
	}
}
