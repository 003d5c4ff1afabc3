/*
 * Links a track-info lookup for one item to the Audio24008 screen. A loaded source goes to
 * showTrackInfo, and some failures leave their url in lastBadUrl.
 */
package com.cyrevik.ad3ya_ghamidi;

/**
 * Track-info load callback for one item. It shows the info on success and records the failed URL
 * only for NOT_A_STATION and UNREACHABLE.
 */
final class StreamInfoDisplay implements TrackInfoLoader.TrackLoadListener {
	final AudioItem item;
	final Audio24008 activity;

	StreamInfoDisplay(Audio24008 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(AudioSource source)
    {
        activity.showTrackInfo(item, source);
    }

    @Override
	public final void onLoadFailed(String badUrl, int extra)
    {
		// only NOT_A_STATION and UNREACHABLE are remembered
		if (extra != TrackInfoLoader.NOT_A_STATION && extra != TrackInfoLoader.UNREACHABLE)
			return;
		// A TIMED_OUT failure, or any other code, leaves lastBadUrl unchanged.
		activity.lastBadUrl = badUrl;
    }
}
