package com.cyrevik.ad3ya_ghamidi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad, so the
 * content-ad layout stays empty and hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Leaves the screen's content-ad layout empty and GONE. */
    public static void showContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /** The real service refreshes its ads when a screen restarts; without ads there is nothing to refresh. */
    public static void onActivityRestart() {
    }
}
