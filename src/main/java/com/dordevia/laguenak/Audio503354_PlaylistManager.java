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
 * Provides background thread processing to load a playlist
 * (from the filesystem); expand a playlist (from string array
 * resources), and save a playlist (to the filesystem).
 * 
 * Runs each action in a serial worker thread; broadcasts Intents
 * with the result of each of these actions, so that any waiting
 * activities or services will be notified.
 */
public class Audio503354_PlaylistManager extends IntentService {

    /**
     * Also names the worker thread, through super(TAG) in the constructor.
     */
    private static final String TAG = "Audio503354_PlaylistManager";

    // Name of the SharedPreferences file holding the persisted status
    private static final String PREFS_NAME = "com.example.laguenak.Audio503354.PlaylistManager";
    // Action prefix for Intents that are listened to by this service
    private static final String ACTION_PREFIX = "com.example.laguenak.Audio503354.PlaylistManager.";
    // Prefix for Intent extras
    private static final String EXTRA_PREFIX = "com.example.laguenak.PlaylistManager.";
    // Base action for loading a playlist
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // Base action for saving the current playlist
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // Base action for expanding a playlist
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // Base action for cancelling a playlist operation
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Actions that are broadcast when events happen:
    // a playlist has successfully been loaded
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    // a playlist has not been successfully loaded
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // a playlist was successfully saved
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // a playlist was successfully expanded
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // An error occurred
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Intent params: File name of the playlist to load or save
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    // Intent params: Playlist ID
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    // Intent params: Number of milliseconds after which the saved playlist
    // file counts as stale
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    // Default maximum age of the saved playlist file
    private static final long MAX_AGE_MILLISECS_DEF = 24*3600*1000;
    // Intent params: Resource ID for string array containing the titles
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    // Intent params: Resource ID for string array containing strings that represent file paths
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    // Intent params: Resource ID for string array containing the descriptions
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    // Resource ID for string array containing the track type identifier for each track
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    // Whether the playlist should be saved once it's been expanded
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // Broadcast param: status name
    private static final String BROADCAST_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // ID when persisting "status" param in SharedPreferences
    private static final String ID_STATUS = "STATUS";

    // PlaylistLoader and PlaylistExpander tasks that can be cancelled
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These are written on the worker thread and read by onStartCommand and onDestroy on the main
     * thread. They are volatile so a cancel reaches the task that is running now.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Current status of playlist loader
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Whether the user cancelled this service since starting it
    private volatile boolean cancelled;
    // In-memory reference to the currently loaded playlist
    private static Playlist currentPlaylist;
    // Broadcaster for the result Intents
    private LocalBroadcastManager broadcaster;

    /**
     * Create an Intent to load the specified playlist file, without a
     * maximum age.
     * 
     * @param context Context
     * @param filename File name to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The extra must be a long (0L), since getLongExtra ignores an int value and falls back to
        // the one-day default. 0 means no age limit in loadPlaylist.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio503354_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public Audio503354_PlaylistManager() {
        super(TAG);
    }

    /**
     * Returns the status of the playlist loader for the given context
     * 
     * @param c Context
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        // Reports UNKNOWN when nothing has been persisted yet. valueOf throws on a stored name
        // that no longer matches a constant, so renaming PlaylistStatus constants breaks values
        // saved earlier.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Retrieve persisted playlist status
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(ID_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(
                        ID_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Determine if we are currently expanding the playlist, based on saved
     * playlist state in the Shared Preferences.
     * 
     * @param c Context
     * @return Whether or not we are currently expanding the playlist
     */
    static boolean isExpanding(ContextWrapper c) {
        // This reads the last persisted status, not whether a worker is alive. The value survives
        // after the service has stopped.
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine if we are either loading *or* expanding the playlist, based
     * on saved playlist state in the Shared Preferences.
     * 
     * @param c Context
     * @return Whether or not we are currently loading or expanding the playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine if we are saving or expanding the playlist, based on
     * saved playlist state in the Shared Preferences.<br /> 
     * 
     * @param c Context
     * @return Whether or not we are currently saving or expanding the playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any Intent is handled, since every result is sent through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels incomplete loading and expanding tasks
     * 
     * @see #setStatus(PlaylistStatus)
     */
    @Override
    public void onDestroy() {
        // Cancel a pending or running loader, unless we're saving
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle an action that causes the playlist to be loaded, expanded
     * or saved. Only one request is handled at a time
     * (the worker thread is single-threaded).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // onHandleIntent runs on one worker thread, so each action finishes before the next queued
        // one starts.
        String action = intent.getAction();
        // Told to load given playlist
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEF);
            Playlist playlist = null;
            // Error loading
            if (filename == null || "".equals(filename)) {
                // broadcastError reports this.status, so the status must be set before each error
                // broadcast.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                
            } else {
                playlist = loadPlaylist(filename, maxAge);
                // If loading was cancelled
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    
                } else if (playlist != null) {
                    // Broadcast the newly loaded playlist
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting, so receivers that call getCurrentPlaylist() see the
                    // new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                    
                } else {
                    // Broadcast that the playlist was not loaded, with the current status
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status holds the reason loadPlaylist set: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            }

        // Told to expand the current playlist
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            Playlist expandedPlaylist = null;
            if (playlist != null) {
                playlistId = playlist.id;
            }
            // A missing extra yields 0, which is not a valid resource ID. All four arrays are
            // needed before expansion.
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            boolean saveWhenDone = false;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The expanded playlist is saved to this file name
            // only if the name is not empty
            if (!"".equals(filename)) {
                saveWhenDone = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveWhenDone);
            }

            // Error expanding playlist, since we didn't get a loaded playlist to work with
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // playlistId is null here because there is no current playlist.
                broadcastError(null, playlistId);
                
            } else {
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    
                } else {
                    Resources r = getResources();
                    if (r != null) {
                        // Got playlist and String array Resources; do expansion
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        String[] tracks = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descsResId);
                        String[] trackTypes = r.getStringArray(typesResId);
                        // Copy the existing playlist data into the expander
                        expander.tracks = playlist.tracks;
                        expander.titles = playlist.titles;
                        expander.descriptions = playlist.descriptions;
                        expander.trackTypes = playlist.trackTypes;
                        // Pass in the String arrays of data
                        expandedPlaylist = expander
                                .expand(tracks, titles, descriptions, trackTypes).build();
                    }
                }
                
                // Expansion was cancelled
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Broadcast the newly expanded playlist
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before broadcasting, so receivers read the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                    // Saving runs after the broadcast, and its SAVING and SAVED statuses overwrite
                    // EXPANDED.
                    if (saveWhenDone) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    
                } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            
            
        // Told to save the current playlist
        } else if (ACTION_SAVE.equals(action)) {
            // Setting SAVING first keeps onDestroy from cancelling the writer. A null current
            // playlist ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        // Told to cancel the current action;
        // this gets handled in onStartCommand()
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * Called by the system every time a client explicitly starts the service
     * by calling startService. Handles an ACTION_CANCEL action here,
     * while all other actions are passed on to onHandleIntent()
     * 
     * @see #onHandleIntent(Intent)
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Quickly scan cancel events here
        if (intent != null) {
            // onStartCommand runs on the main thread as soon as the Intent arrives. Queued Intents
            // wait for the worker, so a cancel must be acted on here to reach a task that is
            // already running.
            String action = intent.getAction();
            // User has cancelled loading: tell loader to stop
            if (ACTION_CANCEL.equals(action)) {
                // Checked by onHandleIntent() for the queued actions
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // And if we're already expanding, explicitly cancel it
                if (expander != null) {
                    expander.cancel();
                }
                // Stop this service
                stopSelf();
            }
        }
        
        // The cancel Intent is still queued through super and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a playlist by filename, unless the saved file is older than
     * the maximum age
     * 
     * @param filename Filename of the playlist
     * @param maxAge Maximum age in milliseconds for the saved file; 0 for no limit
     * @return The loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before opening, so the file's age is measured from the start of the
            // request.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // If the loader was cancelled or failed, the result stays null; a failure sets
            // ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Check the age of the saved file
                long fileAge = now - loader.timestamp;
                // Example: with maxAge 86,400,000 and a file stamped 25 hours ago, fileAge is
                // 90,000,000, so the file is STALE. A timestamp in the future gives a negative
                // age and also counts as stale. A maxAge of 0 or less skips the check.
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    // A stale file is never read, so the result is null.
                    return playlist;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
                
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so its catch must come
            // first.
            setStatus(PlaylistStatus.NOT_FOUND);
                
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Save the specified playlist (to the filesystem).
     * 
     * @param playlist Playlist to save
     * @param filename Filename to save playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused as the writer. Any cancel that follows targets this
            // writer, not an earlier loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Save a specific playlist status in the Shared Preferences.
     * 
     * @param name Saved state key
     * @param value Saved state value
     */
    private void saveStatus(String name, PlaylistStatus value) {
        // Save state to Preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    /**
     * Set the status of the playlist loader
     * 
     * @param status PlaylistStatus
     * @see #saveStatus(String, PlaylistStatus)
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcasts of this instance. The persisted copy serves readStatus()
        // callers in other components.
        this.status = status;
        saveStatus(ID_STATUS, status);
    }

    /**
     * Broadcast that the specified playlist has been saved; pass in the
     * filename that the playlist was saved to
     * 
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast that an error has occurred, using the current status as
     * the error description
     * 
     */
     private void broadcastError(String filename, String playlistId) {
     Intent intent = new Intent();
     intent.setAction(BROADCAST_ERROR);
     intent.addCategory(Intent.CATEGORY_DEFAULT);
     // The status name is the only description of the error that receivers get.
     intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
     if (filename != null) {
     intent.putExtra(EXTRA_FILENAME, filename);
     }
     if (playlistId != null) {
     intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
     }
     broadcaster.sendBroadcast(intent);
     }

    /**
     * Return an in-memory reference to the currently-loaded playlist
     * 
     * @return Playlist (or null if playlist is not currently loaded)
     */
    static Playlist getCurrentPlaylist() {
        // Shared by every instance and written from the worker thread.
        return currentPlaylist;
    }

    /**
     * Set the in-memory reference to the current playlist
     * 
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
