package com.dordevia.laguenak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for loading/saving/expanding {@link Playlist Playlists} in a
 * background thread.
 * <p>
 * The status of the {@link Audio503485_PlaylistManager} is stored in shared preferences and can be checked statically:
 * {@link Audio503485_PlaylistManager#readStatus(ContextWrapper)}, {@link Audio503485_PlaylistManager#isExpanding(ContextWrapper)},
 * {@link Audio503485_PlaylistManager#isLoadingOrExpanding(ContextWrapper)}, {@link Audio503485_PlaylistManager#isSavingOrExpanding(ContextWrapper)}.
 * <p>
 * Upon the completion of a task, a broadcast is sent on the local broadcaster channel.
 *
 * @see LocalBroadcastManager
 * @see IntentService
 */
public class Audio503485_PlaylistManager extends IntentService {
    // actions of Intents to launch the service
    /**
     * Action for an {@link Intent} to load a {@link Playlist}, as created by
     * {@link Audio503485_PlaylistManager#createLoadIntent(Context, String)}.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.example.laguenak.Audio503485.PlaylistManager.action.LOAD";
    /**
     * Action for an {@link Intent} to expand the current {@link Playlist}.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.example.laguenak.Audio503485.PlaylistManager.action.EXPAND";
    /**
     * Action for an {@link Intent} to save the current {@link Playlist}.
     */
    private static final String ACTION_SAVE_PLAYLIST = "com.example.laguenak.Audio503485.PlaylistManager.action.SAVE";
    /**
     * Action for an {@link Intent} to cancel a running operation.
     */
    private static final String ACTION_CANCEL_PLAYLIST = "com.example.laguenak.Audio503485.PlaylistManager.action.CANCEL";
    /**
     * Broadcast action.
     */
    private static final String PLAYLIST_LOADED = "com.example.laguenak.Audio503485.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast action.
     */
    private static final String PLAYLIST_NOT_LOADED = "com.example.laguenak.Audio503485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast action.
     */
    private static final String PLAYLIST_EXPANDED = "com.example.laguenak.Audio503485.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast action.
     */
    private static final String PLAYLIST_SAVED = "com.example.laguenak.Audio503485.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action.
     */
    private static final String ERROR = "com.example.laguenak.Audio503485.PlaylistManager.broadcast.ERROR";
    /**
     * Intent extra or broadcast payload for the path of the file to load {@link Playlist} data from / to save data to.
     * Value type: String.
     */
    private static final String FILENAME = "com.example.laguenak.PlaylistManager.extra.FILENAME";
    /**
     * Broadcast payload for the {@link Playlist} id.
     * Value type: String
     */
    private static final String PLAYLIST_ID = "com.example.laguenak.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Broadcast payload for the name of the current {@link PlaylistStatus}.
     * Value type: String
     */
    private static final String STATUS = "com.example.laguenak.PlaylistManager.extra.STATUS";
    /**
     * Intent extra flag to control the automatic saving of an expanded {@link Playlist} after its expansion.
     * Value type: Boolean.
     */
    private static final String SAVE_AFTER_EXPANDING = "com.example.laguenak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Intent extra for the string array resource holding the tracks' file URIs.
     * Value type: int (resource id).
     */
    private static final String FILES_RES_ID = "com.example.laguenak.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Intent extra for the string array resource holding the tracks' titles.
     * Value type: int (resource id).
     */
    private static final String TITLES_RES_ID = "com.example.laguenak.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Intent extra for the string array resource holding the tracks' descriptions.
     * Value type: int (resource id).
     */
    private static final String DESCRIPTIONS_RES_ID = "com.example.laguenak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Intent extra for the string array resource holding the tracks' types.
     * Value type: int (resource id)
     */
    private static final String TRACK_TYPES_RES_ID = "com.example.laguenak.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Intent extra for the maximum allowed age of a stored {@link Playlist}; a value of 0 or less disables the check.
     * Default value: {@link #MAX_AGE_MILLIS_DEFAULT}.
     * Value type: long.
     */
    private static final String MAX_AGE_MILLISECS = "com.example.laguenak.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Default maximum age of a {@link Playlist} when the intent carries no value: one day.
     */
    private static final long MAX_AGE_MILLIS_DEFAULT = TimeUnit.DAYS.toMillis(1);
    /**
     * Name of the shared preferences holding the status.
     */
    private static final String PREFERENCES_NAME = "com.example.laguenak.Audio503485.PlaylistManager";
    /**
     * Shared preferences key of the status.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because these fields are written on the worker thread and read on the main thread
     * in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader store;

    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel intent. The service then calls stopSelf, so the flag is not cleared
     * within this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio503485_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio503485_PlaylistManager");
    }

    /**
     * The intent sets a maximum age of 0, so a playlist loaded through it is never rejected as
     * stale.
     */
    static Intent createLoadIntent(@NonNull final Context context, @NonNull final String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio503485_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private Playlist loadPlaylist(@NonNull final String filename, final long maxAgeMillis) {
        store = new Playlist.PlaylistLoader();

        if (store == null)
            return null;

        try {
            // The time is taken before loading, so the time spent reading the file is not added to
            // the age.
            final long currentTime = System.currentTimeMillis();

            store.open(this, filename);

            // If the store reports cancelled or failed, this method returns null. A failure sets
            // ERROR_LOADING; a cancel leaves the status to the caller.
            if (!store.isCancelled() && !store.hasFailed()) {
                final long ageMillis = currentTime - store.timestamp;

                // The age check applies only when maxAgeMillis is above 0, and createLoadIntent
                // passes 0. A negative age, meaning the save time lies after the current time,
                // also counts as stale. Example: with the one-day default of 86,400,000 ms, a file
                // saved 25 hours ago has an age of 90,000,000 ms and is STALE.
                if ((maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                final Playlist playlist = store.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified before currentPlaylist is replaced and before
                // PLAYLIST_LOADED is broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } else if (store.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    // status polling

    /**
     * Returns the status stored in the shared preferences of the passed context.
     *
     * @param context
     * @return status of the context.
     */
    static PlaylistStatus readStatus(@NonNull final ContextWrapper context) {
        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(STATUS_KEY)) {
            // The stored string must be the name of a PlaylistStatus constant; valueOf throws
            // IllegalArgumentException for any other value.
            loadStatus = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return loadStatus;
    }

    static boolean isExpanding(@NonNull final ContextWrapper context) {
        final PlaylistStatus loadStatus = readStatus(context);
        return loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(@NonNull final ContextWrapper context) {
        final PlaylistStatus loadStatus = readStatus(context);
        return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(@NonNull final ContextWrapper context) {
        final PlaylistStatus loadStatus = readStatus(context);
        return loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The common prefix of the action and broadcast strings in this class. The extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.example.laguenak.Audio503485.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;

    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Covers a save with no playlist, for example when nothing has been loaded or expanded
        // yet, and a missing or empty target filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistLoader(playlist);

        if (store == null) {
            return;
        }

        try {
            store.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * The status is kept in a field for the broadcasts and in shared preferences for the static
     * queries.
     */
    private void setStatus(@NonNull final PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    private void sendSavedBroadcast(@NonNull final String filename) {
        final Intent broadcast = new Intent();

        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void storeStatus(@NonNull final String STATUS, @NonNull final PlaylistStatus loadStatus) {
        final SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(STATUS, loadStatus.name());
                // commit() writes synchronously, so the static status queries see the new value as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();

        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell which operation failed and how.
        broadcast.putExtra(STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // lifecycle methods

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never cut short on destroy, so the file is not left half written.
        // Only a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING)
            if (store != null)
                if (store.isReading() || store.isWriting())
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, MAX_AGE_MILLIS_DEFAULT);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any cancel flag takes priority over a successful load. A playlist that did load
                // is then dropped, and CANCELLED_LOADING is broadcast instead of PLAYLIST_LOADED.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);

                } else if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    broadcast.putExtra(FILENAME, filename);
                    broadcast.putExtra(PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(broadcast);

                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(STATUS, status.name());
                    broadcast.putExtra(FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;

                // A snapshot of the shared static playlist, so a concurrent setCurrentPlaylist
                // cannot swap the playlist mid-expansion. The static field is shared by every
                // service instance in the process.
                final Playlist toExpand = currentPlaylist;

                if (toExpand != null) {
                    final String id = toExpand.id;

                    final int files = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titles = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptions = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypes = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(FILENAME);
                    // An empty filename turns automatic saving off. A missing filename with the
                    // flag set still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, toExpand.id);

                    } else {
                        final Resources res = this.getResources();

                        if (res != null) {
                            // The expander takes the id and name of the current playlist, so the
                            // expanded playlist keeps the same id in the broadcast and in later
                            // error reports.
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);

                            final String[] uris = res.getStringArray(files);
                            final String[] titlesArray = res.getStringArray(titles);
                            final String[] descriptionArray = res.getStringArray(descriptions);
                            final String[] trackTypesArray = res.getStringArray(trackTypes);

                            expander.description = toExpand.description;
                            expander.album = toExpand.album;
                            expander.artist = toExpand.artist;
                            expander.genre = toExpand.genre;

                            expanded = expander.expand(uris, titlesArray, descriptionArray, trackTypesArray).build();
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, id);

                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expanded);

                        final Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expanded;
                        broadcast.putExtra(PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(broadcast);

                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }

                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, id);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Marks the start of the save even before the filename is checked.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent is delivered, unlike onHandleIntent, which
     * handles queued intents one at a time on the worker thread. Cancelling here is what lets a
     * cancel reach the load or expansion that is currently running. The cancel intent is still
     * passed to super, so it is later queued and handled as a no-op.
     */
    @Override
    public int onStartCommand(@Nullable final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;

            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service also triggers onDestroy, which cancels a pending or running
            // store or expander a second time.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
