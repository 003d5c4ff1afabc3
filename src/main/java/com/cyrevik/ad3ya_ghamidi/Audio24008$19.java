package com.cyrevik.ad3ya_ghamidi;

import android.widget.Toast;

final class Audio24008$19 implements Runnable {
	final Audio24008 this$0;

    Audio24008$19(Audio24008 audio24008)
    {
        this$0 = audio24008;
    }

    /**
     * Removes dialog 3 and shows a long toast saying track info is unavailable.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
