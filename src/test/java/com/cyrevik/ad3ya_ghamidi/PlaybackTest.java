/*
 * Drives AudioService through the Audio24008 screen as a user would. Rows, buttons, the seek bar
 * and the menu are clicked, then host.settle runs the started services and posted work before the
 * views and the shared service are checked. Every data source gets the same shadow media info,
 * 3000 ms long, so a track ends once the main looper's clock passes 3 s. elapse advances that
 * clock, and tapRow first lays out the list so that its view holders exist.
 */
package com.cyrevik.ad3ya_ghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The player through the screen: rows, buttons, seek bar, modes and menu drive AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final String EXTRA = "com.cyrevik.ad3ya_ghamidi.extra.";
    /**
     * Duration 3000 ms with no preparation delay. Every player shares it, so an error scheduled on
     * it applies to whatever plays next.
     */
    private final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(3000, 0);
    private AppHost host;
    private AudioService service;
    private ActivityController<Audio24008> controller;
    private Audio24008 screen;
    private String[] titles;

    @Before
    public void setUp() {
        // Set before the screen opens, so every player created afterwards reports this info.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> media);
        host = new AppHost();
        service = host.service(AudioService.class);
        titles = host.app.getResources().getStringArray(R.array.Audio24008_track_titles);
        open();
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio24008.class).setup();
        screen = controller.get();
        host.settle();
    }

    private void tapRow(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no view holders, and
        // findViewHolderForAdapterPosition would give null. A tall 2000 px box lets rows further
        // down be laid out too.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void elapse(long millis) {
        // idleFor moves the main looper's clock forward, so timed callbacks such as track
        // completion and scheduled errors run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappingRowsPlaysEachTrack() {
        tapRow(0);
        assertEquals(titles[0], text(R.id.track_title));
        // 0:03 is the 3000 ms duration shown as minutes and seconds.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        tapRow(1);
        assertEquals(titles[1], text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void pauseThenPlayResumesWhereItWas() {
        tapRow(0);
        elapse(1500);
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        tap(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        // The clock moved 1500 ms before the pause, so a resume that keeps its place reports at
        // least 1500.
        assertTrue(service.getCurrentPosition() >= 1500);
    }

    @Test
    public void nextAndPreviousPlayTheNeighbours() {
        tapRow(0);
        tap(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        assertTrue(service.isPlaying());
        tap(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a drag would. 2000 ms then
        // shows as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertTrue(service.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The screen is torn down and built again. The repeat icon must still show repeat-one, and
        // the next taps step on from the kept modes: repeat goes to all songs and shuffle turns
        // off.
        controller.pause().stop().destroy();
        open();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void atATracksEndTheRepeatModeDecides() {
        // Each pass elapses 3500 ms, past the 3000 ms track. With the starting repeat mode, the
        // end of the last track stops playback. After one tap, track 2 plays again. After a second
        // tap, the last track wraps around to the first.
        int last = titles.length - 1;
        tapRow(last);
        elapse(3500);
        assertTrue(service.isStopped());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        tap(R.id.indicator_repeat);
        tapRow(2);
        elapse(3500);
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        tap(R.id.indicator_repeat);
        tapRow(last);
        elapse(3500);
        assertTrue(service.isPlaying());
        assertEquals(titles[0], text(R.id.track_title));
    }

    @Test
    public void menuStopStopsAndRemovesTheNotification() {
        tapRow(0);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // clickMenuItem calls the screen's menu handler, and settle then runs whatever that
        // handler started.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aPlayerErrorStopsAndIsShown() {
        // The error comes at 1000 ms, so elapse(1500) passes it. The title then shows the
        // unable-to-play text with the first track's title.
        media.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        tapRow(0);
        elapse(1500);
        assertTrue(service.isStopped());
        assertEquals(screen.getString(R.string.audio_unable_to_play, titles[0]), text(R.id.track_title));
    }

    @Test
    public void aCachedDownloadPlaysFromItsFile() throws Exception {
        // The first tap streams track 3 and gives its URL. Once the cache map marks that URL
        // downloaded at a temporary file, the second tap must play from the file instead of
        // streaming.
        tapRow(3);
        assertTrue(service.isStreaming());
        String url = service.getCurrentItem().url;
        AudioCacheMap map = AudioCacheService.findCacheMap("audio_cache.dat");
        map.setPath(url, File.createTempFile("cached", ".mp3").getPath());
        map.setDownloaded(url, true);
        tapRow(3);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void aPlayRequestLoadsItsPlaylistThenResumesTheDownload() throws Exception {
        String id = service.getPlaylist().id;
        String url = service.getPlaylist().getItem(3).url;
        AudioCacheMap map = AudioCacheService.findCacheMap("audio_cache.dat");
        map.setPath(url, File.createTempFile("cached", ".mp3").getPath());
        map.setDownloaded(url, true);
        map.setProgress(url, 2000);
        // The playlist is dropped from the service, so the play request must load it again through
        // the PendingIntent before it can play track 3 from the stored progress of 2000.
        service.setPlaylist(null);
        host.start(playRequest(id, 3));
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals(titles[3], service.getNowPlayingText());
        assertTrue(service.getCurrentPosition() >= 2000);
    }

    @Test
    public void aPlayRequestWhoseSavedPlaylistIsGoneGetsTheExpandedOne() {
        String id = service.getPlaylist().id;
        // With the saved file deleted, the play request ends with the five-track expanded playlist
        // instead.
        host.app.deleteFile("Audio24008_playlist.json");
        service.setPlaylist(null);
        host.start(playRequest(id, 1));
        host.settle();
        assertEquals(5, service.getPlaylist().size());
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getNowPlayingText());
    }

    private Intent playRequest(String id, int index) {
        // The playlist id and track index pick the item, and the load intent is wrapped in an
        // immutable PendingIntent that starts the playlist manager.
        return new Intent("com.cyrevik.ad3ya_ghamidi.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYLIST_ID", id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio24008_PlaylistManager.createLoadIntent(host.app, "Audio24008_playlist.json"),
                        PendingIntent.FLAG_IMMUTABLE));
    }
}
