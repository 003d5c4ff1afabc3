/*
 * Keeps a map from remote audio urls to local cached files and reports each change to the rest of
 * the app as local broadcasts. Callers drive it in two ways: start intents handled in
 * onStartCommand, or methods called on the bound instance. Separate helper services download,
 * load, save and update entries, and they reply through local broadcasts caught by four inner
 * receivers. Those receivers update the active map, the pending-url set and the active-download
 * counter, then send a service-level event. The active map lives in cacheMap, and a static table
 * keyed by cache file name keeps maps across service instances. savingFileName and loadingFileName
 * record the save and load in progress, so only replies for those files are acted on; any queued
 * file name is loaded once a save ends.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PlaylistLoader, and onBind hands out a ServiceBinder wrapping this instance, so bound
 * clients can call the public item methods directly instead of sending start intents.
 */
public class AudioCacheService extends Service implements PlaylistLoader {

    /**
     * Created lazily by registerCacheMap as a ConcurrentHashMap and shared by every instance of
     * the service. It is null until the first registration, and findCacheMap treats that as no
     * match.
     */
    private static Map<String, AudioCacheMap> cacheMaps; //we keep the maps in a static variable so that we can restore from memory next time instead of loading and parsing the file again.
    /**
     * Set in onCreate. Every status event and every receiver registration in this class goes
     * through it, so these events stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file behind cacheMap, empty until setCurrentFile runs. onStartCommand
     * falls back to it when SAVE_CACHE or LOAD_CACHE carry no name. The downloader receiver
     * compares the AUDIO_CACHE_FILENAME extra with it to decide whether an event belongs to the
     * active map.
     */
    String currentFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock millis of the last SAVED reply for the file being saved; isModifiedSinceSave
     * compares it with lastActivityTime.
     */
    private long lastSaveTime;
    /**
     * Bumped on every item status change and after a load. When it is later than lastSaveTime the
     * map has unsaved changes. Both start at 0, so a fresh instance reports no changes until
     * something happens.
     */
    private long lastActivityTime;
    /**
     * Name handed to the running saver, or empty when none runs. startSaver refuses a second save
     * of the same name while it is set, and the saver receiver ignores replies for any other name.
     */
    private String savingFileName;
    /**
     * Name handed to the running loader, or empty. startLoader will not start the same file twice
     * while it is set, and the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR replies
     * against it.
     */
    private String loadingFileName;
    /**
     * File to load once the current save ends. The saver receiver starts it; startLoader and the
     * LOADED branch clear it when that file gets loaded.
     */
    private String queuedFileName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. Each terminal event for a counted
     * download decrements it. At 0 or below it is reset to 0, the map is saved if changed, and the
     * service leaves the foreground.
     */
    private int activeDownloads;
    /**
     * An ArraySet created on the first add and set back to null whenever it empties, so every
     * check treats null as empty.
     */
    private Set<String> pendingDownloads; //keeps the list of urls we have queued for download and haven't yet finished

    /**
     * Stores or drops the map for a cache file in the shared static table. A null or empty name is
     * ignored. A null map removes the entry, so registerCacheMap(name, null) forgets that file.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes into the private "AudioCacheService" preferences. An
     * empty name or a missing key gives false. Unlike findCacheMap, it expects a non-null name.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notFound_" + filename, false);
        }
        return notFound;
    }

    /**
     * Returns the map registered for a name. It returns null for a null or empty name, for an
     * unknown name, or before anything was registered.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * Uses the same preferences file and "notFound_" key prefix that isMarkedNotFound reads.
     */
    private static void markNotFound(Context context, String filename) {
        // A null or empty name writes nothing. apply() updates the in-memory preferences at once
        // and writes to disk in the background, so an isMarkedNotFound call right after it already
        // sees true.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notFound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * True when an item changed or a load finished after the last successful save. Example:
     * activity at 5000 ms and a save at 4000 ms gives true. A SAVED reply stamped at 6000 ms turns
     * it false until the next change.
     */
    private boolean isModifiedSinceSave() {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * Used before leaving the foreground and from onDestroy. It saves cacheMap under
     * currentFileName only when there are unsaved changes; startSaver then drops the request if
     * the name is empty or the map is null.
     */
    private void saveCurrentIfChanged() {
        if (isModifiedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Launches the saver service for one file. The map is registered in the static table under
     * that name before the intent is sent, and the intent itself carries only the name. A repeat
     * request for the name already being saved is dropped until the saver replies SAVED, CANCELLED
     * or ERROR.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
            final Intent msgIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            msgIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME", filename);
            // Set before the start call, so a repeat request arriving meanwhile is refused by the
            // check above.
            savingFileName = filename;
            // ContextCompat starts it as a foreground service on Android O and later, and as a
            // plain service before that.
            ContextCompat.startForegroundService(this, msgIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up notifications, makes sure a usable map exists and registers the four receivers. Each
     * receiver is registered only while its field is null, and onDestroy unregisters it and nulls
     * the field again.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //create the channel to pin the service as foreground while downloading
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, no badge, lights or vibration keeps the download notification quiet.
            // The id "audio_cache" must match the channel id used in getNotificationBuilder.
            final NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // Replaces a null or EMPTY map with a fresh one holding the delete listener. The status
        // listener is then attached in every case, so item changes reach itemStatusListener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(this.mapListener);
        }
        cacheMap.statusListener = this.itemStatusListener;

        //create and register our broadcast receivers
        if (downloaderReceiver == null) {
            // Listens for every downloader event. CANCELLED and ERROR release the foreground
            // counter the same way DOWNLOADED does.
            final IntentFilter filter = new IntentFilter("com.cyrevik.ad3ya_ghamidi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyrevik.ad3ya_ghamidi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyrevik.ad3ya_ghamidi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyrevik.ad3ya_ghamidi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.ad3ya_ghamidi.FileDownloader.broadcast.ERROR");
            // An intent carrying CATEGORY_DEFAULT matches only filters that list it, so each
            // filter here adds it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.cyrevik.ad3ya_ghamidi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyrevik.ad3ya_ghamidi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.ad3ya_ghamidi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset on registration, so no stale name blocks the first save.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.cyrevik.ad3ya_ghamidi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyrevik.ad3ya_ghamidi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyrevik.ad3ya_ghamidi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.ad3ya_ghamidi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset on registration, so no stale name blocks the first load.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.cyrevik.ad3ya_ghamidi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyrevik.ad3ya_ghamidi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.ad3ya_ghamidi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Tears down in a fixed order. First the receivers are unregistered, then any unsaved changes
     * are saved, then the listeners are detached from the map.
     */
    @Override
    public void onDestroy() {
        //unregister and destroy receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before the final save below, so a save of the same name still in flight does
            // not block it. Its SAVED reply is no longer received, because the receiver is already
            // gone.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();
        // The map may remain in the static table and be adopted by a later instance, so this
        // instance's listeners are removed from it.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * When non-null, it receives each item status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private PlaylistLoader.StatusListener externalListener;

    /**
     * Dispatches on the intent action. START and SET_ITEM only keep the service started.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.cyrevik.ad3ya_ghamidi.AudioCache.action.START")) {
            //no action. the mere start is sufficient.
        } else if (action.equals("com.cyrevik.ad3ya_ghamidi.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. If that is empty too, the
            // empty name reaches startSaver, which ignores it.
            if (filename == null || filename.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            final boolean onlyIfChanged = intent.getBooleanExtra("com.cyrevik.ad3ya_ghamidi.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save always goes ahead. With it true, the save runs
            // only when lastActivityTime is later than lastSaveTime.
            if (!onlyIfChanged || isModifiedSinceSave())
                saveCache(filename);
        } else if (action.equals("com.cyrevik.ad3ya_ghamidi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME");
            // Same fallback as SAVE_CACHE. startLoader ignores an empty name and a file that is
            // already loading.
            if (filename == null || filename.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            startLoader(filename);
        } else if (action.equals("com.cyrevik.ad3ya_ghamidi.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.cyrevik.ad3ya_ghamidi.AudioCache.action.DOWNLOAD")) {
            // A missing AUTOPLAY_INTENT extra arrives as null and is then not forwarded to the
            // downloader.
            download(intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FROM_URI"),
                    intent.getBooleanExtra("com.cyrevik.ad3ya_ghamidi.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.cyrevik.ad3ya_ghamidi.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.cyrevik.ad3ya_ghamidi.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.cyrevik.ad3ya_ghamidi.AudioCache.action.DELETE")) {
            // The outcome comes back later as a DELETED or ERROR broadcast, not as a return value
            // here.
            deleteCached(intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A plain download with no overwrite and no autoplay; it returns whatever download returns.
     */
    public boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the url is already pending, when it is cached and its file still exists,
     * or when a download was started. Returns false for a null or empty url, a null map or
     * unavailable storage. A cached entry whose file has vanished is downloaded again, and so is
     * any url when overwrite is set.
     */
    public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        // Checked first, so a second request for a url already in flight neither restarts the
        // download nor counts it twice.
        if (isPendingDownload(url)) //already pending
            result = true;
        else {
            if (cacheMap != null && url != null && url.length() > 0) {
                boolean cached = false;
                if (!overwrite && cacheMap.isCached(url)) {
                    final String path = cacheMap.getPath(url);
                    final File file = new File(path);
                    // The map can list a url as cached after its file was removed, so the file
                    // itself is checked before the cached copy is reported.
                    if (file.exists()) {
                        cached = true;
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                        final Intent statusIntent = new Intent();
                        statusIntent.setAction("com.cyrevik.ad3ya_ghamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FROM_URI", url);
                        statusIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.TO_PATH", path);
                        // Reported as ALREADY_IN_CACHE with the stored path, instead of starting a
                        // download.
                        broadcastManager.sendBroadcast(statusIntent);
                        result = true;
                    }
                }
                if (!cached) {
                    if (StorageUtils.isAvailable()) {
                        // Marked QUEUED before the downloader starts; the downloader's DOWNLOADING
                        // event moves it on.
                        cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                        // Creates the cache directory if it is missing. mkdirs also returns false
                        // when the directory already exists, so its result is not used.
                        new File(cacheMap.getDirectory()).mkdirs();
                        final String path = cacheMap.generatePath(url);
                        // The generated path is stored in the map and read back for TO_PATH, so
                        // the downloader writes where the map will look.
                        cacheMap.setPath(url, path);
                        final Intent msgIntent = new Intent(this, FileDownloader.class);
                        msgIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FROM_URI", url);
                        msgIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.TO_PATH", cacheMap.getPath(url));
                        // Audio is requested through ACCEPT_HEADER, and text/html is listed as
                        // unacceptable further down.
                        msgIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.ACCEPT_HEADER", "audio/*");
                        msgIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.AUTOPLAY", autoplay);
                        // Tags the download with the cache file that is current now. If the
                        // current file changes before the download finishes, the receiver sees
                        // isCurrent as false and routes the result through the updater.
                        msgIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        msgIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                            msgIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.AUTOPLAY_INTENT", autoplayIntent);
                        // The overwrite argument only decides whether the cached-copy check above
                        // runs; the downloader always receives false.
                        msgIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.OVERWRITE", false);
                        final ArrayList<String> mimes = new ArrayList<>();
                        mimes.add("text/html");
                        msgIntent.putStringArrayListExtra("com.cyrevik.ad3ya_ghamidi.extra.UNACCEPTABLE_MIME_TYPES", mimes);
                        // The text stays blank until the first PROGRESS event fills in the file
                        // name and the progress bar.
                        final Notification notification = getNotificationBuilder().setContentText("").build();
                        // Counted and pinned to the foreground only when the downloader starts,
                        // because only a started download sends the terminal event that releases
                        // it. That receiver branch clamps the counter at 0, saves if changed and
                        // leaves the foreground.
                        activeDownloads++;
                        // Every call uses the same notification id, so concurrent downloads share
                        // one foreground notification.
                        startForeground(R.id.audio_download_notification, notification);
                        startService(msgIntent);
                        // Added after the start call. The DOWNLOADING event adds it again, and the
                        // set treats that as a duplicate.
                        addPendingDownload(url);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns false when there is no map, no url, no storage, or the url is not cached. With an
     * empty path it returns true and leaves the map alone. When the file is already gone, it
     * clears the downloaded flag at once and sends no broadcast.
     */
    public boolean deleteCached(String url) {
        if (cacheMap != null && url != null && url.length() > 0 && StorageUtils.isAvailable() && cacheMap.isCached(url)) {
            final String path = cacheMap.getPath(url);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // The file is deleted off the calling thread. The outcome is reported only
                    // through a DELETED or ERROR broadcast, so true from this method means the
                    // delete has started, not that it succeeded. The map is held here, because
                    // onDestroy may clear the field before the delete finishes.
                    final AudioCacheMap map = cacheMap;
                    new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public void onFinished(boolean result) {
                            if (result) {
                                // The same end state as when the file was already missing: not
                                // downloaded, status READY.
                                map.setDownloaded(url, false);
                                map.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, path);
                            } else
                                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                } else {
                    cacheMap.setDownloaded(url, false);
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each accessor below falls back when the map is null. getItem returns CacheItem.empty(), the
     * boolean checks return false, getCachedPath returns an empty string, and the setters do
     * nothing.
     */
    public CacheItem getItem(String url) {
        if (cacheMap != null)
            return cacheMap.getItem(url);
        return CacheItem.empty();
    }

    /**
     * keep maps onto the map's downloaded flag, the same flag that download completion and
     * deletion set.
     */
    public void setItemKeep(String url, boolean keep) {
        if (cacheMap != null)
            cacheMap.setDownloaded(url, keep);
    }

    public void setItemStatus(String url, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(url, status);
    }

    public void setItemProgress(String url, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(url, progress);
    }

    public boolean hasItem(String url) {
        if (cacheMap != null)
            return cacheMap.contains(url);
        return false;
    }

    public boolean isCached(String url) {
        if (cacheMap != null)
            return cacheMap.isCached(url);
        return false;
    }

    public String getCachedPath(String url) {
        if (cacheMap != null)
            return cacheMap.getPath(url);
        return "";
    }

    /**
     * A null set or a null url counts as not pending.
     */
    boolean isPendingDownload(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /**
     * Creates the set on first use; the receivers null it again once it empties.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Built once and reused, so each PROGRESS update only changes the text and progress on the
     * same builder. Its channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    void broadcastDownloaded(String url, String path) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.cyrevik.ad3ya_ghamidi.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FROM_URI", url);
        statusIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Carries the url in FILE and the message in ERROR_MESSAGE. broadcastError below sends the
     * same action with an empty FILE and no message, for failures not tied to one url.
     */
    void broadcastErrorFor(String url, String error) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.cyrevik.ad3ya_ghamidi.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.ERROR_MESSAGE", error);
        errorIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FILE", url);
        broadcastManager.sendBroadcast(errorIntent);
    }

    void broadcastError() {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.cyrevik.ad3ya_ghamidi.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    void broadcastDeleted(String url, String path) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.cyrevik.ad3ya_ghamidi.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FROM_URI", url);
        statusIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(statusIntent);
    }

    void broadcastLoaded(String filename) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.cyrevik.ad3ya_ghamidi.AudioCache.broadcast.LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Used by both the loader and the saver receivers; FILENAME tells listeners which file's
     * operation was cancelled.
     */
    void broadcastCancelled(String filename) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.cyrevik.ad3ya_ghamidi.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Switches the active map to the one for filename. If no map is registered, it installs an
     * empty map, registers it and starts loading the file; the LOADED reply for the current file
     * calls this method again. If a map is registered, it attaches this service's listeners and,
     * when mergeAndDelete is set, merges the previous map into it. currentFileName is updated in
     * both branches.
     */
    void setCurrentFile(String filename, boolean mergeAndDelete) {
        AudioCacheMap map = findCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(this.mapListener);
            cacheMap.statusListener = this.itemStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            map.deleteListener = this.mapListener;
            map.statusListener = this.itemStatusListener;
            // Skipped when the found map is already active, so a repeat call for the current file
            // only refreshes the listeners.
            if (mergeAndDelete && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * Starts the loader service for a file unless that same file is already loading; a null or
     * empty name does nothing. Starting it clears a matching queued name, so the saver receiver
     * does not load it a second time.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                final Intent msgIntent = new Intent(this, AudioCacheLoader.class);
                msgIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(msgIntent);
                if (filename.equals(queuedFileName))
                    queuedFileName = "";
            }
        }
    }

    /**
     * Saves the active map under the given name, which may differ from currentFileName. startSaver
     * also registers the map in the static table under that name.
     */
    void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Handles loader replies. LOADED without MERGE_AND_DELETE takes effect only for the current
     * file. With MERGE_AND_DELETE, a separately loaded file is folded into the active map and then
     * removed. CANCELLED, FILE_NOT_FOUND and ERROR are reported only when they match
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cyrevik.ad3ya_ghamidi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.cyrevik.ad3ya_ghamidi.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) { //being loaded in the background as a separate map to be merged and deleted
                        // The merge path applies only to files other than the current one; a name
                        // equal to currentFileName is ignored here.
                        if (!filename.equals(currentFileName)) {
                            // The loaded map is looked up by name in the static table. If it is
                            // not there, nothing happens and no broadcast is sent.
                            final AudioCacheMap map = findCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = mapListener;
                                map.statusListener = itemStatusListener;
                                // The active map's entries go into the loaded map, which then
                                // becomes active and is registered under currentFileName. The
                                // current file keeps its name while holding both sets of entries.
                                if (map != cacheMap && cacheMap != null)
                                    map.merge(cacheMap);
                                cacheMap = map;
                                registerCacheMap(currentFileName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The old file is deleted in the background, and
                                // the result is not checked.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public void onFinished(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // The merged-away file is flagged for isMarkedNotFound and dropped
                                // from the static table, leaving only the current name pointing at
                                // the merged map.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Counts as a change, so the next save-if-changed writes the
                                // merged map under the current file name.
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else { //loading to the current instance
                        // Only a load of the current file is applied. When the loaded map is
                        // registered under that name, setCurrentFile with mergeAndDelete true
                        // merges the map held before the load into it.
                        if (filename.equals(currentFileName)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFileName))
                                queuedFileName = "";
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared after broadcasting, so startLoader accepts a later
                            // LOAD_CACHE for the same file.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.cyrevik.ad3ya_ghamidi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME");
                // Replies for any file other than the one loading are ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.cyrevik.ad3ya_ghamidi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.cyrevik.ad3ya_ghamidi.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) { //being loaded in the background as a separate map
                    // The missing background file is only flagged; no error is broadcast for it.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.cyrevik.ad3ya_ghamidi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.cyrevik.ad3ya_ghamidi.extra.MERGE_AND_DELETE", false);
                // Errors from a background merge load are dropped without a broadcast, and
                // loadingFileName is left as it is.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies for savingFileName only. SAVED, CANCELLED and ERROR each clear
     * savingFileName, which allows further saves of that name, and then start loading any queued
     * file. Only SAVED updates lastSaveTime, so after a failed or cancelled save
     * isModifiedSinceSave stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cyrevik.ad3ya_ghamidi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamped when the reply arrives. From here isModifiedSinceSave stays false
                    // until the next item change or load.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent statusIntent = new Intent();
                    statusIntent.setAction("com.cyrevik.ad3ya_ghamidi.AudioCache.broadcast.SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(statusIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // The queued load starts only here, after the save has ended.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.cyrevik.ad3ya_ghamidi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.cyrevik.ad3ya_ghamidi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Given to every map this service creates or adopts. It turns the map's delete results into
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteFinished(String from, String to, boolean deleteResult) {
            if (deleteResult)
                broadcastDeleted(from, to);
            else
                broadcastErrorFor(from, getString(R.string.unable_to_delete_file, to));
        }
    };
    /**
     * Declared after mapListener because field initializers run in order, so mapListener is
     * already set when this map is built. Every later assignment except the one in onDestroy
     * stores a non-null map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Each item status change bumps lastActivityTime, which marks the map as needing a save. It
     * then sends STATUS_CHANGE with the status name and url, and forwards the change to
     * externalListener.
     */
    private PlaylistLoader.StatusListener itemStatusListener = new PlaylistLoader.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            final Intent statusIntent = new Intent();
            statusIntent.setAction("com.cyrevik.ad3ya_ghamidi.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.STATUS", status.name());
            statusIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FILE", url);
            broadcastManager.sendBroadcast(statusIntent);
            if (externalListener != null)
                externalListener.onStatusChanged(url, status);
        }
    };

    /**
     * Handles downloader events. An event is applied when its AUDIO_CACHE_FILENAME matches the
     * current file or when the active map already holds the url. DOWNLOADED, CANCELLED and ERROR
     * are terminal: they drop the url from the pending set and decrement activeDownloads for a
     * current-file or pending download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFileName));
            // Only read in the DOWNLOADED branch, which recomputes it before use.
            boolean pendingCounter = true;
            if ("com.cyrevik.ad3ya_ghamidi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // A download for another cache file whose url is not in the active map is
                    // ignored.
                    if (isCurrent || cacheMap.contains(url)) { //check if cache has the item
                        final String path = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.TO_PATH");
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                        // Marks the url as pending here too, so the terminal event for it passes
                        // the pending checks below.
                        addPendingDownload(url);
                        final Intent statusIntent = new Intent();
                        statusIntent.setAction("com.cyrevik.ad3ya_ghamidi.AudioCache.broadcast.DOWNLOADING");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FROM_URI", url);
                        statusIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                }
            }
            if ("com.cyrevik.ad3ya_ghamidi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    final String path = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.TO_PATH");
                    // The updater is started below for a download that belongs to another cache
                    // file. Its SAVED branch then sends the autoplay intent and the DOWNLOADED
                    // broadcast, so they are not sent here as well.
                    final boolean updaterReports = !isCurrent && audioCacheFilename != null && audioCacheFilename.length() > 0
                            && path != null && path.length() > 0;
                    // Example: a download started while file A was current finishes after B became
                    // current. isCurrent is false and updaterReports is true, so the active map is
                    // updated only if B's map holds the url, and the updater is sent A's name.
                    if (isCurrent || cacheMap.contains(url)) {
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.cyrevik.ad3ya_ghamidi.extra.AUTOPLAY", false);
                        if (autoplay && !updaterReports) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyrevik.ad3ya_ghamidi.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                        }
                        // Computed before the removal below, which would otherwise make
                        // isPendingDownload false.
                        pendingCounter = isCurrent || isPendingDownload(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (!updaterReports)
                            broadcastDownloaded(url, path);
                        // Example: with two counted downloads the counter is 2. The first
                        // DOWNLOADED leaves 1 and keeps the notification; the second reaches 0,
                        // saves if changed and removes the notification.
                        if (pendingCounter) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the active map lacks the url, because the updater is given
                    // the other cache file named in the event.
                    if (updaterReports) {
                        final Intent updaterIntent = new Intent("com.cyrevik.ad3ya_ghamidi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // All downloader extras are copied, including AUTOPLAY and
                        // AUTOPLAY_INTENT, so they reach the updater along with KEY and PATH.
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updaterIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.KEY", url);
                        updaterIntent.putExtra("com.cyrevik.ad3ya_ghamidi.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent); //send to updater
                    }
                }
            } else if ("com.cyrevik.ad3ya_ghamidi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.contains(url)) {
                        // Missing byte counts default to 0.
                        final long progressBytes = intent.getLongExtra("com.cyrevik.ad3ya_ghamidi.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.cyrevik.ad3ya_ghamidi.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.TO_PATH");
                        // The title is the last path segment after '/' or, failing that, '\\'. For
                        // example /data/cache/abc.mp3 gives abc.mp3; a path with neither separator
                        // is used whole, and a null path leaves it empty.
                        String title = "";
                        if (path != null) {
                            title = path;
                            int pos = title.lastIndexOf('/');
                            if (pos < 0)
                                pos = title.lastIndexOf('\\');
                            if (pos >= 0)
                                title = title.substring(pos + 1);
                        }
                        // The byte counts are cast to int for setProgress.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the id given to startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.cyrevik.ad3ya_ghamidi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.contains(url)) {
                        // Unlike ERROR, no broadcast beyond the status update is sent here.
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                        // The same release as in DOWNLOADED: only a current-file or pending
                        // download decrements the counter.
                        if (isCurrent || isPendingDownload(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.cyrevik.ad3ya_ghamidi.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.contains(url)) {
                        cacheMap.setStatus(url, CacheItem.Status.ERROR);
                        // When the downloader supplies text in ERROR_MESSAGE, it is forwarded in
                        // ERROR_MESSAGE with the url in FILE. Otherwise a generic error with an
                        // empty FILE is sent.
                        final String errorMessage = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.ERROR_MESSAGE");
                        // An empty message counts as missing.
                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorFor(url, errorMessage);
                        else
                            broadcastError();
                        if (isCurrent || isPendingDownload(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which this class starts only for downloads finished for a
     * cache file other than the current one. SAVED fires autoplay and sends DOWNLOADED. SAVED,
     * CANCELLED and ERROR release the counter only for a url that is still pending in this
     * instance.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.cyrevik.ad3ya_ghamidi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The url comes back under KEY and the path under PATH, the names this class put
                // into the updater intent.
                final String url = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.KEY");
                if (url != null && url.length() > 0) {
                    final String path = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.cyrevik.ad3ya_ghamidi.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyrevik.ad3ya_ghamidi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                    }
                    // If the active map did not hold the url, the DOWNLOADED branch left it
                    // pending, so it is released here. A url that branch already released still
                    // gets DOWNLOADED broadcast, but the counter is left alone.
                    final boolean isFromPending = isPendingDownload(url);
                    if (isFromPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.cyrevik.ad3ya_ghamidi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.KEY");
                if (url != null && url.length() > 0) {
                    // A cancelled update releases a pending url but sends no broadcast.
                    if (isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cyrevik.ad3ya_ghamidi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.KEY");
                if (url != null && url.length() > 0) {
                    // A failed update releases a pending url but sends no broadcast.
                    if (isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


}
