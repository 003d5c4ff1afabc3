/*
 * Opens the Audio24008 track-info dialog for an item using only its playlist title and
 * description, without any tags.
 */
package com.cyrevik.ad3ya_ghamidi;

/**
 * Fallback display that sets only title and description. Artist, album, year and shoutcast are
 * always cleared.
 */
final class UntaggedTrackDisplay implements Runnable {
	final AudioItem item;
	final Audio24008 activity;

    UntaggedTrackDisplay(Audio24008 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio24008.DIALOG_GET_TRACK_INFO);
        activity.supportInvalidateOptionsMenu();
        activity.updateControls();
        // Every other field is reset, so nothing from an earlier track carries over into the
        // dialog.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio24008.DIALOG_TRACK_INFO);
    }
}
