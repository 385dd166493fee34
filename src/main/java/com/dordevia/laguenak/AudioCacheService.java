/*
 * Keeps an in-memory map of cached audio items keyed by source URI, starts downloads into it, and
 * saves and loads that map as named cache files. Commands arrive as intents through onStartCommand
 * or as direct calls from a bound client, and the work is handed by intent to separate downloader,
 * saver, loader and updater services. Their results come back as local broadcasts, caught by four
 * inner receivers that onCreate registers and onDestroy removes. The receivers update the current
 * map, keep the pending-URI set and the active-download count that drive the foreground
 * notification, and rebroadcast outcomes under this service's own actions. A static registry of
 * maps by file name lets the saver and loader be handed just a name, and savingFileName and
 * loadingFileName allow one save and one load per name at a time.
 */
package com.dordevia.laguenak;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ActiveRequest {
    /**
     * Process-local broadcast channel used for every result this service sends and for the
     * receivers it registers; it is assigned in onCreate, so the broadcast helpers and
     * cacheListener depend on onCreate having run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Command actions for onStartCommand. An intent whose action is INTENT_CMD does nothing.
     * SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE each lead to one method, and SET_ITEM is
     * accepted and ignored.
     */
    public static final String INTENT_CMD = "com.example.laguenak.AudioCache.action.START";
    public static final String INTENT_CMD_SET_ITEM = "com.example.laguenak.AudioCache.action.SET_ITEM";
    public static final String INTENT_CMD_DOWNLOAD = "com.example.laguenak.AudioCache.action.DOWNLOAD";
    public static final String INTENT_CMD_DELETE = "com.example.laguenak.AudioCache.action.DELETE";
    public static final String INTENT_CMD_SAVE_CACHE = "com.example.laguenak.AudioCache.action.SAVE_CACHE";
    public static final String INTENT_CMD_LOAD_CACHE = "com.example.laguenak.AudioCache.action.LOAD_CACHE";

    public static final String INTENT_EXTRA_FROM_URI = "com.example.laguenak.extra.FROM_URI";
    public static final String INTENT_EXTRA_TO_PATH = "com.example.laguenak.extra.TO_PATH";
    public static final String INTENT_EXTRA_OVERWRITE = "com.example.laguenak.extra.OVERWRITE";
    public static final String INTENT_EXTRA_FILE = "com.example.laguenak.extra.FILE";
    public static final String INTENT_EXTRA_FILENAME = "com.example.laguenak.extra.FILENAME";
    public static final String INTENT_EXTRA_ONLY_IF_CHANGED = "com.example.laguenak.extra.ONLY_IF_CHANGED";
    /**
     * Stamped with the current time on the intents this service sends to the downloader, both for
     * a download and for a cancel.
     */
    private static final String INTENT_EXTRA_TIMESTAMP = "com.example.laguenak.extra.TIMESTAMP";
    public static final String INTENT_EXTRA_ACCEPT_HEADER = "com.example.laguenak.extra.ACCEPT_HEADER";
    public static final String INTENT_EXTRA_ERROR = "com.example.laguenak.extra.ERROR_MESSAGE";
    public static final String INTENT_EXTRA_AUTOPLAY = "com.example.laguenak.extra.AUTOPLAY";
    public static final String INTENT_EXTRA_AUTOPLAY_INTENT = "com.example.laguenak.extra.AUTOPLAY_INTENT";
    public static final String INTENT_EXTRA_STATUS = "com.example.laguenak.extra.STATUS";

    /**
     * Actions of the broadcasts this service sends to screens; getBroadcastFilter lists all nine,
     * so a new action must be added there too or no screen receives it.
     */
    public static final String INTENT_BROADCAST_ALREADY_IN_CACHE = "com.example.laguenak.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String INTENT_BROADCAST_DOWNLOADING = "com.example.laguenak.AudioCache.broadcast.DOWNLOADING";
    public static final String INTENT_BROADCAST_DOWNLOADED = "com.example.laguenak.AudioCache.broadcast.DOWNLOADED";
    public static final String INTENT_BROADCAST_DELETED = "com.example.laguenak.AudioCache.broadcast.DELETED";
    public static final String INTENT_BROADCAST_ERROR = "com.example.laguenak.AudioCache.broadcast.ERROR";
    public static final String INTENT_BROADCAST_STATUS = "com.example.laguenak.AudioCache.broadcast.STATUS_CHANGE";
    public static final String INTENT_BROADCAST_SAVED = "com.example.laguenak.AudioCache.broadcast.SAVED";
    public static final String INTENT_BROADCAST_LOADED = "com.example.laguenak.AudioCache.broadcast.LOADED";
    public static final String INTENT_BROADCAST_CANCELLED = "com.example.laguenak.AudioCache.broadcast.CANCELLED";

    /**
     * The service's own broadcasts, for a screen's receiver.
     */
    static IntentFilter getBroadcastFilter() {
        // Starts from the STATUS action and adds the other eight in the loop, giving one filter
        // for every broadcast this service sends.
        IntentFilter filter = new IntentFilter(INTENT_BROADCAST_STATUS);
        for (String action : new String[]{INTENT_BROADCAST_ALREADY_IN_CACHE, INTENT_BROADCAST_DOWNLOADING, INTENT_BROADCAST_DOWNLOADED,
                INTENT_BROADCAST_DELETED, INTENT_BROADCAST_ERROR, INTENT_BROADCAST_SAVED, INTENT_BROADCAST_LOADED, INTENT_BROADCAST_CANCELLED}) {
            filter.addAction(action);
        }
        // Every broadcast this service sends adds CATEGORY_DEFAULT, and an intent only matches a
        // filter that lists each of its categories, so without this line no broadcast would reach
        // the screen's receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * The fixed value passed as the first constructor argument to every AudioCacheMap this service
     * creates, so all maps it builds share the same setting.
     */
    static int getCacheSize() { return  1024; }

    /**
     * Optional second listener for item status changes; cacheListener calls it after sending the
     * STATUS broadcast, and only when it is non-null.
     */
    private CacheStatusCallback statusListener;
    /**
     * Name under which currentCache is registered and saved. It starts empty, and selectCache
     * treats an empty name as a map that has no file yet and merges its items into the first file
     * chosen.
     */
    private String currentFileName = "";
    /**
     * Name of the cache file a loader was last started for. startLoad refuses to start a second
     * load of the same name while it is set; onCreate and the loader's LOADED, CANCELLED,
     * FILE_NOT_FOUND and ERROR results for that name reset it to an empty string.
     */
    private String loadingFileName;
    /**
     * Name of the save in progress. startSaver refuses the same name while it is set, and the
     * saver receiver only acts on results whose name matches it, clearing it afterwards.
     */
    private String savingFileName;
    /**
     * A load waiting on the save in progress. The saver receiver starts it with startLoad after
     * SAVED, CANCELLED or ERROR, and startLoad and the loader receiver clear it once that name is
     * being or has been loaded.
     */
    private String queuedFileName = "";
    /**
     * hasChanged compares these two times. lastChangeTime moves on every item status change and
     * after a load; lastSaveTime moves only when the saver reports SAVED for the name in
     * savingFileName.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * onDestroy unregisters it and sets the field back to null, so one registration exists per
     * field.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs whose download this service started or saw begin. The set is created on first use and
     * reset to null whenever a removal leaves it empty, which is why every reader checks for null
     * first.
     */
    private Set<String> pendingFiles;
    /**
     * Number of downloads counted against the foreground notification. download() adds one per
     * notification shown, and each finished, cancelled or failed pending download subtracts one;
     * at zero the changed map is saved and the notification is removed. The count is clamped so it
     * does not stay below zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every call uses the same notification id, so concurrent downloads share one foreground
     * notification that the latest call replaces, while the counter records how many are running.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static registry of maps by cache file name, shared across service instances and with the
     * saver and loader, which are handed only a name. It is created lazily by registerCache, so
     * getCache returns null before the first registration; ConcurrentHashMap rejects null keys and
     * values, hence the null checks around put and remove.
     */
    private static Map<String, AudioCacheMap> caches;

    @SuppressWarnings("WeakerAccess")
    public static void registerCache(@NonNull final String fileName, final AudioCacheMap cache) {
        // An empty or null name is ignored. A non-null cache is stored or replaces the map under
        // the name, and a null cache removes the entry, so registerCache("a", null) unregisters
        // "a".
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }

        if (caches != null) {
            if (cache != null) {
                caches.put(fileName, cache);
            } else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Given to every map this service creates or adopts, so deletions run by the map itself are
     * reported to screens: success as DELETED, and failure as ERROR with a message naming the
     * path.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = (fromUri, path, result) -> {
        if (result) {
            broadcastDeleted(fromUri, path);
        } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The map that every item query, status update and download acts on. It is built at
     * construction, replaced by switchCache and by a merge load, and set to null in onDestroy,
     * which is why every public accessor checks for null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getCacheSize(), deleteCallback);

    /**
     * On each item status change it stamps lastChangeTime so hasChanged reports unsaved changes,
     * then broadcasts STATUS with the enum name of the status and the URI. For example, a change
     * to QUEUED sends STATUS with status "QUEUED" and the item's URI.
     */
    private CacheStatusCallback cacheListener = (fromUri, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_STATUS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        intent.putExtra(INTENT_EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);

        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(@NonNull final String fileName) {
        AudioCacheMap cache = null;

        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                cache = caches.get(fileName);
            }
        }

        return cache;
    }

    /**
     * Records in private preferences that a cache file is gone, under the key "notfound_" plus its
     * name, so loadAndMerge skips that name later. apply() writes asynchronously, so the flag is
     * visible in memory at once.
     */
    private static void markNotFound(final Context context, @NonNull final String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        // The preferences file name and the key prefix must stay the same as in isNotFound, or
        // flags written here are never read.
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String key = "notfound_" + fileName;
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and returns false when the name is empty or the flag
     * was never set.
     */
    private static boolean isNotFound(final Context context, @NonNull final String fileName) {
        boolean retval = false;

        if (fileName == null || fileName.length() <= 0) {
            return false;
        }

        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            final String key = "notfound_" + fileName;
            retval = prefs.getBoolean(key, false);
        }

        return retval;
    }

    /**
     * Registers the map under the name before starting the saver, because the saver receives only
     * the name. A save of the same name already running is refused, while a different name
     * replaces savingFileName: while "a" is saving, startSaver("b") makes savingFileName "b", and
     * the later SAVED for "a" is then ignored by the saver receiver.
     */
    private void startSaver(@NonNull final String fileName, final AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (cache == null) {
            return;
        }

        if (fileName.equals(savingFileName)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        savingFileName = fileName;
        // On API 26 and later a service started this way must call startForeground promptly
        // itself; the saver's result comes back through AudioCacheSaverReceiver.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A repeat of the name already loading is skipped, so several calls for "a" start one loader
     * until its result clears loadingFileName. The result arrives through
     * AudioCacheLoaderReceiver, which only applies a normal LOADED while the name is still
     * currentFileName.
     */
    final void startLoad(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.loadingFileName)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        this.loadingFileName = fileName;
        startService(intent);

        // If this cache file is queued, dequeue it
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Makes fileName the current name and map. A map already registered under the name is bound to
     * this service's callbacks and, when merging, absorbs the items of the map that was current;
     * an unknown name is handled by the placeholder path below.
     */
    private void switchCache(@NonNull final String fileName, final boolean merge) {
        AudioCacheMap cache = getCache(fileName);

        if (cache == null) {
            // An unknown name gets a placeholder that becomes current at once, holding what the
            // current cache gathered when merging; the file's contents arrive later through the
            // loader's LOADED broadcast.
            cache = new AudioCacheMap(getCacheSize(), deleteCallback);
            // The new map gets the status listener here; its delete callback was passed to the
            // constructor.
            cache.statusCallback = cacheListener;
            if (merge) {
                cache.merge(currentCache);
            }
            registerCache(fileName, cache);

            startLoad(fileName);
        } else {
            // A map registered by other code has none of this service's listeners, so both
            // callbacks are bound before it becomes current.
            cache.deleteCallback = deleteCallback;
            cache.statusCallback = cacheListener;
            // Merging a map into itself is skipped; the merge direction is from the outgoing
            // current map into the one being selected.
            if (merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
        }

        currentCache = cache;
        currentFileName = fileName;
    }

    /**
     * Starts a save of the current map only when a status change is newer than the last completed
     * save. It runs when the active-download count reaches zero and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Called by selectCache before switching away, so the outgoing map is written under its own
     * name while currentFileName still holds that name.
     */
    private void saveCurrentCache() {
        registerCache(currentFileName, currentCache);

        saveCache(currentFileName);
    }

    /**
     * For example, a change at 5000 ms after a save at 4000 ms gives true, and once SAVED sets
     * lastSaveTime to 6000 it gives false until the next status change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager is fetched before anything that could broadcast, because
        // cacheListener and the broadcast helpers use it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the
        // channel id in getNotificationBuilder, and the channel is kept quiet: low importance,
        // hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the EMPTY sentinel is replaced with a fresh map so the status listener
        // can be attached below.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getCacheSize(), deleteCallback);
        }
        // The field initializer does not set the status listener, so without this line item
        // changes would neither broadcast STATUS nor stamp lastChangeTime.
        currentCache.statusCallback = cacheListener;

        // Set up broadcast receivers
        if (downloaderReceiver == null) {
            // Downloader results for all five actions; the DEFAULT category is listed so intents
            // that carry it still match.
            IntentFilter filter = new IntentFilter("com.example.laguenak.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.laguenak.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.laguenak.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.laguenak.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.laguenak.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.laguenak.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.laguenak.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.laguenak.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Cleared together with registration, so a stale name cannot block startSaver or be
            // matched by a later result.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.laguenak.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.laguenak.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.laguenak.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.laguenak.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Cleared for the same reason, so a stale name does not make startLoad skip a load.
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.laguenak.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.laguenak.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.laguenak.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Tear down broadcast receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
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

        // Unsaved changes are handed to the saver under currentFileName while currentCache is
        // still set, because it is cleared just below.
        saveIfChanged();

        // The map may stay in the static registry after this service is gone, so its callbacks are
        // detached to stop it calling into this instance.
        if (currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the intent's action to the matching method. START_NOT_STICKY means the system
     * does not recreate the service to redeliver a command after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (!intent.getAction().equals(INTENT_CMD)) {
            if (intent.getAction().equals(INTENT_CMD_SAVE_CACHE)) {
                String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // A missing or empty name falls back to the current name; if both are empty,
                // startSaver returns without doing anything.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // Without the extra this is false, so the save runs whether or not anything
                // changed.
                boolean onlyIfChanged = intent.getBooleanExtra(INTENT_EXTRA_ONLY_IF_CHANGED, false);
                if (!onlyIfChanged || hasChanged()) {
                    saveCache(fileName);
                }
            } else if (intent.getAction().equals(INTENT_CMD_LOAD_CACHE)) {
                String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                startLoad(fileName);
            } else if (intent.getAction().equals(INTENT_CMD_SET_ITEM)) {
                // Nothing to do for this action
            } else if (intent.getAction().equals(INTENT_CMD_DOWNLOAD)) {
                final String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                final boolean overwrite = intent.getBooleanExtra(INTENT_EXTRA_OVERWRITE, false);
                final boolean autoplay = intent.getBooleanExtra(INTENT_EXTRA_AUTOPLAY, false);
                // The optional PendingIntent is passed on to the downloader and fired when the
                // download or its updater record completes with autoplay set.
                final PendingIntent autoplayIntent = intent.getParcelableExtra(INTENT_EXTRA_AUTOPLAY_INTENT);

                download(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (intent.getAction().equals(INTENT_CMD_DELETE)) {
                final String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                deleteCache(fromUri);
            }
        }

        return Service.START_NOT_STICKY;
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when a client binds again
     * after every client has unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The item setters delegate to the current map and do nothing once onDestroy has cleared it; a
     * changed status reaches cacheListener through the map.
     */
    public void setItemStatus(@NonNull String key, @NonNull CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public void setItemSize(@NonNull String key, int size) {
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }

    public void setItemSizeAndStatus(@NonNull String key, int size, @NonNull CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(key, size, status);
        }
    }

    public void setItemComplete(@NonNull String key, boolean complete) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, complete);
        }
    }

    /**
     * Returns an empty string when there is no current map, so callers must treat "" as no
     * directory.
     */
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * The same name does nothing. If the current map has no name yet, it takes the new name and
     * its items are merged into whatever is registered there. Otherwise the current map is saved
     * under its old name and the new one is selected without merging, as is also done when there
     * is no current map. For example, current "" then selectCache("a") merges, and
     * selectCache("b") afterwards saves "a" first.
     */
    public void selectCache(@NonNull String fileName) {
        if (fileName.length() <= 0) {
            return;
        }

        if (currentCache != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCache(fileName, true);
                return;
            } else {
                saveCurrentCache();
            }
        }

        switchCache(fileName, false);
    }

    /**
     * Starts a loader with MERGE_AND_DELETE for another cache file. The loader receiver then
     * merges the current map into the loaded one, makes it current under the current name, deletes
     * the file and flags the name not found, so later calls for that name return here at once.
     * This path does not use loadingFileName, so it runs alongside a normal load.
     */
    public void loadAndMerge(@NonNull String fileName) {
        // Only load and merge existing caches not currently in memory
        if (fileName.length() <= 0 || isNotFound(this, fileName) || fileName.equals(currentFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        intent.putExtra("com.example.laguenak.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * The query methods read the current map and return "", false or CacheItem.empty() when there
     * is none.
     */
    public String getCacheKey(@NonNull String to) {
        return currentCache != null ? currentCache.getKey(to) : "";
    }

    public String getCachePath(@NonNull String from) {
        return currentCache != null ? currentCache.getPath(from) : "";
    }

    public boolean isAvailable(@NonNull String from) {
        return currentCache != null && currentCache.isAvailable(from);
    }

    public boolean isDownloaded(@NonNull String from) {
        return currentCache != null && currentCache.isDownloaded(from);
    }

    public CacheItem getCacheItem(@NonNull String from) {
        return currentCache != null ? currentCache.getItem(from) : CacheItem.empty();
    }

    /**
     * Returns true when the item was marked downloaded, before the asynchronous delete reports its
     * result; a missing file is marked not downloaded and READY at once with no DELETED broadcast,
     * and an empty path returns true with nothing changed. Returns false when there is no map, the
     * URI is empty, or the item was not downloaded.
     */
    public boolean deleteCache(@NonNull String fromUri) {
        boolean retval = false;

        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (currentCache.isDownloaded(fromUri)) {
            retval = true;
            final String path = currentCache.getPath(fromUri);
            // The map the delete began on, which the service's destroy does not clear.
            final AudioCacheMap cache = currentCache;

            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    // FileDeleteTask runs the deletion asynchronously; this callback updates the
                    // captured map and reports DELETED, or ERROR naming the path.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteResultCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else { // file already gone
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
        }

        return retval;
    }

    /**
     * Returns true for a URI already pending, without starting a second download, and true with
     * ALREADY_IN_CACHE when the item is downloaded, overwrite is false and its file exists.
     * Returns false for no map, an empty URI or no network. Otherwise it shows the notification,
     * marks the item QUEUED, starts the downloader and records the URI as pending, returning true.
     */
    public boolean download(@NonNull String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        final File cacheDir;
        final Intent intent;

        if (currentCache == null) {
            return false;
        }

        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Make sure file isn't already in cache
        if (overwrite == false && currentCache.isDownloaded(fromUri)) {
            String toPath = currentCache.getPath(fromUri);
            // An item the map calls downloaded whose file has gone falls through to a fresh
            // download.
            if (new File(toPath).exists()) {
                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // The network check comes before the notification, so activeDownloads is not raised for a
        // download that never starts.
        if (NetworkState.isAvailable() == false) {
            return false;
        }

        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Raises activeDownloads; the matching decrement happens when a pending URI's download
        // ends as downloaded, cancelled or failed.
        showForegroundNotification(notification);

        // The QUEUED status fires cacheListener, which stamps lastChangeTime and broadcasts STATUS
        // before the downloader starts.
        currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        cacheDir = new File(currentCache.getDirectory());
        // The directory from the map is created with any missing parents, so the downloader can
        // write into it.
        cacheDir.mkdirs();

        // Generate file name and path
        String toPath = currentCache.generatePath(fromUri);
        // The generated path is stored in the map first, and the intent reads it back from the
        // map.
        currentCache.setPath(fromUri, toPath);

        intent = new Intent(this, FileDownloader.class);
        intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
        intent.putExtra(INTENT_EXTRA_TO_PATH, currentCache.getPath(fromUri));
        intent.putExtra(INTENT_EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(INTENT_EXTRA_AUTOPLAY, autoplay);
        // Tags the download with the cache name that is current now. The downloader receiver
        // compares this tag with currentFileName to decide whether the result belongs to the
        // current map or must be recorded through the updater for another cache file.
        intent.putExtra("com.example.laguenak.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra(INTENT_EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(INTENT_EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }

        intent.putExtra(INTENT_EXTRA_OVERWRITE, false); // existing file was already checked above
        // The downloader is given text/html as a type it must not accept.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.example.laguenak.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(intent);

        // The URI is marked pending after the downloader is started, so the receivers count its
        // end against activeDownloads.
        markPending(fromUri);
        return true;
    }

    /**
     * Each broadcast helper adds CATEGORY_DEFAULT, matching the category that getBroadcastFilter
     * lists.
     */
    void broadcastDownloaded(@NonNull String from, @NonNull String to) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FROM_URI, from);
        intent.putExtra(INTENT_EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);   
    }

    void broadcastDeleted(@NonNull String from, @NonNull String to) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FROM_URI, from);
        intent.putExtra(INTENT_EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(@NonNull String from, @NonNull String to) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FROM_URI, from);
        intent.putExtra(INTENT_EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, so receivers cannot tell which item it
     * concerns; it is used for loader and saver failures and for downloader errors without text.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(@NonNull String from, @NonNull String message) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_ERROR, message);
        intent.putExtra(INTENT_EXTRA_FILE, from);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same as download with no overwrite, no autoplay and no PendingIntent.
     */
    public boolean downloadFile(@NonNull String fromUri) {

        return download(fromUri, false, false, null);
    }

    /**
     * Acts only on items QUEUED or DOWNLOADING in the current map. The cancel intent carries the
     * current cache name, so the downloader's CANCELLED reply counts as current in the receiver,
     * which sets CANCELLED and releases the pending slot.
     */
    public void cancelDownload(@NonNull String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        CacheItem.CacheState status = currentCache.getStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.example.laguenak.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
            intent.putExtra(INTENT_EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra("com.example.laguenak.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Handles downloader results. A result tagged with the current cache name, or for a URI the
     * current map holds as available, updates the current map; a DOWNLOADED tagged with another
     * name is also recorded in that cache file through the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;
            final String fileName = intent.getStringExtra("com.example.laguenak.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFileName)) {
                isCurrent = true;
            }

            if ("com.example.laguenak.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                // Marks the item DOWNLOADING and pending, then tells screens which path it is
                // being written to.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isAvailable(fromUri))) {
                    final String toPath = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
                    currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    markPending(fromUri);

                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.example.laguenak.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isAvailable(fromUri)) {
                        final String toPath = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The PendingIntent comes back in the downloader's broadcast; if it was
                        // cancelled, the exception is dropped and nothing is played.
                        if (intent.getBooleanExtra(INTENT_EXTRA_AUTOPLAY, false) == true) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(INTENT_EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Pending state is read before the URI is removed from the set, because
                        // isPending would be false after the removal and the count would not be
                        // lowered.
                        boolean isPending = false;
                        if (isCurrent || isPending(fromUri)) {
                            isPending = true;
                        }
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath); 

                        // The last running download saves the changed map, then removes the
                        // foreground notification.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true/* remove notification*/);
                            }
                        }
                    }

                    // Record the download in the cache file it belongs to
                    if (isCurrent == false) {
                        // This runs even when the block above also updated the current map because
                        // the URI was available in it. Every original extra is copied, including
                        // autoplay and the PendingIntent, so the updater's SAVED reply can fire
                        // autoplay; KEY and PATH name the item and its file for the updater.
                        String path = intent.getStringExtra(INTENT_EXTRA_TO_PATH);

                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent cmd = new Intent("com.example.laguenak.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                cmd.putExtras(intent.getExtras());
                            }
                            cmd.putExtra("com.example.laguenak.extra.AUDIO_CACHE_FILENAME", fileName);
                            cmd.putExtra("com.example.laguenak.extra.KEY", fromUri);
                            cmd.putExtra("com.example.laguenak.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, cmd);
                        }
                    }
                }
            }

            // Shows the downloaded byte count against the total in the shared notification, titled
            // with the file name after the last slash, or backslash if there is none:
            // "/dir/song.mp3" becomes "song.mp3", and a missing path gives an empty title.
            if ("com.example.laguenak.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isAvailable(fromUri))) {
                    final long progress = intent.getLongExtra("com.example.laguenak.extra.PROGRESS_BYTES", 0L);
                    final long max = intent.getLongExtra("com.example.laguenak.extra.TOTAL_BYTES", 0L);
                    String title;
                    String toPath = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
                    if (toPath != null) {
                        title = toPath;
                        int lastSlash = title.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = title.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            title = title.substring(lastSlash + 1);
                        }
                    } else {
                        title = "";
                    }
                    final Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) max, (int) progress, false)
                            .build();

                    // Using the foreground notification's id replaces that notification rather
                    // than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // A cancelled download is marked CANCELLED, and if it was current or pending it leaves
            // the pending set and lowers the count, saving and removing the notification at zero.
            if ("com.example.laguenak.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isAvailable(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    if (isCurrent || isPending(fromUri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true/* remove notification*/);
                        }
                    }
                }
            }

            // An error text from the downloader is forwarded with the URI; without one a generic
            // ERROR is sent. Pending bookkeeping then matches the cancelled case.
            if ("com.example.laguenak.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.isAvailable(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    final String error = intent.getStringExtra(INTENT_EXTRA_ERROR);
                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(fromUri, error);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    if (isCurrent || isPending(fromUri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true/* remove notification*/);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. MERGE_AND_DELETE results come from loadAndMerge and fold another
     * file into the current map; other results complete a load started by startLoad and are only
     * applied while their name matches currentFileName or loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.laguenak.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.example.laguenak.extra.MERGE_AND_DELETE", false)) {
                        boolean result = false;

                        // The map registered for the loaded file absorbs the current map and
                        // becomes current, but is registered under currentFileName, not under the
                        // loaded file's name, so its items are saved with the current cache.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            final AudioCacheMap fromCache = getCache(fileName);
                            if (fromCache != null) {
                                fromCache.deleteCallback = deleteCallback;
                                fromCache.statusCallback = cacheListener;
                                if (fromCache != currentCache && currentCache != null) {
                                    fromCache.merge(currentCache);
                                }
                                currentCache = fromCache;
                                registerCache(currentFileName, currentCache);

                                // Resolves the name inside the app's private files directory; the
                                // deletion result is ignored by the empty callback.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteResultCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    });

                                    task.execute(path);
                                }

                                // The absorbed file is flagged not found and removed from the
                                // registry, so loadAndMerge does not load it again and getCache no
                                // longer returns it.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                result = true;
                            }
                        }

                        // Bumping lastChangeTime makes the next saveIfChanged write the merged
                        // items.
                        if (result) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // If the registry now holds a different map under this name, the
                        // placeholder's items are merged into it and it becomes current; if the
                        // placeholder itself is registered there, nothing is merged.
                        switchCache(fileName, true /*merge*/);

                        // If this cache file is queued, dequeue it
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        // Only this branch clears loadingFileName; a LOADED for a name that is no
                        // longer current leaves it as it was.
                        loadingFileName = "";
                    }
                }
            }

            // Only a cancellation of the load in progress is reported and clears its guard.
            if ("com.example.laguenak.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            }

            if ("com.example.laguenak.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);

                // For a merge load the missing file is flagged so loadAndMerge skips it later; for
                // a normal load it is reported as a generic error.
                if (intent.getBooleanExtra("com.example.laguenak.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();

                        loadingFileName = "";
                    }
                }
            }

            if ("com.example.laguenak.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);

                // Errors from merge loads produce no broadcast; a normal load of the name in
                // progress reports a generic error and clears its guard.
                if (!intent.getBooleanExtra("com.example.laguenak.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Always saves the current map, whatever name is passed, registering it under that name
     * through startSaver.
     */
    private void saveCache(@NonNull final String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Handles saver results only for the name in savingFileName, so results from an earlier,
     * replaced save are ignored. SAVED sets lastSaveTime so hasChanged is false until the next
     * status change; every matching result clears the guard and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.laguenak.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(INTENT_BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";

                    // If a cache load is queued, start it now
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.example.laguenak.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.example.laguenak.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * The set is created lazily because the receivers set it back to null once it empties;
     * ArraySet suits the small number of downloads at once.
     */
    private void markPending(String fromUri) {
        if (pendingFiles == null) {
            pendingFiles = new android.support.v4.util.ArraySet<String>();
        }
        pendingFiles.add(fromUri);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
        intent.putExtra(INTENT_EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles replies from the updater, which records downloads tagged with a cache name other
     * than the current one. SAVED fires autoplay from the forwarded extras and broadcasts
     * DOWNLOADED, which may follow one already sent by the downloader receiver when the current
     * map also held the URI; the pending bookkeeping runs only for a URI still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.laguenak.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.laguenak.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String path = intent.getStringExtra("com.example.laguenak.extra.PATH");

                    if (intent.getBooleanExtra(INTENT_EXTRA_AUTOPLAY, false) == true) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(INTENT_EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // A URI still pending was not cleared by the downloader receiver, so it leaves
                    // the set here and lowers the count, saving and removing the notification at
                    // zero.
                    if (isPending(fromUri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path); 

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true/* remove notification*/);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path); 
                    }
                }
            }

            // CANCELLED and ERROR from the updater release a pending URI the same way, without a
            // broadcast to screens.
            if ("com.example.laguenak.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.laguenak.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(fromUri);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true/* remove notification*/);
                    }
                }
            }

            if ("com.example.laguenak.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.laguenak.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(fromUri);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true/* remove notification*/);
                    }
                }
            }
        }
    }

    /**
     * False for a null URI or when no download is pending, since the set is null then.
     */
    final boolean isPending(String fromUri) {
        return (pendingFiles != null && fromUri != null && pendingFiles.contains(fromUri));
    }

    /**
     * One builder is created on first use and reused. Callers set the content text, and progress
     * where needed, before build(), and fields set by an earlier caller stay in the builder; the
     * channel id matches the one created in onCreate, and the ongoing flag stops the user swiping
     * the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true) // prevent user from swiping it away
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
}
