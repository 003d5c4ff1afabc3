/*
 * Ends a track-info attempt on the Audio24008 screen: closes its progress dialog and tells the
 * user with a long toast.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
	final Audio24008 activity;

    TrackInfoFailureToast(Audio24008 activity)
    {
        this.activity = activity;
    }

    /**
     * Removes the progress dialog and shows a long toast saying track info is unavailable.
     */
    @Override
    public final void run()
    {
        // removeDialog also drops the dialog's saved state, so a later showDialog builds it again.
        activity.removeDialog(Audio24008.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
