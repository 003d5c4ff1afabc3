/*
 * Launches the app the way a home screen would and records what the first screen shows. It
 * resolves the MAIN/LAUNCHER activity of this package from the manifest, builds that class with
 * Robolectric and settles the host. It then prints the toolbar title, the player status, the
 * visible rows and a native-graphics screenshot before asserting the empty starting state. The
 * fixed 360x640 dp, xxhdpi window sets the screenshot size and how many rows are laid out.
 */
package com.cyrevik.ad3ya_ghamidi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity of this package. It
 * leaves the screen showing, prints what it shows and saves it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // The first match is used; with no launcher activity in the manifest, get(0) throws and
        // the test fails.
        ResolveInfo info = host.app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // The class is loaded by the name the manifest gives, so the test follows whichever
        // activity is declared as the launcher rather than a fixed class.
        Activity screen = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        host.settle();

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        String title = text(screen, R.id.track_title);
        String times = text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total);
        boolean play = screen.findViewById(R.id.play).getVisibility() == View.VISIBLE;
        boolean pause = screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Only rows laid out within the 640 dp window are children, so the final assertion also
        // requires every bundled title to fit on the first screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        System.out.println("Toolbar: " + toolbar.getTitle());
        System.out.println("Controls: " + title + "  " + times + "  [" + (play ? "Play" : "")
                + (pause ? "Pause" : "") + "]");
        for (String row : rows) {
            System.out.println("Row: " + row);
        }
        View decor = screen.getWindow().getDecorView();
        // The decor view already has its size from setup; NATIVE graphics mode makes draw produce
        // real pixels in the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // The path is relative to the working directory; the result of mkdirs is not checked, so a
        // folder that cannot be made shows up as a failure when the stream opens.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");

        assertEquals(screen.getString(R.string.Audio24008_activity_title), toolbar.getTitle().toString());
        assertEquals(screen.getString(R.string.no_track), title);
        // With no track chosen, both the elapsed and total times are expected to read 0:00.
        assertEquals("0:00 / 0:00", times);
        assertTrue("play shown", play);
        assertFalse("pause hidden", pause);
        assertArrayEquals(screen.getResources().getStringArray(R.array.Audio24008_track_titles), rows.toArray());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
