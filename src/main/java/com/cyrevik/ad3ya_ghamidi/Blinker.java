/*
 * Repeats a given action on the main looper through a wrapper runnable that re-posts itself each
 * interval while the blinking flag stays true.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval ms on the main thread while blinking is set. The owner posts
 * runnable to start and removes it from handler to stop.
 */
public class Blinker {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public int interval = 500;
    public boolean blinking;

    public Blinker(final Runnable action) {
        // The wrapper checks blinking before it acts, so clearing the flag ends the chain at the
        // next tick even if the callback is not removed. interval is read on every re-post, so a
        // change applies from the next tick.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (blinking) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
