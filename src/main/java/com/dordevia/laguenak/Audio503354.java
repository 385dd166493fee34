/*
 * Runs a playlist screen whose rows and player bar follow a bound playback service and a bound
 * cache service. onStart binds both services and registers local broadcast receivers; onStop may
 * save the list, then unbinds and unregisters them. The two service connection callbacks,
 * refreshPlaylistView and the receivers all lead to refreshPlayerUi, the list adapter and
 * startCacheSync, which runs a background pass that corrects cache records once the list and both
 * services are present. The list comes from Audio503354_PlaylistManager, which loads, expands and
 * saves it through a static current-playlist slot and answers by broadcast, or else is built at
 * once from resource arrays. Shuffle and repeat modes are kept in shared preferences and copied
 * onto both lists, and row context menus drive sound setting behind a two-step permission flow,
 * sharing, downloads and a track-info dialog.
 */
package com.dordevia.laguenak;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener of AudioListAdapter; refreshPlaylistView passes this activity to the adapter for all
 * three roles. Fields are declared near the end of the class and given their defaults in the
 * constructor, and the two ServiceConnection objects and the blink timer are created there too.
 */
public class Audio503354 extends
        AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    /** Syncs the rows with the cache once the list and both services are there, once per start. */
    private void startCacheSync()
    {
        // Called from refreshPlaylistView and from both onServiceConnected callbacks, so whichever
        // of the three arrives last starts the task, whatever their order. cacheTask is set back
        // to null only in onStop, which is what limits the pass to one per start; a list reload
        // later in the same start does not trigger another pass.
        if (playlist != null && audioService != null && cacheService != null && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }
    }

    /**
     * Walks every playlist row on a background thread, correcting each cache record against the
     * file on disk and, when the playback service is bound, against the service's live state. It
     * reads the activity's playlist, audioService and cacheService fields directly from the worker
     * thread. onPostExecute redraws the list only if at least one record was written during the
     * pass.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {

        @Override
        protected final Boolean doInBackground(Void[] params)
        {
            // Becomes true whenever a cache record is written during the pass, so the adapter is
            // redrawn only when something actually changed.
            boolean updateDisplay = false;

            if ((playlist != null) && (cacheService != null)) {
                // Both flags are read once before the loop, so every row in the pass is judged
                // against the same values even if the network changes halfway. haveCacheAccess
                // comes from NetworkState.isWifi and canDownload from NetworkState.isMobile, and
                // they gate different steps below.
                boolean haveCacheAccess = NetworkState.isWifi();
                boolean canDownload     = NetworkState.isMobile();

                // With a playback service the loop also reconciles queued, playing and streaming
                // records and the current track's state; without one, the else branch further down
                // runs only the pinned and downloaded checks.
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.hasSameKey(audioService.getPlaylist());
                    // When the service is playing a different list, AudioItem.empty() is used in
                    // place of the service's item; isCurrentTrack is in any case only acted on
                    // together with isCurrentPlaylist further down.
                    AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();

                    for (int idx = 0; idx < trackCount; ++idx) {
                        // The cancel from onStop is checked once per row, so a running pass ends
                        // within one row of the cancel instead of finishing the whole list.
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(idx);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            // Rows without a cache record skip all record corrections, but if such
                            // a row is the service's current track its state is still written by
                            // the block after this one.
                            if (cacheService.isAvailable(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);

                                // A pinned record is marked incomplete when haveCacheAccess is
                                // false or its file is missing; a pinned record with its file
                                // present and haveCacheAccess true is left untouched. Example:
                                // pinned, file deleted, so setItemComplete(uri, false) runs and
                                // updateDisplay becomes true.
                                if (cacheItem.pinned) {
                                    if (!haveCacheAccess || !isCachedFile(cacheItem.fileName)) {
                                        cacheService.setItemComplete(fromUri, false);
                                        updateDisplay = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (haveCacheAccess && isCachedFile(cacheItem.fileName)) {
                                        cacheService.setItemComplete(fromUri, true);
                                    } else {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updateDisplay = true;
                                }

                                // A QUEUED record starts a download only when canDownload is true
                                // and the item is downloadable and not live. A PLAYING or
                                // STREAMING record is stopped unless it belongs to the service's
                                // current track in this list.
                                CacheItem.CacheState state = cacheItem.state;
                                if ((canDownload && (state == CacheItem.CacheState.QUEUED))) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    // Example: the service plays row 2 of this list and row 5 is
                                    // still marked PLAYING; row 5 is set to STOPPED while row 2
                                    // keeps its state. If the service plays another list, every
                                    // PLAYING or STREAMING row here is stopped.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        updateDisplay = true;
                                    }
                                }
                            }

                            // The service's current row takes its state from the service itself:
                            // playing while streaming gives STREAMING, playing otherwise gives
                            // PLAYING, paused gives PAUSED.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                AudioCacheService service = null;
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    service = cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                // NONE means the service was neither playing nor paused; in that
                                // case service is still null and nothing is written, which is why
                                // the write sits behind this check.
                                if (state != CacheItem.CacheState.NONE) {
                                    service.setItemStatus(fromUri, state);
                                    updateDisplay = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service there is no current track to compare with, so
                    // queued, playing and streaming records are left as they are and only pinned
                    // and downloaded records are corrected.
                    int trackCount = playlist.size();

                    for (int idx = 0; idx < trackCount; ++idx) {
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(idx);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (cacheService.isAvailable(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);

                                if (cacheItem.pinned) {
                                    if (!haveCacheAccess || !isCachedFile(cacheItem.fileName)) {
                                        cacheService.setItemComplete(fromUri, false);
                                        updateDisplay = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (haveCacheAccess && isCachedFile(cacheItem.fileName)) {
                                        cacheService.setItemComplete(fromUri, true);
                                    } else {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updateDisplay = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(updateDisplay);
        }

        /**
         * Nothing is undone on cancel: records already written during the pass stay written, and
         * no redraw happens because onPostExecute is not called for a cancelled task.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // The pass does not track which rows changed, so notifyDataSetChanged redraws every
            // row; it is skipped after a cancel and when no record was written.
            if (!isCancelled() && result.booleanValue() && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Audio503354 activity;

        CacheSyncTask()
        {
            activity = Audio503354.this;
        }
    }

    /**
     * Registered in onStart for the five playback broadcasts and removed in onStop. It keeps the
     * track title, play and pause buttons, seek bar, time texts and time blinking in step with the
     * service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about any other list are dropped here, so while another list plays the
            // bar keeps the idle state refreshPlayerUi gave it.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.example.laguenak.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.example.laguenak.extra.STATE");
                intent.getIntExtra("com.example.laguenak.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the extra is missing, so the sender must
                // always include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button before any audio is heard and rewinds the
                    // seek bar and current time text to zero for the new track.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing goes through refreshPlayerUi, which sets the seek bar maximum
                        // from the duration, fills both time texts and starts the once-a-second
                        // progressUpdater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused makes the current time text blink using the BlinkTimer made in
                        // the constructor; every other state calls stopBlinking, which stops the
                        // timer and leaves the text visible.
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no_track text, in which
                        // case that text stays.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so their icons follow the service.
                // recyclerView is set in onCreate, which runs before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.example.laguenak.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is passed unchanged to setProgress and to TimeFormatter.format,
                    // the same handling progressUpdater gives getPosition; a missing extra counts
                    // as 0.
                    int position = intent.getIntExtra("com.example.laguenak.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.example.laguenak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.example.laguenak.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track. Non-empty text is replaced by an empty
                // string while the service is Stopped and the title does not already show
                // no_track, matching what the Stopped case does to the title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.example.laguenak.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.laguenak.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title as it is.
                String error = intent.getStringExtra("com.example.laguenak.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);
            }
        }

        public AudioServiceReceiver()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }
    
    /**
     * Handles the outcomes of the load, expand and save requests sent to
     * Audio503354_PlaylistManager. The new list is read from that class's static
     * getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.example.laguenak.Audio503354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service holds no list or one
                // with the same key as the old list. Only then does the service also get the
                // reloaded list and a start index of 0 below.
                boolean isCurrentPlaylist =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().hasSameKey(playlist));
                
                // Modes are read before the replacement, with the saved preferences taking
                // priority, so the user's current choices override whatever modes the loaded list
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist reloadPlaylist = Audio503354_PlaylistManager.getCurrentPlaylist();
                if (reloadPlaylist != null) {
                    // playlist is reassigned before applyLoadedPlaylist runs, so inside that
                    // method the field and its loadedPlaylist parameter are the same object.
                    playlist = reloadPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The list is written back right away, carrying the mode overrides just
                    // applied, through the same static slot the manager reads.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // When the reloaded list is the one the service has paused, the time text
                    // starts blinking again, as the Paused broadcast would have done.
                    if ((audioService != null)
                            && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.example.laguenak.Audio503354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays;
                // expandPlaylist's result comes back here as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.example.laguenak.Audio503354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for PLAYLIST_LOADED, except that savePlaylist and
                // refreshPlayerUi are not called; the expand request already asks the manager to
                // save through SAVE_AFTER_EXPANDING.
                boolean isCurrentPlaylist =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().hasSameKey(playlist));
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist reloadPlaylist = Audio503354_PlaylistManager.getCurrentPlaylist();
                if (reloadPlaylist != null) {
                    playlist = reloadPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // The refresh spinner that expandPlaylist started is collapsed whether or not a
                // list was returned.
                hideRefreshAction();
            } else if ("com.example.laguenak.Audio503354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.laguenak.Audio503354.PlaylistManager.broadcast.ERROR".equals(action)) {
                String loadStatus = intent.getStringExtra("com.example.laguenak.PlaylistManager.extra.STATUS");
                if (loadStatus != null) {
                    // valueOf throws for a status name outside PlaylistStatus. Only
                    // ERROR_EXPANDING changes anything here, ending the refresh spinner; other
                    // error statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(loadStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        
        public PlaylistManagerReceiver()
        {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                if ("com.example.laguenak.SetRingtoneService.RINGTONE_SET".equals(action)) {

                } else if ("com.example.laguenak.SetRingtoneService.ERROR".equals(action)) {

                }
            }

            public SetRingtoneReceiver()
            {
            }
    }

    /**
     * Builds the share text as the title followed by artist, album and year in parentheses,
     * dropping empty parts. Example: title A, no artist, album B, year 1999 gives A (B, 1999). A
     * stream item with a title also gets a space and its uri. Without a title the uri alone is
     * used, and with neither the format receives an empty string.
     */
    private String getListeningText(AudioItem item)
    {
        String activity = "";

        if (item != null) {
            String title  = item.title;
            String artist = item.artist;
            String album  = item.album;
            String year   = item.year;

            boolean hasTitle  = (title != null)  && (title.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum  = (album != null)  && (album.length() > 0);
            boolean hasYear   = (year != null)   && (year.length() > 0);

            if (hasTitle) {
                if (hasArtist || hasAlbum || hasYear) {
                    activity = title + " (";
                    if (hasArtist) {
                        activity += artist;
                        if (hasAlbum) activity += (", " + album);
                        if (hasYear)  activity += (", " + year);
                    } else if (hasAlbum) {
                        activity += album;
                        if (hasYear) activity += (", " + year);
                    } else if (hasYear) {
                        activity += year;
                    }
                    activity += ")";
                } else {
                    activity = title;
                }

                // Only titled stream items append the uri; an untitled item already uses the uri
                // as its whole text.
                if (item.isStream()) {
                    if (activity.length() > 0) activity += " ";
                    activity += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    activity = item.uri;
                }
            }
        }

        // The listening_to format is applied in every case, including when activity is still
        // empty.
        return getString(R.string.listening_to, activity);
    }

    /**
     * Asks the playlist manager service to read the saved JSON list, passing maxAgeMillis under
     * the MAX_AGE_MILLISECS extra; onCreate passes a day or 0, onRestart a day.
     * PlaylistManagerReceiver listens for the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent =
                new Intent("com.example.laguenak.Audio503354.PlaylistManager.action.LOAD",
                        null, this, Audio503354_PlaylistManager.class);
        intent.putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME",
                "Audio503354_playlist.json");
        intent.putExtra("com.example.laguenak.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog copies into dialog 2. With stream info, the
     * title gets the stream title after a blank line and the status block lists online or offline,
     * listeners, peak, maximum and bitrate on separate lines. Without it only the item title and
     * description are set. Artist, album and year are always cleared, so those sections are
     * hidden.
     */
    private void updateTrackInfo(AudioItem item, TrackInfo info)
    {
        String nl = System.getProperty("line.separator");
        String metadataStatus = "";

        // The != compares references with the object TrackInfo.empty() returns, and null counts as
        // no info too.
        boolean hasContent = (info != null) && (info != TrackInfo.empty());

        if (hasContent) {
            trackInfoTitle = (info.getStreamTitle().length() > 0)
                    ? (item.title + nl + nl + info.getStreamTitle())
                    : item.title;

            // A status of 0 is shown as offline and any other value as online.
            metadataStatus = (info.status != 0)
                    ? getString(R.string.metadata_status_online)  + nl
                    : getString(R.string.metadata_status_offline) + nl;

            metadataStatus +=
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners,  info.maxListeners) + nl
                            + getString(R.string.metadata_bitrate,        info.bitrate);
        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast   = metadataStatus;
        trackInfoArtist      = "";
        trackInfoAlbum       = "";
        trackInfoYear        = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending request at once, then posts the UI work to the handler: it removes
     * progress dialog 3, fills the fields, resets the scroll to the top and shows info dialog 2.
     * The handler belongs to the main thread, so this may be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {

                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog instead of only hiding it, so the
                    // next lookup builds a fresh one with its cancel listener.
                    removeDialog(3);
                    updateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Clears the pending request, as showTrackInfo does first. */
    void clearTrackInfoRequest()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** New info opens scrolled to the top. */
    void resetTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /** An info dialog already open takes the new fields now; a closed one takes them when shown. */
    void updateTrackInfo()
    {
        // showDialog on a dialog that is already open calls onPrepareDialog again, which rewrites
        // its views from the trackInfo fields.
        if (showingTrackInfo && trackInfoView != null) {
            showDialog(2);
        }
    }

    // Applies the current service state to a freshly loaded playlist and hands it to the service.
    private void applyLoadedPlaylist(Playlist loadedPlaylist)
    {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearShuffleState();
                // When the service's list is not the activity's list, the loaded list must share
                // its key or the method returns without giving it to the service. With a matching
                // key the service's position is carried over into the loaded list.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.hasSameKey(loadedPlaylist)) {
                        return;
                    }
                    // The service list's index is kept only if the item at it matches the
                    // service's current item. Otherwise the current item is searched in the loaded
                    // list, first as an item and then by uri. Example: the service plays a track
                    // at index 4 that sits at index 2 in the loaded list, so index becomes 2.
                    int index = servicePlaylist.currentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the loaded list leaves its own current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state, which
                // saveScrollPosition later stores.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service held no list at all, so a first load hands the list to
            // the service.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * SEQUENTIAL resets the image and tints with inactiveColor; SHUFFLE keeps the current image
     * and tints with activeColor. Any other value resets and tints inactive, then returns early
     * because its tint is already applied.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Sets the mode on the activity's list and on the list the service holds, shuffling when the
     * mode is SHUFFLE. The service's list is not shuffled again when its order already matches the
     * freshly shuffled activity list; otherwise it gets its own shuffle. The mode is then saved
     * and shown on the indicator, and the toast appears only for non-empty text, so menu choices
     * passing null show none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeChangeText)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        
        Playlist playedPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playedPlaylist != null) {
            playedPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSamePlaylist =
                        (playlist != null) && playedPlaylist.hasSameOrder(playlist);
                if (!isSamePlaylist) playedPlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE, the key loadShuffleMode reads; renaming
                // a ShuffleMode constant would make the stored name fail valueOf on the next read.
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                // commit writes synchronously on the calling thread and returns only when the
                // write is done.
                editor.commit();
            }
        }
        
        if ((modeChangeText != null) && (modeChangeText.length() > 0)) showToast(modeChangeText);
    }
    
    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, ALL_TRACKS the plain icon with the active tint; any other value resets the
     * icon, tints it inactive and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through audioService.setRepeatMode instead of by
     * writing the service's list. The mode is stored under REPEAT_MODE, which loadRepeatMode
     * reads, and the toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeChangeText)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if ((modeChangeText != null) && (modeChangeText.length() > 0)) showToast(modeChangeText);
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument; Back
     * or a touch outside the dialog goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    
    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is requested and the
     * service is playing this list, so while the service plays another list this bar shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        // Buttons are looked up on first use and kept in the fields; onCreate has usually filled
        // them already.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only checks that a file exists at the path the cache service gives for the name. A missing
     * cache service, a null name and an empty name all count as not cached.
     */
    private boolean isCachedFile(String fileName)
    {
        boolean isFile = false;

        if ((cacheService != null) && (fileName != null) && (fileName.length() > 0)) {
            String cachePath = cacheService.getCachePath(fileName);
            isFile = (new File(cachePath)).exists();
        }

        return isFile;
    }

    /**
     * True for any non-null value other than lastBadHtml, which is saved and restored with the
     * instance state.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * First step for ringtone, notification and alarm when system settings cannot be written:
     * remembers the request and row, then asks the user. Only OK opens the write-settings screen
     * with request code 50, which onActivityResult turns into handleWritePermission. Cancel, Back
     * or any other button reset the pending pair to -1.
     */
    private void handleSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex   = itemIndex;

        DialogInterface.OnClickListener dialogClickListener =
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent changeSettings =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings page for the app with this
                                // package name instead of the general list.
                                changeSettings.setData(
                                        Uri.parse("package:com.example.laguenak"));
                                startActivityForResult(changeSettings, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex   = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex   = -1;
                            }
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex   = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogClickListener, cancelListener);
    }

    /**
     * Second step: when WRITE_EXTERNAL_STORAGE is already granted the sound is set at once and the
     * pending pair cleared. Otherwise the permission is requested, behind an explanation dialog
     * when the platform says one is due. The request code 1, 2 or 3 doubles as the permission
     * request code, so onRequestPermissionsResult can map it back to a sound type.
     */
    private void handleWritePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex   = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses pendingRequestCode rather than requestCode, as the
                                        // value stored on entry is what still holds when the
                                        // button is pressed later.
                                        ActivityCompat.requestPermissions(Audio503354.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex   = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex   = -1;
                                    }
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex   = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogClickListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // 1 sets a ringtone, 2 a notification sound, 3 an alarm sound; any other code does
            // nothing but clear the pending pair.
            switch (requestCode) {
                case 1: {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex   = -1;
        }
    }

    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(timeString);
    }

    private static String getEventName()
    {
        String title = "Audio";
        return title.toLowerCase() + "_event";
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types used
     * here; startSetRingtone only passes on the type it was called with.
     */
    private String getTypeLabel(int type)
    {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * statusText is updated even when the view is not found; it is what the receivers and
     * refreshPlayerUi compare with no_track and what onSaveInstanceState keeps.
     */
    private void setTrackTitle(String titleString)
    {
        statusText = titleString;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(titleString);
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid and the
     * item is not live, and for a ringtone that the device can make calls. Only then does
     * SetRingtoneService get the item, the list's folder and the type; each failed check shows a
     * long toast. Example: pendingItemIndex of -1 fails isValidIndex and shows
     * error_could_not_get_selected_item.
     */
    private void startSetRingtone(int index, int type)
    {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem item =
                        playlist.isValidIndex(index) ?
                                playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.laguenak.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.laguenak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.laguenak.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(timeString);
    }

    /**
     * One Toast object is created on first use and reused for every message; null or empty text
     * shows nothing.
     */
    private void showToast(String displayText)
    {
        if ((displayText != null) && (displayText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(displayText);
                toast.show();
            }
        }
    }

    /**
     * -1 means no color was supplied: the active color is then the primary text color of the
     * toolbar theme, or stays as before if no theme is set. The inactive color is the theme's
     * secondary text color derived from the active one, or the active color itself without a
     * theme. Playback icons and texts get the active color and the shuffle and repeat indicators
     * the inactive one, until updateModeIndicators tints them by mode.
     */
    private void applyToolbarColors(int activeIn)
    {
        if (activeIn == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            activeColor = activeIn;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) titleText.setTextColor(activeColor);

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) currentView.setTextColor(activeColor);

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) totalView.setTextColor(activeColor);
    }

    /**
     * Moves the list's cursor to index, gives the list to the service and sends the play action
     * with TRACK_INDEX. The adapter item serves only to check that the row exists; with no item or
     * no service, only the cursor moves.
     */
    private void playTrack(int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem) ((AudioListAdapter) adapter).getItem(index)
                : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setStartPending(false);
                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.laguenak.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing trackTitleView makes the next setTrackTitle look the view up again and
                // lets refreshPlayerUi take the service's title.
                trackTitleView = null;

                // When the service is not bound yet, the same play intent is used to bind; the bar
                // is then refreshed from onServiceConnected instead of here.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Puts a new list built from this list's name, source, modes and id into the manager's static
     * slot, then asks the manager to fill it from the four resource arrays and save it to the same
     * JSON file. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * collapses it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent =
                new Intent("com.example.laguenak.Audio503354.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio503354_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.name = "Audio503354/playlist_3";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Playlist playlist = builder.build();
        Audio503354_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.example.laguenak.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio503354_track_files);
        expandIntent.putExtra("com.example.laguenak.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio503354_track_titles);
        expandIntent.putExtra("com.example.laguenak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio503354_track_descriptions);
        expandIntent.putExtra("com.example.laguenak.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio503354_track_types);
        expandIntent.putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME",
                "Audio503354_playlist.json");
        expandIntent.putExtra("com.example.laguenak.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards hands it the current list; then
     * restores the saved scroll row, tries the cache sync and handles any pending auto-play. If
     * the service is not connected yet, a requested auto-play row is left for onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio503354));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) ((AudioListAdapter) adapter).setPlaylist(playlist);
        }

        restoreScrollPosition();
        startCacheSync();

        if ((playlist != null) && (audioService != null)) {
            // The launch row plays only when the service is stopped or is paused on another list,
            // so current playback is never interrupted; it is cleared either way. autoPlayPending
            // plays row 0 under the same condition.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.hasSameKey(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.hasSameKey(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request the method ends here; autoPlayPending is already false
                // in this case, so the reset below is not needed.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences for the shuffle and repeat modes; saveScrollPosition and
     * restoreScrollPosition use getPreferences instead, which is a separate file private to this
     * activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.example.laguenak.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. The fallbacks to the list, the service and OFF apply only when
     * loadRepeatMode returns null, which happens only when getPrefs returns null, because a
     * missing key already yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName =
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }
    
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName =
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when nothing has been saved yet.
     */
    private void restoreScrollPosition()
    {
        int scrollIndex;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * list's playback state and current index. Called on every pause and before a manual refresh,
     * so the rebuilt list reopens at the same row.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress()
    {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * True when the service holds a list with the same key as the activity's, whatever its
     * playback state; most UI updates and all broadcast handling in AudioServiceReceiver depend on
     * it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null)
                && playlist.hasSameKey(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime check for writing system settings, so the answer is
     * always true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE does.
     */
    private boolean isPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before onCreateOptionsMenu has set refreshItem, the request is kept in
     * startProgressWhenReady and replayed when the menu is built.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * For this list it enables the seek bar, sets its maximum, position, both time texts and the
     * title, and starts progressUpdater when playing. For any other list it disables the bar,
     * shows 0:00 and no_track, stops blinking and redraws the rows. A new seek listener replaces
     * the old one on every call.
     */
    private void refreshPlayerUi()
    {
        // Looked up on every call rather than only when null, since onStop clears the field and
        // the layout may have changed since.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isCurrentPlaylist =
                    (audioService != null) && isPlayingCurrentPlaylist();
            if (isCurrentPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown text only when nothing or no_track is
                    // shown, so an error or now-playing text set by the receiver survives a
                    // refresh.
                    if (trackTitleView == null
                            || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int currentTime = audioService.getPosition();
                    String timeString = "0:00";
                    // A position or duration of -1 is shown as 0:00 and the bar sits at 0.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeString = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);
                    int totalTime = audioService.getDuration();
                    timeString = (totalTime != -1)
                            ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTimeText(timeString);
                    if (audioService.isPlaying()) {
                        // Starts the polling loop one second from now; progressUpdater keeps
                        // reposting itself only while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only changes made by the user seek the service; setProgress calls from
                        // this class also reach this listener, with fromUser false, and are
                        // ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    
                    }
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    
                    }
                });
                
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list travels through the manager's static setCurrentPlaylist slot, filled before the
     * service is started, rather than inside the intent.
     */
    private void savePlaylist()
    {
        Intent saveIntent =
                new Intent("com.example.laguenak.Audio503354.PlaylistManager.action.SAVE", null,
                        this, Audio503354_PlaylistManager.class);
        saveIntent.putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME",
                "Audio503354_playlist.json");
        Audio503354_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Does nothing until the time view has been looked up; then it stops the timer and makes the
     * view visible, since a blink may have left it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio503354_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A palette color of -1 leaves the controls background as it was; the body text color, which
     * may also be -1, goes to applyToolbarColors, where -1 means use the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int bodyTextColor)
    {
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyTextColor);
    }

    /**
     * Request 50 comes from the write-settings screen opened by handleSettingsPermission. The
     * result code is not checked; the permission itself is tested again, so a user who grants it
     * and returns with Back still goes on to the storage step, and a refusal clears the pending
     * pair.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50: {

                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        handleWritePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex   = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Play gives the list to the service and plays the list's current row, or 0 without a list.
     * Pause and stop go straight to the service. Previous and next go to the service when it plays
     * this list; otherwise they only move this list's cursor and redraw, and without a list they
     * show an error. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again,
     * with a toast each time.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent =
                                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = (playlist != null) ? playlist.currentIndex() : 0;
                        intent.putExtra("com.example.laguenak.extra.TRACK_INDEX", index);
                        intent.putExtra("com.example.laguenak.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // While another list plays, previous and next only move this list's cursor and
                    // start no playback.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.prevAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // The cycle starts from the saved mode, not from the indicator's look, so it
                    // stays right after a restart.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Group ids name the action and item ids carry the row index; onContextItemSelected switches
     * on the group and reads the row back from getItemId. Groups 1 to 4 depend on the enabled
     * flags, and group 1 also on the device making calls. AudioListAdapter.addTrackActions adds
     * the rest, told whether a cache service is bound and whether this row is the service's
     * current track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneEnabled && isPhone()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            AudioListAdapter.addTrackActions(contextMenu, index, item, cacheService != null, audioService != null
                    && playlist.hasSameKey(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
        }
    }

    /**
     * An item id of -1 goes straight to the base class. Groups 1 to 3 set sounds after the
     * settings check and the storage permission, 4 shares, 14 and 15 play the row, 16 and 17 pause
     * and stop, 18 rewinds, 6 looks up track info, 11 downloads and then plays, 12 downloads, 13
     * cancels a download and 19 deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId  = item.getItemId();

        if (itemId != -1) {
            Intent intent;
            boolean isHandled = true;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleWritePermission(1, itemId);
                        } else {
                            handleSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleWritePermission(2, itemId);
                        } else {
                            handleSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleWritePermission(3, itemId);
                        } else {
                            handleSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // The share text comes from getListeningText; if it comes out empty, the
                        // app's name is shared in the listening_to format instead.
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = getListeningText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText =
                                            getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the row the service is playing in this list; on
                    // any other row the selection is consumed and nothing happens.
                    if ((audioService != null)
                            && (playlist != null)
                            && playlist.hasSameKey(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        break;
                    }
                    break;
                case 17:
                    if ((audioService != null)
                            && (playlist != null)
                            && playlist.hasSameKey(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        break;
                    }
                    break;
                case 18:
                    // On the current row the service seeks to 0 and, with a cache service, the
                    // row's cache size is set to 0; on another row only the size is reset. Without
                    // a cache service and on another row it breaks out before the redraw.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack =
                                playlist.hasSameKey(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        } else {
                            break;
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
            
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // trackInfoItem tells onPrepareDialog which item to look up;
                            // showDialog(3) shows the progress dialog, and preparing it starts the
                            // lookup task.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.source.isLive()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // because PendingIntents with the same code and an equal intent are
                            // reused by the system with the first one's extras.
                            int tag = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            intent = new Intent("com.example.laguenak.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.example.laguenak.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.example.laguenak.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                intent.putExtra("com.example.laguenak.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.example.laguenak.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio503354_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                intent.putExtra("com.example.laguenak.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent =
                                    Audio503354_PlaylistManager.createLoadIntent(this, "Audio503354_playlist.json");
                            // The play intent carries a PendingIntent that reloads the saved list,
                            // alongside the list id, the manager's action prefix and, when set,
                            // the title.
                            intent.putExtra("com.example.laguenak.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                    this, RequestCodes.next(), loadPlaylistIntent, 0));

                            PendingIntent autoPlayIntent =
                                    PendingIntent.getService(this, tag,
                                            intent, 0);
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    intent =
                                            new Intent("com.example.laguenak.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.laguenak.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.example.laguenak.extra.AUTOPLAY", true);
                                    intent.putExtra("com.example.laguenak.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.source.isLive()) {
                            // A plain download without auto-play: through the bound cache service,
                            // or by a DOWNLOAD intent to the cache service when it is not bound.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                intent =
                                        new Intent("com.example.laguenak.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.laguenak.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.example.laguenak.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                intent =
                                        new Intent("com.example.laguenak.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.laguenak.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class, and its answer is returned.
                    isHandled = super.onContextItemSelected(item);
            }
            return isHandled;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls stub, wires the buttons, sets up the list and restores the dialog and
     * refresh flags. It then reads the auto-play row from the launch intent and starts getting a
     * list: through the manager when the track types can be expanded, or at once from the resource
     * arrays otherwise. If the manager is already loading or expanding, as after a rotation, it
     * waits for its broadcast and only restores the spinner.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio503354_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            // When inflation yields no view the stub is hidden; setInflatedId(View.NO_ID) leaves
            // the inflated layout with the id from its own layout file.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without further checks throughout the class, so the layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending;
        if (savedState != null) {
            // A lookup that was running when the state was saved (GettingTrackInfo) counts as
            // pending as well, which selects a maximum age of 0 for the load below.
            trackInfoPending = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedState.getString("LastBad7Html");
            trackInfoItem = savedState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle       = savedState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedState.getString("TrackInfoArtist");
            trackInfoYear        = savedState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY     = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction      = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable     = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no row to auto-play; the value is used and cleared by refreshPlaylistView
            // or onServiceConnected, whichever first has both the list and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Only one load or expand runs at a time; while the manager is busy, the list arrives
        // through PlaylistManagerReceiver instead of being requested again.
        if (!Audio503354_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio503354_track_types,
                    R.array.Audio503354_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load a cached playlist up to a day old unless track info is being shown
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio503354/playlist_3";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio503354_track_files,
                        R.array.Audio503354_track_titles,
                        R.array.Audio503354_track_descriptions,
                        R.array.Audio503354_track_types);
                tracksBuilder.source = Playlist.Source.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after a restart they were already
            // restored from savedState.
            if (savedState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio503354_track_types, R.array.Audio503354_track_files);
            }
            if (Audio503354_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 applies the theme colors until onToolbarSwatchReady supplies palette colors.
        applyToolbarColors(-1);
    }

    /**
     * Share is shown as an icon when shareAsAction is set and removed otherwise. Refresh stays
     * only when needRefreshAction is set, and refreshItem is taken here, so a spinner requested
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without a refresh action refreshItem is cleared, so showRefreshAction only records the
        // request and hideRefreshAction does nothing.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved before expanding, so refreshPlaylistView restores it
                // once the rebuilt list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            }
            // Uses the service's title unless empty or no_track, plus the stream uri for a stream;
            // failing that, the list's current row through getListeningText; failing that, the
            // app's name.
            case R.id.share: {
                String shareMessage = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && trackItem.isStream()) {
                        if (shareMessage.length() > 0) shareMessage += " ";
                        shareMessage += trackItem.uri;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    shareMessage = getListeningText(playlist.getCurrent());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                isHandled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;
            }
            // The shuffle entries do not set isHandled, so the base class also sees these
            // selections.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries only act when a list exists; without one they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
            
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
            
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
            
                break;
            default: {

            }
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll row and playback state are saved on every pause, not only when the activity
     * finishes.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item, subItem;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                subItem = subMenu.findItem(menuItemId);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                subItem = subMenu.findItem(menuItemId);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from handleWritePermission; a grant sets the sound for the remembered row
     * and a denial does nothing more. The pending pair is cleared after every code, including
     * those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        
        pendingRequestCode = -1;
        pendingItemIndex   = -1;
    }

    /**
     * Dialog 2 copies the trackInfo fields into its views, hiding each heading, line and text
     * whose value is empty; an empty title shows track_has_no_title. Dialog 3 starts the lookup
     * for trackInfoItem: stream info for live items, asset metadata for packaged assets, and
     * metadata from the uri for the rest.
     */
    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog)
    {
        super.onPrepareDialog(dialogType, dialog);

        switch (dialogType) {
            case 2: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine    = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null)
                            && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine    != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText    != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine    != null) artistLine.setVisibility(View.GONE);
                        if (artistText    != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading  = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine     = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                            && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine    != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText    != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine    != null) albumLine.setVisibility(View.GONE);
                        if (albumText    != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading  = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine     = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine    != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText    != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine    != null) yearLine.setVisibility(View.GONE);
                        if (yearText    != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine    != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText    != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine    != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText    != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);

                            // The scroll is posted so it runs after the new description has been
                            // laid out; before that, the view has no height to scroll into.
                            if (scrollView != null) {
                                scrollView.post(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (trackInfoItem.source.isLive()) {
                        String html = trackInfoItem.uri;
                        // A live uri equal to lastBadHtml skips the network and shows the dialog
                        // at once with empty info.
                        if (isNewHtml(html)) {
                            trackInfoItem = item;
                            StreamInfoTask.FetchListener fetchListener = new Audio503354TrackFetchCallback(this, item);

                            trackInfoTask = new StreamInfoTask(fetchListener);
                            ((StreamInfoTask) trackInfoTask).execute(html);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        MetadataListener metadataListener = new Audio503354TrackInfoLoadedListener(this, item);

                        // Assets are opened relative to the list's folder; a null or empty folder
                        // uses the uri as the whole path. Example: folder tracks and uri a.mp3
                        // open tracks/a.mp3.
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(metadataListener);

                            try {
                                String uri  = item.uri;
                                // A list still loading after a rotation gives the default folder.
                                String dir  = (playlist != null) ? playlist.folder : Playlist.ASSET_FOLDER;
                                String path = ((dir == null) || "".equals(dir)) ? uri : dir + "/" + uri;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                ((AssetInfoTask) trackInfoTask).execute(afd);
                            } catch (IOException exception) {
                                // If the asset cannot be opened, the lookup is dropped and only
                                // the item's own title and description are shown.
                                exception.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio503354TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            trackInfoTask = new MetadataTask(metadataListener);
                            ((MetadataTask) trackInfoTask).execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    showingTrackInfo = false;
                    handler.post(new Audio503354TrackInfoErrorToast(this));
                }
                break;
            }
        }
    }

    /**
     * Dialog 2 inflates audio_track_info into trackInfoView, which onPrepareDialog and
     * onSaveInstanceState read; OK and cancel both clear showingTrackInfo, so a restart does not
     * reopen it. Dialog 3 is an indeterminate progress dialog whose cancel ends the lookup and
     * discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogType)
    {
        Dialog dialog = null;
        LayoutInflater inflater = null;

        android.support.v7.app.AlertDialog.Builder builder;

        switch (dialogType) {
            case 2: {
                inflater      = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        };

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        };

                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setOnCancelListener(onCancelListener);

                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    // removeDialog makes the next lookup create a new progress
                                    // dialog with this listener.
                                    removeDialog(3);
                                }
                            }
                        };

                progressDialog.setOnCancelListener(onCancelListener);
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogType);
            }
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the references to the item and the service; the
     * bindings and receivers were already released in onStop.
     */
    @Override
    public void onDestroy()
    {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) blinker.stop();
        super.onDestroy();

    }

    /**
     * When the app comes back from the background, an expandable list is refreshed according to
     * the manager's last status: EXPANDED rebuilds it from resources, SAVED reloads a copy up to a
     * day old, and any other status leaves it alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio503354_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes everything onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the open dialog only while it is showing; otherwise
        // nothing is written for it and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",       trackInfoTitle);
        outState.putString("TrackInfoAlbum",       trackInfoAlbum);
        outState.putString("TrackInfoArtist",      trackInfoArtist);
        outState.putString("TrackInfoYear",        trackInfoYear);
        outState.putString("TrackInfoShoutcast",   trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",            needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",         playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Binds both services once per start, as onStop clears the flags, and registers the four local
     * receivers; the closing refreshPlayerUi shows the idle bar until onServiceConnected refreshes
     * it again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.example.laguenak.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.example.laguenak.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            // The cache service is bound under the same flag check as the playback service;
            // cacheBound is set only in its own connection callback.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.getBroadcastFilter());
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.laguenak.broadcast.STATE_CHANGED");
            filter.addAction("com.example.laguenak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.laguenak.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.laguenak.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.laguenak.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.laguenak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.laguenak.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.laguenak.Audio503354.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.laguenak.Audio503354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.laguenak.Audio503354.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.laguenak.Audio503354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.laguenak.Audio503354.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlayerUi();
    }
    
    /**
     * An expandable list is saved unless the manager is already saving or expanding. The cache
     * task is cancelled and cleared so the next start can sync again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio503354_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both binding flags are reset so onStart binds again; a bind still waiting for its
        // connection is released too.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are cleared so the lookups made on first use find them again after the
        // restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Negative indexes, such as -1 for a row with no position, are ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0) return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static boolean debugEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The running lookup; the progress dialog's cancel and onDestroy cancel it. Package-private,
     * like the other trackInfo fields.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Polls the service once a second while it plays, moving the seek bar and current time text.
     * It stops rescheduling when playback stops or the seek bar is gone, and refreshPlayerUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {

        @Override
        public void run()
        {
            if (audioService == null) return;

            int position;

            if (seekBar != null) {
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
        }

    };
    
    private int toolbarColor;
    /**
     * Created along with the activity on the main thread, so runnables posted to it from lookup
     * callbacks run on the main thread.
     */
    private final Handler handler = new Handler();
    int appNameId;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshItem;
    private PlayerType playerType;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private BlinkTimer blinker;
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle; compared with no_track by the receivers and
     * refreshPlayerUi and saved with the instance state.
     */
    private String statusText;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * serviceBinding marks that a bind was requested and serviceBound that the connection arrived;
     * onStart binds only when both are false and onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareAsAction;
    private boolean blinkVisible;
    /**
     * True while dialog 2 should be shown, including across a restart through onSaveInstanceState.
     */
    boolean showingTrackInfo;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private boolean cacheBound;
    /**
     * The sound request waiting on a permission step and the row it targets; both are -1 when
     * nothing is waiting.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;
    private int displayRotation;
    private Playlist playlist;
    private Toast toast;
    /**
     * Row to play from the launch intent, or -1; cleared after its first use.
     */
    private int autoPlayTrack;
    private int activeColor;
    private int inactiveColor;
    private ActiveRequest trackInfoLoader;
    /**
     * Compared by isNewHtml and saved with the instance state.
     */
    volatile String lastBadHtml;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Sets the defaults and creates the two service connections and the blink timer; the field
     * initializers above run before this body.
     */
    public Audio503354()
    {
        appNameId = -1;
        pendingRequestCode = -1;
        pendingItemIndex   = -1;
        playerType    = PlayerType.STREAM;
        toast         = null;
        activeColor   = 0xDFFFFFFF;
        inactiveColor = 0xDFFFFFFF;
        serviceBound   = false;
        serviceBinding = false;
        ringtoneEnabled     = true;
        notificationEnabled = true;
        alarmEnabled        = true;
        shareEnabled = true;
        shareAsAction = true;
        blinkVisible  = false;
        displayRotation = -1;
        autoPlayTrack   = -1;
        audioConnection =
                new ServiceConnection()
                {

                    @Override
                    public final void onServiceConnected(ComponentName className, IBinder service)
                    {
                        audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                        serviceBound = true;

                        refreshPlayerUi();

                        if ((audioService != null)
                                && isPlayingCurrentPlaylist()
                                && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (blinker != null) blinker.start();
                        }

                        if ((playlist != null) && (audioService != null)) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            // A missing or empty service list gets this activity's list. A service
                            // list with the same key replaces the activity's own, so both refer to
                            // one object and the adapter shows the service's cursor. A list with
                            // another key keeps playing untouched.
                            if ((servicePlaylist == null)
                                    || (servicePlaylist.size() == 0)) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                                audioService.setStartPending(false);
                            } else {
                                boolean isSameList = playlist.hasSameKey(servicePlaylist);
                                if (isSameList) {
                                    playlist = servicePlaylist;
                                    audioService.startIndex = 0;
                                    audioService.setStartPending(false);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) ((AudioListAdapter) adapter).setPlaylist(servicePlaylist);
                                }
                            }
                            // A track requested in the launch intent is played once here and then
                            // cleared. refreshPlaylistView clears it too, so it never plays twice.
                            // As there, current playback is not interrupted.
                            if (autoPlayTrack >= 0) {
                                if (audioService.isStopped()
                                        || (audioService.isPaused() && !playlist.hasSameKey(audioService.getPlaylist())))
                                    playTrack(autoPlayTrack);
                                autoPlayTrack = -1;
                                autoPlayPending = false;
                            } else if (autoPlayPending) {
                                playTrack(0);
                                autoPlayPending = false;
                            }
                        }

                        updateModeIndicators();
                        startCacheSync();
                    }

                    @Override
                    public final void onServiceDisconnected(ComponentName className)
                    {
                        serviceBound = false;
                    }

                };

        // On connect it selects the cache file and calls loadAndMerge with this activity's cache
        // file, both before startCacheSync, so the sync runs only after those two calls.
        cacheConnection =
                new ServiceConnection()
                {

                    @Override
                    public final void onServiceConnected(ComponentName className, IBinder service)
                    {
                        cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                        cacheBound = true;
                        cacheService.selectCache("audio_cache.dat");
                        String filename = "Audio503354_cache.dat";
                        cacheService.loadAndMerge(filename);
                        startCacheSync();
                    }

                    @Override
                    public final void onServiceDisconnected(ComponentName className)
                    {
                        cacheBound = false;
                        trackInfoLoader = null;
                    }

                };

        // Each tick flips the current time text between visible and invisible; stopBlinking stops
        // the timer and makes it visible again.
        blinker = new BlinkTimer(new Runnable()
        {

            @Override
            public final void run()
            {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ?
                            View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }

        });
    }
}
