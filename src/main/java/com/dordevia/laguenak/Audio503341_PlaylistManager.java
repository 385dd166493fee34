/*
 * Background service that loads a playlist from a file, expands the current playlist with tracks
 * taken from string-array resources, and saves it to a file, handling one queued intent at a time
 * on the IntentService worker thread. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can poll it through the static readStatus
 * helpers. Results go out as local broadcasts carrying the filename, the playlist id or the status
 * name. The loaded or expanded playlist is kept in a static field that SAVE and EXPAND read. A
 * CANCEL intent is acted on in onStartCommand on the main thread, so it can reach a job that is
 * already running.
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

public class Audio503341_PlaylistManager extends IntentService
{
	/**
	 * Name of the shared preferences file that holds the single STATUS entry.
	 */
	private static final String PlaylistManager_PREFS_NAME = "com.example.laguenak.Audio503341.PlaylistManager";
	private static final String PlaylistManager_PREFS_NAME_PREFIX = "com.example.laguenak.Audio503341.PlaylistManager.";

	private static final String PlaylistManager_PREFS_STATUS = "STATUS";

	private static final String PlaylistManager_ACTION_LOAD = "com.example.laguenak.Audio503341.PlaylistManager.action.LOAD";
	private static final String PlaylistManager_ACTION_SAVE = "com.example.laguenak.Audio503341.PlaylistManager.action.SAVE";
	private static final String PlaylistManager_ACTION_EXPAND = "com.example.laguenak.Audio503341.PlaylistManager.action.EXPAND";
	private static final String PlaylistManager_ACTION_CANCEL = "com.example.laguenak.Audio503341.PlaylistManager.action.CANCEL";

	private static final String PlaylistManager_EXTRA_FILENAME = "com.example.laguenak.PlaylistManager.extra.FILENAME";
	private static final String PlaylistManager_EXTRA_MAX_AGE_MILLISECS = "com.example.laguenak.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PlaylistManager_EXTRA_PLAYLIST_ID = "com.example.laguenak.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PlaylistManager_EXTRA_FILES_RES_ID = "com.example.laguenak.PlaylistManager.extra.FILES_RES_ID";
	private static final String PlaylistManager_EXTRA_TITLES_RES_ID = "com.example.laguenak.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID = "com.example.laguenak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID = "com.example.laguenak.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PlaylistManager_EXTRA_STATUS = "com.example.laguenak.PlaylistManager.extra.STATUS";
	private static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING = "com.example.laguenak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PlaylistManager_BROADCAST_PLAYLIST_LOADED = "com.example.laguenak.Audio503341.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED = "com.example.laguenak.Audio503341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PlaylistManager_BROADCAST_PLAYLIST_SAVED = "com.example.laguenak.Audio503341.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PlaylistManager_BROADCAST_PLAYLIST_EXPANDED = "com.example.laguenak.Audio503341.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PlaylistManager_BROADCAST_ERROR = "com.example.laguenak.Audio503341.PlaylistManager.broadcast.ERROR";

	/**
	 * 1000*60*60*24 = 86,400,000 ms, one day; it fits in int before widening to long. Used only
	 * when a LOAD intent has no max-age extra, and createLoadIntent always supplies one.
	 */
	private static final long PlaylistManager_DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;

	/**
	 * Written by CANCEL on the main thread and read by the worker thread in onHandleIntent, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Refers to the loader of the current load or save, so that onStartCommand and onDestroy can
	 * mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; other classes in the package read and
	 * replace it through the getter and setter below.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and onDestroy read it
	 * instead of the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio503341_PlaylistManager()
	{
		super("Audio503341_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		// The prefix is the preferences name followed by a dot.
		return PlaylistManager_PREFS_NAME_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences cfg = context.getSharedPreferences(PlaylistManager_PREFS_NAME, MODE_PRIVATE);
		// valueOf throws IllegalArgumentException for a string that is not a constant name;
		// saveStatusPref only ever stores status.name().
		if (cfg != null && cfg.contains(PlaylistManager_PREFS_STATUS))
			result = PlaylistStatus.valueOf(cfg.getString(PlaylistManager_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * An expand counts as loading and, in isSavingOrExpanding, as saving, because it may finish
	 * with a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(PlaylistManager_ACTION_LOAD, null, context, Audio503341_PlaylistManager.class);
		result.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so the file is read
		// however old it is.
		result.putExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is running, the loader is left alone so the write is not marked cancelled.
		if (status != PlaylistStatus.SAVING)
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker thread is busy with
			// the queued job; this runs at once on the main thread.
			if (PlaylistManager_ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		// The super call still queues this intent, so a CANCEL also reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;
		long maxAgeMillis;

		if (intent != null) {
			String action = intent.getAction();

			if (PlaylistManager_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
				// A LOAD intent without this extra gets the one-day default.
				maxAgeMillis = intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, PlaylistManager_DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// The result is discarded if the service, the loader or an earlier expander
					// was cancelled, even if a playlist was read.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							final Intent queuedIntent = new Intent();
							queuedIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_LOADED);
							queuedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							queuedIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
							queuedIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(queuedIntent);
						} else {
							final Intent queuedIntent = new Intent();
							queuedIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED);
							queuedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind, e.g. STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can tell why nothing was loaded.
							queuedIntent.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
							queuedIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(queuedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (PlaylistManager_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Resources resources;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean saveAfter;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				Playlist oldPlaylist;
				final String playlistId;

				// Expanding works on the playlist that an earlier load or expand stored; without
				// one it fails with ERROR_EXPANDING.
				oldPlaylist = getCurrentPlaylist();
				playlist = null;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;

					// Each of the four IDs must name a string-array resource; a missing extra
					// gives 0, which getStringArray cannot resolve.
					filesResId = intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
					// A null filename still passes this test; if the flag is set, savePlaylist
					// then rejects it with ERROR_SAVING.
					saveAfter = !"".equals(filename) && intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else {
						resources = getResources();
						if (resources != null) {
							// The new expander keeps the old playlist's id and name, and the lines
							// below copy its other metadata, so the expanded playlist replaces the
							// old one under the same id.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.source = oldPlaylist.source;
							playlistExpander.album = oldPlaylist.album;
							playlistExpander.description = oldPlaylist.description;
							playlistExpander.type = oldPlaylist.type;

							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}

					// Checked after expand returns, because CANCEL may have called
					// playlistExpander.cancel() while expand was running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the current playlist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);

						final Intent queuedIntent = new Intent();
						queuedIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_EXPANDED);
						queuedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						queuedIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(queuedIntent);

						// The save runs on this same worker thread after the EXPANDED broadcast,
						// and it moves the status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (PlaylistManager_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves the static current playlist; a null playlist or an empty filename ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PlaylistManager_EXTRA_FILENAME));
			} else if (PlaylistManager_ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The field serves broadcasts within this instance, and the preference serves readStatus
		// callers elsewhere.
		saveStatusPref(PlaylistManager_PREFS_STATUS, status);
	}

	private void saveStatusPref(String key, PlaylistStatus status)
	{
		final SharedPreferences cfg = getSharedPreferences(PlaylistManager_PREFS_NAME, MODE_PRIVATE);
		if (cfg != null) {
			final SharedPreferences.Editor editor = cfg.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously before returning, so a readStatus call made
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The status name comes from the field, so call setStatus first. The filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent queuedIntent = new Intent();
		queuedIntent.setAction(PlaylistManager_BROADCAST_ERROR);
		queuedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		queuedIntent.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
		if (filename != null)
			queuedIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
		if (playlistId != null)
			queuedIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(queuedIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent queuedIntent = new Intent();
		queuedIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_SAVED);
		queuedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		queuedIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(queuedIntent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		long currentTime;
		long age;

		playlistLoader = new Playlist.PlaylistLoader();
		try {
			// The time is taken before opening, so the time spent opening is not counted in the
			// age.
			currentTime = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				age = currentTime - playlistLoader.timestamp;
				// A maxAgeMillis of 0 or less always reads the file. Otherwise, with the one-day
				// default and a file stamped two days ago, age is 172,800,000 > 86,400,000, so the
				// status becomes STALE and null is returned. A timestamp in the future gives a
				// negative age and is also STALE.
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					result = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent stores it and
					// broadcasts.
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Any failure here is reported with a broadcast and leaves the status at ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the field lets CANCEL reach the writer, while onDestroy skips it as long
			// as the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


}
