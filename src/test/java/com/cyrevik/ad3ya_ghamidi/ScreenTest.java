/*
 * Tests parts of the main screen that are not tied to one menu action: the go-to toast, playback
 * started by a launch extra, the blinking time while paused, what survives a rotation, and the
 * download and delete entries of a row's context menu. Each test opens its own screen through
 * open, which keeps the controller so a test can recreate the activity. The download tests serve
 * one recording from a local HttpServer, write a saved playlist pointing at it, then poll the
 * cache service until the file is on disk; tearDown stops that server.
 */
package com.cyrevik.ad3ya_ghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen's own parts: the menu's go-to toast, autoplay, the paused blink, what a rotation
 * keeps, and the download entries of a row's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private AppHost host;
    private ActivityController<Audio24008> controller;
    private Audio24008 screen;
    private HttpServer server;

    @Before
    public void setUp() {
        // Every media source reports a 3000 ms duration and no preparation delay, so playback can
        // start with no real audio behind it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Only the download tests create a server, so it is null in the other tests.
        if (server != null) {
            server.stop(0);
        }
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio24008.class, intent).setup();
        screen = controller.get();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns the row's context-menu group ids in menu order. Scrolling and idling first make sure
     * the row has a bound view holder; without them findViewHolderForAdapterPosition can give null
     * for a row off screen.
     */
    private List<Integer> groups(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenu menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        open(null);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLaunchingIntentsTrackPlaysOnceTheServiceIsThere() {
        // The extra asks for index 2; the test then expects the service to be playing that index
        // and the title view to match the service's now-playing text.
        open(new Intent(host.app, Audio24008.class).putExtra("AutoPlayTrack", 2));
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getNowPlayingText(), text(R.id.track_title));
    }

    @Test
    public void thePausedTimeBlinksAndARotationKeepsTheStatusAndAnOpenTrackInfo() throws InterruptedException {
        open(new Intent(host.app, Audio24008.class).putExtra("AutoPlayTrack", 0));
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        View time = screen.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        // Three samples 600 ms apart must catch both states, so the time view has to change its
        // visibility at least once within 1.8 s while paused.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            seen.add(time.getVisibility());
        }
        assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));

        // The track-info lookup for row 1 is finished before recreate, so the new activity must
        // show the filled-in dialog again rather than start a new lookup.
        screen.onContextItemSelected(TrackInfoTest.entry(screen, 1, 6));
        TrackInfoTest.finish();
        controller.recreate();
        screen = controller.get();
        host.settle();
        String[] titles = screen.getResources().getStringArray(R.array.Audio24008_track_titles);
        // The status still names row 0, the track that was paused, after the activity is rebuilt.
        assertEquals(titles[0], text(R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    /**
     * Opens the screen on a saved playlist of one recording served on this machine and downloads
     * it with the row's Download entry. Returns the recording's address.
     */
    private String downloadThroughTheScreen() throws Exception {
        // Port 0 lets the system pick a free port; the handler declares 2048 bytes and sends
        // exactly that many zero bytes.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2048);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2048]);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        // The playlist file is written before the screen opens, so the screen starts from this one
        // remote item instead of the bundled list.
        try (FileOutputStream out = host.app.openFileOutput("Audio24008_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{\"id\":\"Audio24008/playlist_234867_62321_24008\",\"savedAt\":" + System.currentTimeMillis()
                    + ",\"items\":[{\"url\":\"" + url + "\",\"title\":\"Local\",\"type\":\"url\"}]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        open(null);
        // A remote row that is not downloaded is expected to offer exactly these groups in this
        // order; 12 is the Download entry selected next.
        assertEquals(List.of(6, 1, 2, 3, 4, 14, 11, 12), groups(0));
        screen.onContextItemSelected(TrackInfoTest.entry(screen, 0, 12));
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The download runs off the main thread, so the loop polls for up to 10 s and settles
        // between checks so that callbacks posted from the download run.
        long end = System.currentTimeMillis() + 10000;
        while (cache.getItem(url).status != CacheItem.Status.DOWNLOADED && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            host.settle();
        }
        // 2048 matches the body the server sends, so a short or partial file fails here.
        assertEquals(2048, new File(cache.getCachedPath(url)).length());
        return url;
    }

    @Test
    public void aDownloadedRowOffersDeleteWhichRemovesTheFile() throws Exception {
        String url = downloadThroughTheScreen();
        File file = new File(host.service(AudioCacheService.class).getCachedPath(url));
        // Once downloaded, the row is expected to offer group 19, the delete entry, and no longer
        // group 11.
        assertTrue(groups(0).contains(19));
        assertFalse(groups(0).contains(11));

        screen.onContextItemSelected(TrackInfoTest.entry(screen, 0, 19));
        TrackInfoTest.finish();
        assertFalse(file.exists());
        assertFalse(host.service(AudioCacheService.class).isCached(url));
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedAgainAfterTheCacheSync() throws Exception {
        String url = downloadThroughTheScreen();
        // The file is removed behind the cache's back; only the recreate and the lookups it
        // queues, awaited by TrackInfoTest.finish, should bring the cache in line.
        assertTrue(new File(host.service(AudioCacheService.class).getCachedPath(url)).delete());
        controller.recreate();
        screen = controller.get();
        host.settle();
        TrackInfoTest.finish();
        assertFalse(host.service(AudioCacheService.class).isCached(url));
        assertTrue(groups(0).contains(11));
    }
}
