/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action and
 * records progress through setStatus. On success it stores the result in the static loadedPlaylist
 * before broadcasting, so getCurrentPlaylist returns the new playlist to receivers. Every status
 * change is also committed to private SharedPreferences, which lets readStatus and the static
 * is-checks report progress without a service instance. A CANCEL intent is acted on in
 * onStartCommand on the main thread: it sets the volatile cancelled flag and marks the current
 * loader or expander, so the running task can stop.
 */
package com.dordevia.laguenak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing a playlist in a background thread. The playlist
 * can be loaded, expanded (after loading) and saved.
 * <p/>
 */
public class Audio503347_PlaylistManager extends IntentService {
    /**
     * Private preferences file that holds the persisted status under PREF_STATUS; readStatus and
     * saveStatus must use the same name and key.
     */
    private static final String PREFS_NAME = "com.example.laguenak.Audio503347.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Shared by every instance and by static callers. It is replaced only after a successful load
     * or expansion, or through setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Assigned in onCreate; every broadcast method relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Last status set by this instance; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name into the STATUS extra, so setStatus has to run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; replaced by each load and each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by a CANCEL intent; onHandleIntent checks it after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;

    public Audio503347_PlaylistManager() {
        super("Audio503347_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the given playlist file. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent;
        // The action and the FILENAME extra must match the strings that onHandleIntent compares
        // against.
        loadIntent = new Intent("com.example.laguenak.Audio503347.PlaylistManager.action.LOAD",
                null, context, Audio503347_PlaylistManager.class);
        loadIntent.putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so the file is read
        // whatever its timestamp.
        loadIntent.putExtra("com.example.laguenak.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns null when the read is cancelled, fails, is stale or throws. A failed read sets
     * ERROR_LOADING; a cancelled one leaves LOADING for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can mark this load as cancelled while
        // it runs.
        this.loader = new Playlist.PlaylistLoader();
        try {
            long start;
            long diff;

            start = System.currentTimeMillis();
            this.loader.open(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                // diff is how long before this load started the file was written. Example: with
                // maxAgeMillis 86400000 and a timestamp 1000 ms earlier, diff is 1000 and the file
                // is read; a timestamp 1000 ms in the future gives diff -1000 and STALE.
                diff = start - this.loader.timestamp;
                if ((maxAgeMillis > 0) && (diff < 0 || diff > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.loader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the playlist before onHandleIntent stores it in
                    // loadedPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (this.loader.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    public static String getActionPrefix() {
        return "com.example.laguenak.Audio503347.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status was ever committed. The stored name goes back through
     * Enum.valueOf, which throws IllegalArgumentException for a name that is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings;
        String statusName;

        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Null until a load, an expansion or setCurrentPlaylist supplies a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio503347_PlaylistManager.loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status;

        status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    /**
     * Reads the persisted status, so it reflects the last committed state even when no service is
     * running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status;

        status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }

        return loading;
    }

    /**
     * EXPANDING is grouped with SAVING here; an expansion with SAVE_AFTER_EXPANDING set goes on to
     * call savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status;

        status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }

        return saving;
    }

    /**
     * Saves the playlist to the given file.
     *
     * @param playlist the playlist to save
     * @param filename the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
        // plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader is rebuilt around the playlist to write it. Keeping it in the field lets
            // onStartCommand cancel it, while onDestroy leaves it alone because status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            try {
                this.loader.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below; an IOException falls through to
                // it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status and the persisted copy in step; every status change in the class
     * goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences settings;

        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor;

            editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Delivery is through LocalBroadcastManager, so only receivers registered in this app's
     * process get it.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.example.laguenak.Audio503347.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * The STATUS extra is always included; FILENAME and PLAYLIST_ID only when non-null, so
     * receivers must allow for them being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.example.laguenak.Audio503347.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguenak.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.laguenak.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService hands queued intents to onHandleIntent one by one on its worker thread,
        // while this method runs on the main thread at once, so CANCEL is acted on here to reach a
        // task already in progress.
        if (intent != null) {
            String action;

            action = intent.getAction();
            if ("com.example.laguenak.Audio503347.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    // Setting the state directly marks the current read or write as cancelled;
                    // loadPlaylist and onHandleIntent detect it through isCancelled.
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left running; otherwise an active read or write is
        // marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String action;
        long maxAgeMillis;
        String filename;
        boolean saveAfterExpanding;

        if (intent != null) {
            action = intent.getAction();
            if ("com.example.laguenak.Audio503347.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed before the filename is checked, so readStatus callers see
                // the task as started.
                this.setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.example.laguenak.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is 86400000 ms, 24 hours; createLoadIntent
                // always sets 0, which turns the age check off.
                maxAgeMillis = intent.getLongExtra("com.example.laguenak.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Any cancel signal outranks the result, even a non-null playlist, and is
                    // reported as CANCELLED_LOADING through the error broadcast.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent;

                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.example.laguenak.Audio503347.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before broadcasting so receivers calling getCurrentPlaylist
                        // see the new playlist.
                        Audio503347_PlaylistManager.loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.example.laguenak.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent;

                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.example.laguenak.Audio503347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, ERROR_LOADING or STALE.
                        broadcastIntent.putExtra("com.example.laguenak.PlaylistManager.extra.STATUS",
                                this.status.name());
                        broadcastIntent.putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME", filename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename; no read is attempted.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.example.laguenak.Audio503347.PlaylistManager.action.EXPAND".equals(action)) {
                String sourceId;
                int filesResId;
                int titlesResId;
                int descResId;
                int typesResId;
                String[] tracks;
                String[] titles;
                String[] descriptions;
                String[] types;

                this.setStatus(PlaylistStatus.EXPANDING);

                playlist = null;
                // Expansion starts from the playlist held in loadedPlaylist; with none loaded it
                // fails at once with ERROR_EXPANDING and an error broadcast carrying no ids.
                Playlist source = Audio503347_PlaylistManager.loadedPlaylist;
                if (source != null) {
                    sourceId = source.id;
                    // Each resource ID is 0 when its extra is missing.
                    filesResId = intent.getIntExtra("com.example.laguenak.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.example.laguenak.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descResId = intent.getIntExtra("com.example.laguenak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    typesResId = intent.getIntExtra("com.example.laguenak.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    filename = intent.getStringExtra("com.example.laguenak.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename other
                    // than the empty string; a null filename passes this test and is then turned
                    // away by savePlaylist.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            "com.example.laguenak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // An earlier cancel stops the expansion before it starts; the
                    // CANCELLED_EXPANDING status set here stops the final else-if from also
                    // reporting ERROR_EXPANDING.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                    } else {
                        Resources res;

                        res = this.getResources();
                        if (res != null) {
                            // The expander copies the source's id, name, description, image URL,
                            // author and link, so the playlist keeps its identity and metadata and
                            // gets the tracks listed in the four resource arrays.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            tracks = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descResId);
                            types = res.getStringArray(typesResId);
                            this.expander.description = source.description;
                            this.expander.imageUrl = source.imageUrl;
                            this.expander.author = source.author;
                            this.expander.link = source.link;
                            playlist = this.expander.expand(tracks, titles, descriptions, types).build();
                        }
                    }
                    // A cancel during expand is seen through isCancelled and outranks any playlist
                    // that was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourceId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent;

                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.example.laguenak.Audio503347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As in the load path, the expanded playlist replaces the source in
                        // loadedPlaylist before the broadcast goes out.
                        Audio503347_PlaylistManager.loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.example.laguenak.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                        // The save runs after the EXPANDED broadcast and moves status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, sourceId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.example.laguenak.Audio503347.PlaylistManager.action.SAVE".equals(action)) {
                // The shared loadedPlaylist is what gets saved; if it is null, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                this.savePlaylist(loadedPlaylist,
                        intent.getStringExtra("com.example.laguenak.PlaylistManager.extra.FILENAME"));
            } else if ("com.example.laguenak.Audio503347.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do...already performed in onStartCommand
            }
        }
    }

}
