/*
 * Checks the track-info dialog that a row's context menu opens: tags read from bundled and
 * downloaded recordings, a live station's figures, failures, and cancelling. Tags come from
 * Robolectric's MediaMetadataRetriever shadow, keyed by data source, and live figures from a
 * StationStub on this machine. Lookups run as AsyncTasks, so each test calls finish to wait for
 * them and then runs what they posted on the main looper. entry and finish are static so
 * ScreenTest and RingtoneShareTest can reuse them.
 */
package com.cyrevik.ad3ya_ghamidi;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.*;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The row context menu's track info: tags of bundled recordings, a live station's figures. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Multi-line texts are expected to be joined with the platform's line separator, not a fixed
     * newline.
     */
    private static final String NL = System.lineSeparator();
    private Audio24008 activity;
    private StationStub station;

    @Before
    public void start() {
        AppHost host = new AppHost();
        activity = Robolectric.buildActivity(Audio24008.class).setup().get();
        host.settle();
    }

    @After
    public void stop() {
        // Clears the descriptor transform and the metadata registered by a test, so they cannot
        // leak into the next one.
        DataSource.reset();
        if (station != null) {
            station.stop();
        }
    }

    /** The context-menu entry of a group, built by the row as a long press builds it. */
    static MenuItem entry(Audio24008 activity, int row, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling and idling the main looper make the row's view holder exist before its menu is
        // built.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // A missing entry fails the test with the row and group named, rather than with a null
        // later.
        throw new AssertionError("row " + row + " has no entry of group " + group);
    }

    private void trackInfo(int row) {
        activity.onContextItemSelected(entry(activity, row, 6));
    }

    /** Waits for the running lookups, then runs what they posted. */
    static void finish() throws InterruptedException {
        // The latch task is queued on AsyncTask.SERIAL_EXECUTOR, which runs one task at a time, so
        // it counts down only after the lookups queued before it end; only lookups on that
        // executor are waited for. Idling afterwards delivers their results to the main thread.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shown(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden fields give null, so assertNull in the tests means the field is not shown at all.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private AudioItem item(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Reads the adapter's playlist directly, so tests can change an item's url before opening
        // its track info.
        return ((PlaylistAdapter) list.getAdapter()).playlist.getItem(row);
    }

    /** Marks the remote recording of row 3 downloaded, as a finished download leaves it. */
    private String downloaded() throws Exception {
        File copy = new File(activity.getFilesDir(), "evening.mp3");
        Files.write(copy.toPath(), new byte[1024]);
        // The cache map the app reads is changed in place: first the path of the copy, then the
        // downloaded flag for row 3's address.
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap("audio_cache.dat");
        cacheMap.setPath(item(3).url, copy.getPath());
        cacheMap.setDownloaded(item(3).url, true);
        return copy.getPath();
    }

    @Test
    public void bundledRecordingShowsItsTags() throws Exception {
        // Bundled assets are read through a file descriptor; mapping every descriptor to the key
        // "bundled" makes the metadata added below match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        addMetadata("bundled", METADATA_KEY_TITLE, "Dua Kumayl");
        addMetadata("bundled", METADATA_KEY_ARTIST, "Ghamidi");
        addMetadata("bundled", METADATA_KEY_ALBUM, "Supplications");
        // With no year tag, the expected year 2008 comes from the first four characters of this
        // date.
        addMetadata("bundled", METADATA_KEY_DATE, "20080101T000000.000Z");
        trackInfo(0);
        finish();
        assertEquals("Dua Kumayl", shown(R.id.title_text));
        assertEquals("Ghamidi", shown(R.id.artist_text));
        assertEquals("Supplications", shown(R.id.album_text));
        assertEquals("2008", shown(R.id.year_text));
        // The description is not a tag; it is expected to be shown for bundled recordings even
        // when tags are present.
        assertEquals("A short bundled recording.", shown(R.id.description_text));
    }

    @Test
    public void bundledRecordingWithoutTagsShowsTitleAndDescription() throws Exception {
        trackInfo(1);
        finish();
        assertEquals("Supplication for Travel", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertNull(shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A short bundled recording.", shown(R.id.description_text));
    }

    @Test
    public void downloadedRecordingShowsTheTagsOfItsCopy() throws Exception {
        String copy = downloaded();
        addMetadata(copy, METADATA_KEY_ARTIST, "Ghamidi");
        // Both year and date are set; expecting 2010 shows the year tag wins over the 2008 of the
        // date.
        addMetadata(copy, METADATA_KEY_YEAR, "2010");
        addMetadata(copy, METADATA_KEY_DATE, "20080101T000000.000Z");
        trackInfo(3);
        finish();
        assertEquals("Evening Supplication", shown(R.id.title_text));
        assertEquals("Ghamidi", shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertEquals("2010", shown(R.id.year_text));
    }

    @Test
    public void unreadableRecordingShowsTheFailure() throws Exception {
        // The exception is keyed to the copy's path, so reading its tags throws and the app is
        // expected to show a failure toast instead of a dialog.
        addException(DataSource.toDataSource(downloaded()),
                new IllegalArgumentException("not audio"));
        trackInfo(3);
        finish();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveItemShowsTheStationFigures() throws Exception {
        // Port 0 picks a free port; 32 is the listener limit, 128 the bitrate in kbps, and the
        // last argument the song title shown.
        station = new StationStub(0, 32, 128, "Surah Yasin, part 2");
        // A raw socket joins as a listener and reads some of the stream, so the station has
        // counted it before the lookup; kept open until the lookup ends, it yields the expected 1
        // current, 1 peak and 1 unique listener. The lookup must send a browser User-Agent, since
        // the station answers /7.html with the stream otherwise.
        try (Socket listener = new Socket("127.0.0.1", station.getPort())) {
            listener.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            listener.getInputStream().read(new byte[512]);
            item(4).url = station.getUrl();
            trackInfo(4);
            finish();
        }
        // The expected title is the item's name, a blank line, then the station's song title.
        assertEquals("Live Recitation" + NL + NL + "Surah Yasin, part 2", shown(R.id.title_text));
        assertEquals("Status: online" + NL + "Current listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
                + "Max listeners: 32" + NL + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
    }

    @Test
    public void stationThatIsDownIsNotAskedAgain() throws Exception {
        station = new StationStub(0, 32, 128, "");
        // The address is taken before the station stops, so the lookup meets a closed port.
        item(4).url = station.getUrl();
        station.stop();
        trackInfo(4);
        finish();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());

        // Idling the main looper without finish is enough the second time: a station that failed
        // once is not asked again, and the dialog opens at once with only the name and no station
        // figures.
        trackInfo(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live Recitation", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        Dialog progress;
        // The server socket accepts the connection but sends nothing until the test chooses, so
        // the lookup stays blocked on it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            item(4).url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            trackInfo(4);
            // The task is kept before cancelling, since the test needs it afterwards to check
            // isCancelled.
            TrackInfoTask lookup = activity.pendingTask;
            progress = ShadowDialog.getLatestDialog();
            // accept waits until the lookup has connected, so the cancel lands while its request
            // is in flight.
            try (Socket asked = silent.accept()) {
                progress.cancel();
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(lookup.isCancelled());
                // A late, valid reply is still sent; the assertions below expect it to change
                // nothing: no new dialog, the progress dialog hidden and no toast.
                OutputStream reply = asked.getOutputStream();
                reply.write(("HTTP/1.0 200 OK\r\n\r\n<html><body>1,1,1,32,1,128,Late</body></html>")
                        .getBytes(StandardCharsets.US_ASCII));
            }
            finish();
        }
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
