/*
 * Shared base for the app's screens. onCreate inflates the subclass's layout and installs
 * R.id.toolbar as the support action bar, showing Up when isParentReachable says so. It reports
 * the toolbar's colors once, after the first layout, and queues onDelayedAdLoad, which onDestroy
 * takes back off the queue. ParentReachability answers the reachability question from the
 * manifest, and the subclass supplies the layout and its flags through the abstract methods.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the app's screens: sets the screen's layout, puts its toolbar up as the action bar
 * and reports the toolbar's colors once it is laid out.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Delay in ms between onCreate and onDelayedAdLoad, so ads load after the screen shows.
     */
    private static final long AD_LOAD_DELAY = 500;

    /**
     * Built on the thread that constructs the activity, which is the main thread, so delayedAdLoad
     * runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Kept as one instance so that onDestroy and onDelayedAdLoad can take exactly this runnable
     * off the handler's queue.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Answers whether one of a screen's parent screens is declared in the manifest, so the
     * toolbar can offer Up. The answer is cached per navigation style, since the manifest does not
     * change while the app runs.
     */
    public static class ParentReachability {

        private final Map<String, Boolean> reachable = new HashMap<>();

        public boolean isReachable(Activity activity, String navigationStyle) {
            // null means the style has not been checked yet; a stored false is a real answer and
            // skips the lookup.
            Boolean cached = reachable.get(navigationStyle);
            if (cached == null) {
                cached = false;
                PackageManager pm = activity.getPackageManager();
                // The cast limits this to AndromoActivity screens; any other Activity throws
                // ClassCastException.
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    // Names are relative to the package, so "HomeActivity" becomes
                    // "com.cyrevik.ad3ya_ghamidi.HomeActivity".
                    String className = activity.getPackageName() + "." + name;
                    // A screen that lists itself as a parent does not count as somewhere to go up
                    // to.
                    if (className.equals(activity.getClass().getName())) {
                        continue;
                    }
                    try {
                        // Throws NameNotFoundException unless the class is declared in the
                        // manifest; the first declared class ends the search with true.
                        pm.getActivityInfo(new ComponentName(activity, className), 0);
                        cached = true;
                        break;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not a screen of this app: keep looking.
                    }
                }
                // Cached even when false, so each style costs at most one pass over the manifest.
                reachable.put(navigationStyle, cached);
            }
            return cached;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, since the toolbar comes from this layout.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            // Deferred to the first layout pass and unregistered at once inside the callback, so
            // onToolbarSwatchReady runs once per onCreate.
            toolbar.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            Drawable background = toolbar.getBackground();
                            // Only a plain ColorDrawable has a single color to report; a gradient,
                            // an image or no background gives -1.
                            int color = background instanceof ColorDrawable
                                    ? ((ColorDrawable) background).getColor() : -1;
                            onToolbarSwatchReady(color, titleColor(toolbar));
                        }
                    });
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    /**
     * The toolbar's title is its first TextView child. -1 when it has none.
     */
    private static int titleColor(Toolbar toolbar) {
        // Children are scanned in order and the first TextView wins, whatever its role.
        for (int i = 0, n = toolbar.getChildCount(); i < n; i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                return ((TextView) child).getCurrentTextColor();
            }
        }
        return -1;
    }

    @Override
    protected void onDestroy() {
        // Without this, a pending ad load could still run after the screen is gone.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Finishes an options menu the subclass has inflated. Unless keepIconColors is set, the
     * action icons are tinted with the toolbar theme's text color, so black artwork shows on the
     * toolbar.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        // Icons keep their own colors when the caller asks for that or when the toolbar theme
        // attribute resolves to 0.
        if (!keepIconColors && toolbarTheme != 0) {
            int color = ThemeUtils.readToolbarColor(ThemeUtils.getTheme(this, toolbarTheme));
            for (int i = 0, n = menu.size(); i < n; i++) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    // mutate keeps the tint from reaching other drawables loaded from the same
                    // resource, and wrap makes tinting work on older platform versions.
                    icon = DrawableCompat.wrap(icon.mutate());
                    DrawableCompat.setTint(icon, color);
                    item.setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Falls back to the window title when there is no support action bar, as when the toolbar is
     * disabled.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Loads the screen's ads, shortly after onCreate. Ads load once: a direct call drops the
     * pending delayed one.
     */
    public void onDelayedAdLoad() {
        // Also called from delayedAdLoad itself, where the runnable is already off the queue and
        // the removal does nothing.
        handler.removeCallbacks(delayedAdLoad);
    }

    /**
     * Called once the toolbar is laid out, with its background color and title text color; -1
     * for either when it has none.
     */
    protected abstract void onToolbarSwatchReady(int color, int bodyTextColor);

    /** Inflates the screen's layout, which holds R.id.toolbar when the toolbar is enabled. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The class names, relative to the package, of the screens this one can go up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /**
     * When false, onCreate skips all toolbar setup and onToolbarSwatchReady is never called.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();
}
