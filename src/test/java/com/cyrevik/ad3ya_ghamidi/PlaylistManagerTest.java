/*
 * Checks how Audio24008_PlaylistManager loads, expands and saves the playlist file as the screen
 * uses it. start builds and sets up the screen, then settles the host so the manager's queued work
 * runs. rows reads the titles held by the adapter's playlist, and saveFile writes a one-item
 * playlist JSON with a chosen savedAt time to the private file. After each step, the manager's
 * status is read back through getStatus.
 */
package com.cyrevik.ad3ya_ghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager as the screen drives it: load, expand, save, cancel, refresh and restart.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String FILE = "Audio24008_playlist.json";
    private static final String ACTION = "com.cyrevik.ad3ya_ghamidi.Audio24008.PlaylistManager.action.";
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    private ActivityController<Audio24008> start() {
        ActivityController<Audio24008> controller = Robolectric.buildActivity(Audio24008.class).setup();
        host.settle();
        return controller;
    }

    private static List<String> rows(Audio24008 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Titles are read through the adapter's playlist, limited to the adapter's item count.
        Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    private void saveFile(long savedAt, String title) throws IOException {
        // The item's URL points at port 9 on the loopback address and is never fetched here. Only
        // its title is checked.
        String json = "{\"id\":\"Audio24008/playlist_234867_62321_24008\",\"folder\":\"Audio24008\",\"savedAt\":"
                + savedAt + ",\"items\":[{\"url\":\"http://127.0.0.1:9/a.mp3\",\"title\":\"" + title
                + "\",\"type\":\"url\"}]}";
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private PlaylistManagerStatus status() {
        return Audio24008_PlaylistManager.getStatus(host.app);
    }

    @Test
    public void firstStartExpandsAndSavesAndTheNextStartLoadsTheSavedFile() throws IOException {
        List<String> shipped = rows(start().get());
        assertEquals(5, shipped.size());
        assertEquals("Morning Supplication", shipped.get(0));
        assertEquals(PlaylistManagerStatus.SAVED, status());
        assertTrue(host.app.getFileStreamPath(FILE).exists());

        // A savedAt of now keeps the file fresh, so the next start loads it and shows its single
        // title instead of expanding again.
        saveFile(System.currentTimeMillis(), "Local recording");
        assertEquals(List.of("Local recording"), rows(start().get()));
    }

    @Test
    public void aStaleFileIsExpandedAgain() throws IOException {
        // Backdated by 25 hours, which is 90,000,000 ms; the 1000L makes the product a long. Such
        // a file is expanded again into the five shipped rows.
        saveFile(System.currentTimeMillis() - 25 * 3600 * 1000L, "Old recording");
        assertEquals(5, rows(start().get()).size());
        assertEquals(PlaylistManagerStatus.SAVED, status());
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpanded() {
        Audio24008 activity = start().get();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Before settling, the queued expand has not run, so the item's action view is still
        // expanded. After settle it collapses, and the status is SAVED.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistManagerStatus.SAVED, status());
    }

    @Test
    public void stopSavesAndRestartReloads() {
        ActivityController<Audio24008> controller = start();
        controller.pause().stop();
        // Stopping the screen starts a SAVE, which is taken off the queue and run. The restart
        // must queue a LOAD, which peek reads without removing it.
        Intent save = org.robolectric.Shadows.shadowOf(host.app).getNextStartedService();
        assertEquals(ACTION + "SAVE", save.getAction());
        host.start(save);
        controller.restart();
        assertEquals(ACTION + "LOAD", org.robolectric.Shadows.shadowOf(host.app).peekNextStartedService().getAction());
    }

    @Test
    public void aLoadWithoutFileNameEndsInErrorLoading() {
        List<Intent> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.cyrevik.ad3ya_ghamidi.Audio24008.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        // An empty file name makes the load end in ERROR_LOADING, and exactly one ERROR broadcast
        // carries that status name.
        Intent load = Audio24008_PlaylistManager.createLoadIntent(host.app, "");
        host.start(load);
        host.settle();
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
        assertEquals(1, errors.size());
        assertEquals("ERROR_LOADING", errors.get(0).getStringExtra("com.cyrevik.ad3ya_ghamidi.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void aCancelBeforeTheQueuedExpandEndsInCancelledExpanding() {
        start();
        // A separate manager instance outside AppHost. The CANCEL goes through onStartCommand,
        // then the EXPAND is handled directly, as if it had been queued behind the cancel.
        Audio24008_PlaylistManager manager = Robolectric.buildService(Audio24008_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        Intent expand = new Intent(ACTION + "EXPAND");
        manager.onHandleIntent(expand);
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status());
    }
}
