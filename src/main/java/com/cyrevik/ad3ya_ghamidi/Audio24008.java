/*
 * Shows one audio playlist with playback controls, and lets the user play, download or share its
 * tracks or set them as system sounds. The playlist is built from resource arrays in onCreate, or
 * is loaded and expanded by the Audio24008_PlaylistManager service, which answers with local
 * broadcasts that PlaylistManagerReceiver handles by swapping in the new list. Between onStart and
 * onStop the activity is bound to AudioService for playback and to AudioCacheService for
 * downloads, and it listens for their broadcasts. It keeps the seek bar, times, title, buttons and
 * list rows in step with the player, and a CacheSyncTask reconciles cache entries with the files
 * on storage. Per-track actions come from a context menu whose group id names the action and whose
 * item id carries the row position.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio24008 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Ids for the managed dialogs: showDialog and removeDialog take them, onCreateDialog builds
     * each dialog and onPrepareDialog fills it with the current track info or starts the lookup.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean firstLaunch = true;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate by full class
     * name; stays -1 when it is not listed, and is passed to ActivityTitles as the fallback share
     * title.
     */
    int classIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is compared
     * with the no_track string to decide whether a title is already showing, and it is saved with
     * the instance state.
     */
    private String statusText;

    /**
     * Static, so every instance of this activity shares one reachability checker.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Created once by showToast and then reused, so a new message replaces the one on screen
     * rather than queueing behind it.
     */
    private Toast toast = null;

    /**
     * Both colors keep this starting value until applyToolbarColors runs at the end of onCreate.
     * normalColor paints the play, pause, previous and next buttons and the text; tintColor paints
     * the shuffle and repeat indicators in their off state.
     */
    private int normalColor = -536870913;
    private int tintColor = -536870913;

    private int toolbarColor;

    /**
     * Obtained in onCreate; all three receivers below are registered with it in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is non-null only while it is registered, which lets onStart skip
     * registering it twice and onStop unregister only what is there.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Taken from the binder in cacheConnection; the reference is kept after a disconnect, so code
     * that reads it checks for null rather than for the bound flag.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart and again on connection, so onStop
     * unbinds only when a bind succeeded.
     */
    private boolean cacheServiceBound;

    /**
     * serviceBound becomes true once playerConnection connects; serviceBindRequested becomes true
     * as soon as bindService is called, so onStart does not bind twice while the connection is
     * pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null when the options menu has no refresh item; refreshSpinning remembers a spinner request
     * made before the menu existed so onCreateOptionsMenu can show it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;

    private PlaylistLoader pendingLoader;

    /**
     * These switches decide which entries onCreateItemContextMenu offers and whether
     * onCreateOptionsMenu keeps the share action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is saved with the instance
     * state.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist comes from the playlist manager service rather than straight from
     * resources; it decides whether onStop saves and onRestart reloads the list.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList and playerConnection start track 0 once both the playlist and the
     * player service are ready, and then clear it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedForConfig;

    private Playlist playlist;

    /**
     * Track to start once the player is ready, taken from the launching intent's AutoPlayTrack
     * extra; -1 means none, and it goes back to -1 after the first attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a request that is
     * waiting for a permission or for the write-settings screen; -1 in both means nothing is
     * pending.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Flipped by each run of the blink runnable, so the current-time label alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the activity, so it posts to the main thread; task callbacks use it to touch
     * dialogs and views.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    private CacheSyncTask cacheSyncTask;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info dialog, saved across recreation and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while the track info dialog should be showing; the dialog's OK and cancel handlers
     * clear it, and it is saved so the dialog is restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; onPrepareDialog for DIALOG_GET_TRACK_INFO reads it to pick
     * the lookup, and it is parcelled into the saved state while set.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Stream URL that isNewUrl compares against; volatile, so a write made on another thread is
     * seen by the next read here.
     */
    volatile String lastBadUrl;

    /**
     * Returns true when the telephony service is unavailable; otherwise a device whose phone type
     * is PHONE_TYPE_NONE counts as having no phone, which hides the ringtone entry and makes
     * setAsSound refuse a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
    }

    /**
     * From API 23 (M) on, writing system settings needs the user's grant, so ask Settings.System;
     * on older releases the install-time permission is enough and the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Shows a message with an OK button and a Cancel button that share the same listener.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers type and index, then asks the user to open the system write-settings screen.
     * onActivityResult picks the request up again under code 50; declining or cancelling the
     * dialog drops it.
     */
    private void requestWriteSettings(int type, int index) {
        pendingPermissionRequestCode = type;
        pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry rather than on the whole list.
                                intent.setData(Uri.parse("package:com.cyrevik.ad3ya_ghamidi"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound, after write-settings access: type 1, 2 or 3 is also used as
     * the storage permission request code, so onRequestPermissionsResult can tell which sound type
     * to set. The pending pair is stored first; if permission is already held the sound is set at
     * once and the pair is cleared, otherwise it waits for the permission result.
     */
    private void handleSetSound(int type, int index) {
        pendingPermissionRequestCode = type;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, explain first and request only
            // after OK; otherwise request straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio24008.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Any type outside 1 to 3 sets nothing, but the pending pair is still cleared below.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * A cached file counts only while the cache service is bound and the path is non-empty and
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the files on
     * storage and with the player's state. It returns true when it changed an entry, and
     * onPostExecute then redraws the list. The player branch does the same file checks as the
     * no-player branch and also restarts queued downloads and writes play status for the current
     * track.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by syncCache before execute; the task reads the playlist, services and views through
         * it.
         */
        Audio24008 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.audioCacheService == null) {
                return false;
            }
            boolean changed = false;
            // Storage that is mounted read-write or read-only counts as readable; in any other
            // state every cached file is treated as missing.
            String state = Environment.getExternalStorageState();
            boolean haveAccess = Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            // Queued downloads are restarted only on Wi-Fi.
            boolean onWifi = NetworkUtils.isWifiConnected();

            if (activity.audioService != null) {
                // When the player holds another playlist, currentItem is AudioItem.empty(), so no
                // row in this pass is the current one.
                boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = playingPlaylist
                    ? activity.audioService.getCurrentItem()
                    : AudioItem.empty();

                int n = activity.playlist.size();
                for (int i = 0; i < n; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String itemUrl = item.url;
                        // Matches the current track by normalized URL, ignoring case, so
                        // differently written forms of one URL still match.
                        boolean isCurrent = currentItem != null && item.url != null
                                && currentItem.url != null
                                && AudioItem.normalizeUrl(item.url).equalsIgnoreCase(
                                    AudioItem.normalizeUrl(currentItem.url));
                        if (activity.audioCacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                            boolean fileExists;
                            // A kept entry whose file is gone loses its keep flag. An unkept
                            // DOWNLOADED entry becomes kept when its file exists and falls back to
                            // NONE when it does not; either way the list needs redrawing.
                            if (cacheItem.keep) {
                                fileExists = haveAccess
                                        && activity.isCachedFileAvailable(cacheItem.filePath);
                                if (!fileExists) {
                                    activity.audioCacheService.setItemKeep(itemUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                fileExists = haveAccess
                                        && activity.isCachedFileAvailable(cacheItem.filePath);
                                if (fileExists) {
                                    activity.audioCacheService.setItemKeep(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUrl,
                                            CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // With Wi-Fi, a QUEUED entry is queued again if the item can be
                            // downloaded and is not a live stream. Away from the current track, or
                            // when the player holds another list, a PLAYING or STREAMING status is
                            // reset to STOPPED.
                            if (onWifi && status == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.streamInfo.isLive()) {
                                    activity.audioCacheService.queueDownload(item.url);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
                                    (!playingPlaylist || !isCurrent)) {
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry mirrors the player: STREAMING or PLAYING while
                        // it plays, depending on whether it streams, and PAUSED while paused; a
                        // stopped player leaves it as it is.
                        if (playingPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a bound player only the file-existence checks run; play statuses are
                // left untouched.
                int n = activity.playlist.size();
                for (int i = 0; i < n; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String itemUrl = item.url;
                        if (activity.audioCacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                            boolean fileExists;
                            if (cacheItem.keep) {
                                fileExists = haveAccess
                                        && activity.isCachedFileAvailable(cacheItem.filePath);
                                if (!fileExists) {
                                    activity.audioCacheService.setItemKeep(itemUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                fileExists = haveAccess
                                        && activity.isCachedFileAvailable(cacheItem.filePath);
                                if (fileExists) {
                                    activity.audioCacheService.setItemKeep(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUrl,
                                            CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean changed) {
            // A cancelled run leaves the list alone even if it changed entries, since a newer run
            // will redraw it.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Starts a fresh CacheSyncTask, cancelling one that is still running.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // An AsyncTask can execute only once, so each sync needs a new instance.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Stores the first fully visible row (0 when none is), the playlist's player state and its
     * current track in this activity's private preferences; refreshList reads listIndex back to
     * restore the scroll position. Without a layout manager nothing is written.
     */
    void savePlaylistState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts blinking only when the blinker is idle, so repeated pause events do not post its
     * runnable more than once.
     */
    private void showTitleBlink() {
        if (titleBlinker != null) {
            Blinker blinker = titleBlinker;
            if (!blinker.blinking) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.blinking = true;
            }
        }
    }

    /**
     * Besides cancelling the pending blink step, forces the time label visible so it is not left
     * hidden half way through a blink.
     */
    private void hideTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            Blinker blinker = titleBlinker;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.blinking = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run toggles the current-time label; blinkVisible gives the state to apply next.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks up the seek bar on each call, since onStop drops the field. With no player, or a
     * player on another list, everything is reset to zeros and the no_track title. Otherwise the
     * bar spans the track's duration, the position and times are shown (-1 means unknown and shows
     * 0:00), the ticker starts if playing, and the seek listener is installed again.
     */
    void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service's now-playing text is shown only when no real title is showing yet, so a
            // title set by a broadcast is not overwritten.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int total = audioService.getDuration();
            setTotalTime(total != -1 ? TimeFormat.format(total) : "0:00");
            if (audioService.isPlaying()) {
                // The ticker then reposts itself every 1000 ms for as long as the player keeps
                // playing.
                seekBar.postDelayed(progressTicker, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; the setProgress calls made by this class also fire
                // this callback with fromUser false.
                if (fromUser) {
                    if (audioService != null) {
                        // The time label follows the thumb even when the player is on another
                        // list, but only this list's playback is seeked.
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayButtons(audioService.isPlaying());
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The pause button shows only when playing is true and the player holds this playlist; in
     * every other case the play button shows. For example, playing=true while the service plays
     * another list still shows play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in tintColor to read as off; SHUFFLE keeps the current
     * icon in normalColor; any other value falls back to the off look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in tintColor; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain repeat icon, both in normalColor; any other value falls back to the
     * off look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * When the cache service connects, the shared cache file is made current. If a different,
     * named file was current, its map is registered and saved before switching; if there is no
     * loaded map, the switch is made directly. The per-activity cache file is then merged into it
     * by AudioCacheLoader, unless it has been marked not found or is already current. The final
     * sync redraws download state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName != null
                                && audioCacheService.currentFileName.length() > 0) {
                            AudioCacheService.registerCacheMap(audioCacheService.currentFileName,
                                    audioCacheService.cacheMap);
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.setCurrentFile("audio_cache.dat", false);
                        } else {
                            audioCacheService.setCurrentFile("audio_cache.dat", true);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile("audio_cache.dat", false);
                }
            }
            if ("Audio24008_cache.dat".length() > 0) {
                if (!AudioCacheService.isMarkedNotFound(audioCacheService, "Audio24008_cache.dat")) {
                    if (!"Audio24008_cache.dat".equals(audioCacheService.currentFileName)) {
                        Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                        intent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME", "Audio24008_cache.dat");
                        intent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.MERGE_AND_DELETE", true);
                        audioCacheService.startService(intent);
                    }
                }
            }
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears only the bound flag and the pending loader; audioCacheService keeps its last
            // value.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    // Ticking progress.
    private Runnable progressTicker = new Runnable() {
        // Moves the seek bar and time once a second while playing; it stops reposting when the
        // player stops, when the service is gone, or after onStop nulls seekBar.
        @Override
        public void run() {
            if (audioService == null ||
                    seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTicker, 1000);
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing how old a saved
     * copy may be. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.cyrevik.ad3ya_ghamidi.Audio24008.PlaylistManager.action.LOAD", null, this,
                Audio24008_PlaylistManager.class);
        intent.putExtra("com.cyrevik.ad3ya_ghamidi.PlaylistManager.extra.FILENAME", "Audio24008_playlist.json");
        intent.putExtra("com.cyrevik.ad3ya_ghamidi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Turns a RingtoneManager type into its label for messages; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        int typeNameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(typeNameId);
    }

    /**
     * Refuses when external storage is not mounted, when there is no playlist, when the index is
     * invalid or the track is a live stream, and for a ringtone on a device without a phone; each
     * refusal is a long toast. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the type, and does the work in the background.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.streamInfo.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            soundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhone() &&
                        type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyrevik.ad3ya_ghamidi.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cyrevik.ad3ya_ghamidi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyrevik.ad3ya_ghamidi.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView() {
        // Layout for the list screen; onCreate then inflates the music controls into its ViewStub.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio24008_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find classIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
     * stored modes. Any shuffle mode other than SEQUENTIAL checks the on entry, and an unknown
     * repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Group ids name the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share,
     * and the player and cache groups added below) and the item id is the row position;
     * onContextItemSelected decodes both. Nothing is offered for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                int trackInfoGroupId = 6;
                menu.add(trackInfoGroupId, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                addPlayerAndCacheItems(menu, position, audioItem);
            }
        }
    }

    /**
     * Offers the player's and the download cache's entries (groups 14 to 19 and 11 to 13) only
     * where onContextItemSelected would act on them.
     */
    private void addPlayerAndCacheItems(ContextMenu menu, int position, AudioItem audioItem) {
        // current means the player holds this list and a track, and that track is this row. So the
        // current playing row gets pause, stop and start over; the current paused row gets play,
        // stop and start over; any other row gets play, plus start over only when the cache holds
        // saved progress for it.
        boolean current = isPlayingThisPlaylist() && audioService.hasCurrentTrack()
                && playlist.getCurrentIndex() == position;
        if (!current || !audioService.isPlaying()) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (current || (audioCacheService != null && audioCacheService.getItem(audioItem.url).progress > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_start_over);
        }
        // Download entries need a bound cache service and a downloadable item.
        if (audioCacheService == null || !audioItem.isDownloadable()) {
            return;
        }
        CacheItem.Status status = audioCacheService.getItem(audioItem.url).status;
        // A queued or downloading item offers cancel, a cached one offers delete, and any other
        // offers download-and-play and download.
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (audioCacheService.isCached(audioItem.url)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }

    /**
     * Request codes 1 to 3 come from handleSetSound and name the sound type; on a grant, the track
     * index saved then is used. Whatever the outcome or request code, the pending pair is cleared
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Return from the write-settings screen (code 50): if access is now granted, the saved request
     * continues through handleSetSound, which may still ask for storage permission; otherwise it
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingPermissionIndex != -1) {
                    handleSetSound(pendingPermissionRequestCode, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id carries the row position, and -1 marks items this class did not create, which go
     * to the superclass. The group id selects the action; cases that break out of the switch fall
     * through to the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // onPrepareDialog reads pendingItem to choose and start the lookup while
                        // the progress dialog shows.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            case 1:
                // Each sound action first needs write-settings access, then storage permission
                // through handleSetSound; with the feature switch off the selection is swallowed.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleSetSound(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleSetSound(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleSetSound(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, classIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Download then play: a PLAY intent for AudioService, carrying the track index,
            // playlist id and a PendingIntent that can reload the playlist, is wrapped in a
            // PendingIntent and handed to the cache, which can fire it when the download finishes.
            // Each PendingIntent takes a fresh IdGenerator request code, since PendingIntents
            // whose intents differ only in extras are otherwise treated as the same one.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                        int intentId = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.cyrevik.ad3ya_ghamidi.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio24008_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio24008_PlaylistManager.createLoadIntent(
                                this, "Audio24008_playlist.json");
                        playIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                intentId, playIntent, 0);
                        // With the cache service bound it is called directly; otherwise a DOWNLOAD
                        // intent with autoplay extras starts the service and leaves the work to
                        // it.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url,
                                        false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.cyrevik.ad3ya_ghamidi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.AUTOPLAY", true);
                                intent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            break;
                        }
                        // Reached only when the play PendingIntent could not be created.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queues the download without playing; live streams and non-downloadable items are
            // ignored.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.cyrevik.ad3ya_ghamidi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            // Sends the cancel to FileDownloader only if the cache map still lists the URL as
            // queued or downloading, so a download that has finished is left alone.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String url = audioItem.url;
                        if (audioCacheService.cacheMap != null &&
                            url != null && url.length() > 0) {
                            CacheItem.Status status = audioCacheService.cacheMap.getStatus(url);
                            if (status == CacheItem.Status.QUEUED ||
                                status == CacheItem.Status.DOWNLOADING) {
                                Intent intent = new Intent("com.cyrevik.ad3ya_ghamidi.FileDownloader.action.CANCEL", null,
                                        audioCacheService.getApplicationContext(),
                                        FileDownloader.class);
                                intent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FROM_URI",
                                        url);
                                intent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFileName);
                                audioCacheService.startService(intent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            // Deletes the cached copy directly through the bound service, or through a DELETE
            // intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.cyrevik.ad3ya_ghamidi.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(index);
                break;
            // Pause and stop act only when the player holds this playlist and the row is playable.
            // startIndex and the restore flag are reset before the action is sent to the service.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setRestorePosition(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setRestorePosition(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Starting over seeks to 0 when the player is on this list, and in either case zeroes
            // the cache's saved progress under the playlist's key for that row. With neither a
            // matching player nor a bound cache nothing changes, and the list is not redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean startOver = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getKey(index), 0);
                        }
                        startOver = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getKey(index), 0);
                        startOver = true;
                    }
                    if (startOver) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the share text: the title, then album, artist and year in brackets joined by commas,
     * then the URL when the item may be shared, all wrapped in listening_to. For example title
     * Song, artist A and year 1999 with no album gives Song (A, 1999). Without a title, the URL
     * (or an empty string) is used alone.
     */
    private String describeItem(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackText = title;
                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artist;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                if (audioItem.isShareable()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.url;
                }
            } else {
                trackText = audioItem.url != null && audioItem.url.length() > 0
                        ? audioItem.url : "";
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index.
     * Previous and next go to the service while it plays this list; otherwise they only move this
     * list's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button cycles
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * The view is found on first use and cached; statusText is updated even when the view cannot
     * be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Order matters: the control stub is inflated before the buttons are looked up, and saved
     * state is restored before the playlist source is chosen, because the restored track-info
     * flags pick the load age. A manager that is already busy is left to finish and report by
     * broadcast; a non-expandable list is built from resources at once, and an expandable one is
     * loaded through the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio24008_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout rather than taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Entries in the array are names relative to the package, so each is prefixed with the
        // package and a dot before it is compared with this class's full name.
        if (classIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String parentClassBaseName = getPackageName() + ".";
            int index = -1;
            for (int i = 0, n = activityClassNames.length; i < n; i++) {
                String className = parentClassBaseName + activityClassNames[i];
                if (thisClassName.equals(className)) {
                    index = i;
                    break;
                }
            }
            classIndex = index;
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // Restoring the last bad stream URL keeps a failed lookup from being retried after
            // recreation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner that was showing is shown again once the menu exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // While the manager is loading or expanding, its broadcast will deliver the list. Only a
        // fresh launch recomputes the refresh and expandable flags, and only expansion gets the
        // spinner.
        if (Audio24008_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio24008_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                // Uses the same key as expandPlaylist, so both paths build the same playlist.
                expander.key = "Audio24008/playlist_234867_62321_24008";
                expander.state =
                    Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;
                Resources resources = getResources();
                String[] files = resources.getStringArray(
                     R.array.Audio24008_track_files);
                String[] titles = resources.getStringArray(
                    R.array.Audio24008_track_titles);
                String[] descriptions = resources.getStringArray(
                    R.array.Audio24008_track_descriptions);
                String[] trackTypes = resources.getStringArray(
                    R.array.Audio24008_track_types);
                expander.addTracks(files, titles, descriptions, trackTypes);
                expander.loadType = Playlist.LoadType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            } else {
                needRefresh = true;
                // A saved list up to one day old is accepted, but any age is refused (0) when
                // track info is showing or being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * A color of -1 means the swatch gave no toolbar color, so the control bar's background is
     * left as it is; the icons and text are recolored in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyTextColor);
    }

    /**
     * normalColor comes from the given body text color, or from the toolbar theme when it is -1,
     * and stays unchanged if no theme resolves. tintColor starts equal to it and is derived from
     * the theme when one exists. The play, pause, previous and next buttons and the texts get
     * normalColor; the shuffle and repeat indicators get tintColor.
     */
    private void applyToolbarColors(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int toolbarThemeId =
                ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                normalColor = ThemeUtils.readToolbarColor(ThemeUtils.getTheme(this,
                    toolbarThemeId));
            }
        } else {
            normalColor = bodyTextColor;
        }
        tintColor = normalColor;
        int toolbarThemeId =
            ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.tintForTheme(ThemeUtils.getTheme(this,
                toolbarThemeId), normalColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * Applies the mode to this list and to the player's list, shuffling where needed, then updates
     * the indicator, stores the mode under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null
            ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playingSamePlaylist = false;
                if (playlist != null) {
                    // Carry over this list's shuffled order to the service's list.
                    if (playlist.shuffledItems != null &&
                            (audioPlaylist.items == null ||
                                    audioPlaylist.items.size() == 0 ||
                                    playlist.shuffledItems.size() == audioPlaylist.items.size())) {
                        audioPlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                        playingSamePlaylist = true;
                    }
                }
                if (!playingSamePlaylist) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL; the playlist, then the player, are
     * consulted only when there are no preferences. valueOf throws for a stored name that is not a
     * mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString(
                        "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            shuffleMode = playlist != null ? playlist.shuffleMode :
                    (audioService != null ? audioService.getShuffleMode() :
                        Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the player and on this list, updates the indicator, stores the mode under
     * REPEAT_MODE and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getShuffleMode, defaulting to OFF under REPEAT_MODE.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode =
                prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
                        "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            repeatMode = playlist != null ? playlist.repeatMode :
                    (audioService != null ? audioService.getRepeatMode() :
                        Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Named preferences file for the shuffle and repeat modes; the list position is stored
     * separately, in this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.cyrevik.ad3ya_ghamidi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gives the manager an empty playlist with this key and the stored modes, then has it fill the
     * playlist from the resource arrays and save it to the JSON file. The spinner turns until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyrevik.ad3ya_ghamidi.Audio24008.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio24008_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.key = "Audio24008/playlist_234867_62321_24008";
        expander.loadType = Playlist.LoadType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio24008_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cyrevik.ad3ya_ghamidi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio24008_track_files);
        intent.putExtra("com.cyrevik.ad3ya_ghamidi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio24008_track_titles);
        intent.putExtra("com.cyrevik.ad3ya_ghamidi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio24008_track_descriptions);
        intent.putExtra("com.cyrevik.ad3ya_ghamidi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio24008_track_types);
        intent.putExtra("com.cyrevik.ad3ya_ghamidi.PlaylistManager.extra.FILENAME", "Audio24008_playlist.json");
        intent.putExtra("com.cyrevik.ad3ya_ghamidi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Empty or null messages are skipped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The shuffle entries return false even after acting, so the superclass also sees them; the
     * repeat entries count as handled only when there is a playlist. Refresh saves the scroll
     * position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // If the player has no current track, the local current item is described.
                // Otherwise the now-playing text is used when it is real, followed by the URL when
                // the item may be shared. An empty result falls back to the activity title.
                String shareText = "";
                if (audioService == null || !audioService.hasCurrentTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                } else {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, classIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * False for null, so a missing URL is never looked up.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Shows a stream lookup result: with a non-empty source, the title gets the source summary two
     * lines below it and the stream section lists online state, listener counts and bitrate. Work
     * is posted to the main thread, since it closes and opens dialogs.
     */
    void showTrackInfo(final AudioItem item, final AudioSource source) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String title;
                    String description;
                    // AudioSource.empty() is compared by reference and stands for no result.
                    if (source != null && source != AudioSource.empty()) {
                        String newline = System.getProperty("line.separator");
                        title = source.getSummary().length() > 0 ? item.title + newline + newline +
                            source.getSummary() : item.title;
                        description =
                                (source.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + newline +
                            getString(R.string.metadata_current_listeners,
                                source.currentListeners, source.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, source.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, source.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, source.bitrate);
                    } else {
                        title = item.title;
                        description = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * The share item becomes an always-visible action with a share icon, or is removed. The
     * refresh item stays only when needRefresh is set, and a spinner requested earlier is shown
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Collapsing the refresh item's action view stops the spinner; the pending flag is cleared
     * either way.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * With no refresh item yet, the request is kept in refreshSpinning for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Installs or updates the adapter, syncs the cache and scrolls to the saved row. Then, if a
     * player is bound, runs any auto-play: the requested track, or track 0 when only
     * autoPlayPending is set. It starts only when the player is stopped or is paused on another
     * list, and clears the auto-play flags either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        syncCache();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack < 0) {
            if (!autoPlayPending) {
                return;
            }
            Playlist audioPlaylist = audioService.getPlaylist();
            boolean differentPlaylist = !playlist.isSameAs(audioPlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        } else {
            Playlist audioPlaylist = audioService.getPlaylist();
            boolean differentPlaylist = !playlist.isSameAs(audioPlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
    }

    /**
     * Moves this list's cursor, then looks up the item through the adapter's playlist; without an
     * item or a player nothing is started. The player gets this playlist and a start intent for
     * the index. The title view is dropped so it is found again, and the player is bound if it is
     * not yet, otherwise the controls are refreshed.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null
            ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setRestorePosition(false);
            Intent intent = new Intent(audioService.getStartAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    // Brings the service's playlist in line with a freshly loaded one.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.logState();
                Playlist current = playlist;
                boolean unchanged = true;
                if (current != serviceList) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equals(serviceList.loadType, current.loadType)
                                || !ObjectUtils.equals(serviceList.id, current.id)
                                || !ObjectUtils.equals(serviceList.title, current.title)
                                || !ObjectUtils.equals(serviceList.folder, current.folder)
                                || !ObjectUtils.equals(serviceList.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equals(serviceList.sourceId, current.sourceId)
                                || !ObjectUtils.equals(serviceList.repeatMode, current.repeatMode)
                                || !ObjectUtils.equals(serviceList.expandedAt, current.expandedAt)
                                || !ObjectUtils.equals(serviceList.items, current.items)
                                || !ObjectUtils.equals(serviceList.shuffledItems, current.shuffledItems)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    // A player holding a different playlist keeps it; the loaded list is not
                    // handed over.
                    if (!serviceList.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Continue with the track the service is currently on
                    int index = serviceList.getCurrentIndex();
                    // The player's own index is kept only while the item at that index is still
                    // the track it plays; otherwise the track is searched for.
                    if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (loadedPlaylist.items != null) {
                                for (int i = 0, n = loadedPlaylist.items.size(); i < n; i++) {
                                    if (currentItem.equals(loadedPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String currentUrl = currentItem.url;
                                if (loadedPlaylist.items != null && currentUrl != null) {
                                    for (int i = 0, n = loadedPlaylist.items.size(); i < n; i++) {
                                        if (currentUrl.equalsIgnoreCase(loadedPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If the track is not found, index stays -1, which isValidIndex rejects, so
                    // the loaded list keeps its own cursor.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist, reapply the stored modes, sync it into the
     * player and redraw; LOADED also saves the list and refreshes the controls, and EXPANDED stops
     * the spinner. NOT_LOADED starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.ad3ya_ghamidi.Audio24008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: false without a player or when the
                // player holds another list; a player with no list counts as the same.
                boolean samePlaylist = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio24008_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        showTitleBlink();
                    }
                }
            } else if ("com.cyrevik.ad3ya_ghamidi.Audio24008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.cyrevik.ad3ya_ghamidi.Audio24008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio24008_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.cyrevik.ad3ya_ghamidi.Audio24008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyrevik.ad3ya_ghamidi.Audio24008.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                    intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistManagerStatus status =
                        PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.ad3ya_ghamidi.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.cyrevik.ad3ya_ghamidi.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Broadcasts are dropped unless the player is bound and holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.cyrevik.ad3ya_ghamidi.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.STATE");
                // Preparing shows the new title and the pause button and zeroes the position;
                // Playing refreshes the controls; Paused shows play and blinks the time; Stopped
                // zeroes the position and clears a real title.
                switch (AudioService.PlayerState.valueOf(stateName)) {

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        hideTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        hideTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        showTitleBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        hideTitleBlink();
                        if (statusText != null &&
                                !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change also rewrites the cache play statuses and redraws the rows.
                syncCache();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyrevik.ad3ya_ghamidi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.cyrevik.ad3ya_ghamidi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.cyrevik.ad3ya_ghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; text that arrives while the player is
                // stopped and a real title is showing blanks the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                                audioService.getState() == AudioService.PlayerState.Stopped &&
                                statusText != null &&
                                !(statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.cyrevik.ad3ya_ghamidi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyrevik.ad3ya_ghamidi.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connection the controls and indicators are refreshed and the time blinks if paused. If
     * the player already holds this playlist, its instance is adopted so both share one cursor and
     * state; if it holds nothing, it is given this list. A pending auto-play then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                showTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist managedPlaylist = audioService.getPlaylist();
                if (managedPlaylist != null && managedPlaylist.size() != 0) {
                    if (playlist.isSameAs(managedPlaylist)) {
                        // Adopting the player's instance makes later changes through either
                        // reference visible to the other.
                        playlist = managedPlaylist;
                        audioService.startIndex = 0;
                        audioService.setRestorePosition(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(managedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setRestorePosition(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value; only the bound flag is cleared.
            serviceBound = false;
        }
    };

    /**
     * Dialogs are created once and reused until removeDialog, so contents are filled in
     * onPrepareDialog. OK or cancel on the info dialog clears showingTrackInfo so it is not
     * restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                }
            case DIALOG_GET_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling stops the lookup task and removes the dialog so the next
                    // showDialog rebuilds it.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    });
                    return progressDialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, each section's heading, rule and text are shown only when its value is
     * non-empty. For the progress dialog, a lookup is started here, so reopening it (after
     * recreation, for instance) runs the lookup again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View horizRuleView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (horizRuleView != null) {
                        horizRuleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (horizRuleView != null) {
                        horizRuleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                horizRuleView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (horizRuleView != null) {
                        horizRuleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (horizRuleView != null) {
                        horizRuleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                horizRuleView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (horizRuleView != null) {
                        horizRuleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (horizRuleView != null) {
                        horizRuleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                horizRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (horizRuleView != null) {
                        horizRuleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (horizRuleView != null) {
                        horizRuleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                horizRuleView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (horizRuleView != null) {
                        horizRuleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll offset is applied after the new text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (horizRuleView != null) {
                        horizRuleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Picks a lookup: a live stream is queried unless its URL is the remembered bad one,
            // in which case the bare title is shown; a bundled asset is read through its file
            // descriptor; anything else goes to FileInfoTask. With no pending item the dialog is
            // closed with a toast.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.streamInfo.isLive()) {
                    if (isNewUrl(item.url)) {
                        pendingItem = item;
                        // A failed lookup remembers this URL as bad (StreamInfoDisplay), so reopening
                        // the dialog does not query it again, and shows the failure
                        // (TrackInfoFailureToast).
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoDisplay(this, item), new TrackInfoFailureToast(this));
                        pendingTask = task;
                        task.execute(new String[]{ item.url });
                        return;
                    }
                    showTrackInfo(item, AudioSource.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist,
                            final String year) {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String fileName = item.url;
                        String folder = playlist.folder;
                        // For example folder tracks and URL a.mp3 open tracks/a.mp3, and an empty
                        // or null folder opens a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    showToast("Unable to read content asset '" + item.url + '\'');
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(new TrackTagsDisplay(this, item), new UntaggedTrackDisplay(this, item),
                        new TrackInfoFailureToast(this));
                pendingTask = task;
                task.execute(new String[]{ item.url });
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        showToast("Content is missing its URL.");
                    }
                });
            }
        }
    }

    /**
     * Saves the scroll position and player state each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedForConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it shows; the other track info
     * fields are saved as they stand, nulls included.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the player unless a bind is already pending, starts and binds the cache service,
     * registers the three receivers with their actions, then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.cyrevik.ad3ya_ghamidi.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.cyrevik.ad3ya_ghamidi.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            startService(cacheIntent);
            // The start intent is also the bind intent, so the cache service keeps running after
            // this activity unbinds.
            cacheServiceBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter actionFilter =
                    new IntentFilter("com.cyrevik.ad3ya_ghamidi.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.cyrevik.ad3ya_ghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.cyrevik.ad3ya_ghamidi.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.cyrevik.ad3ya_ghamidi.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.cyrevik.ad3ya_ghamidi.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, actionFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter actionFilter =
                    new IntentFilter("com.cyrevik.ad3ya_ghamidi.SetRingtoneService.RINGTONE_SET");
            actionFilter.addAction("com.cyrevik.ad3ya_ghamidi.SetRingtoneService.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, actionFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter actionFilter =
                    new IntentFilter("com.cyrevik.ad3ya_ghamidi.Audio24008.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilter.addAction("com.cyrevik.ad3ya_ghamidi.Audio24008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction("com.cyrevik.ad3ya_ghamidi.Audio24008.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction("com.cyrevik.ad3ya_ghamidi.Audio24008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction("com.cyrevik.ad3ya_ghamidi.Audio24008.PlaylistManager.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, actionFilter);
            }
        }
        updateControls();
    }

    /**
     * For a manager-backed playlist, coming back reloads it: an EXPANDED status expands again, and
     * a SAVED one loads the saved copy if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistManagerStatus status =
                Audio24008_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The manager reads the list from its static slot, so it is set before the SAVE request is
     * sent.
     */
    private void savePlaylist() {
        Intent saveIntent =
            new Intent("com.cyrevik.ad3ya_ghamidi.Audio24008.PlaylistManager.action.SAVE", null, this,
                    Audio24008_PlaylistManager.class);
        saveIntent.putExtra("com.cyrevik.ad3ya_ghamidi.PlaylistManager.extra.FILENAME", "Audio24008_playlist.json");
        Audio24008_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Saves a manager-backed list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. Nulling seekBar also stops
     * the progress ticker at its next run.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio24008_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A running lookup is cancelled so its callback does not open dialogs on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

}
