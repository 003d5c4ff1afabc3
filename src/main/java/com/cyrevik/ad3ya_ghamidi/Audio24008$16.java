package com.cyrevik.ad3ya_ghamidi;

/**
 * Track-info load callback for one item. It shows the info on success and records the failed URL
 * only for codes -3 and -1.
 */
final class Audio24008$16 implements TrackInfoLoader.TrackLoadListener {
	final AudioItem item;
	final Audio24008 this$0;

	Audio24008$16(Audio24008 audio24008, AudioItem audioitem)
    {
        this$0 = audio24008;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(AudioSource audiosource)
    {
        this$0.showTrackInfo(item, audiosource);
    }

    @Override
	public final void onLoadFailed(String badUrl, int extra)
    {
		// only error codes -3 and -1 are remembered
		if (extra != -3 && extra != -1)
			return;
		this$0.lastBadUrl = badUrl;
    }
}
