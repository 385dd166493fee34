/*
 * Drives one audio-list screen: it shows a playlist in a RecyclerView and controls playback
 * through a bound AudioService, while a bound AudioCacheService tracks a cached copy of each
 * track. onCreate either builds a fixed playlist from resource arrays or asks
 * Audio503341_PlaylistManager to load or expand one, and that result arrives later through
 * PlaylistManagerReceiver. onStart binds both services and registers the local broadcast
 * receivers, and onStop undoes both. Service callbacks, playlist broadcasts and clicks all work on
 * the shared playlist, audioService and cacheService fields, comparing playlist keys to decide
 * whether the service is playing this screen's list.
 */
package com.dordevia.laguenak;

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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own listener for the transport buttons and also takes row clicks and
 * context-menu building from AudioListAdapter. refreshPlaylistView passes this activity for all
 * three listener roles when it creates the adapter.
 */
public class Audio503341
    extends AndromoActivity
    implements View.OnClickListener,
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener {

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable
     * passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio503341_activity_title);
    }

    private static boolean debugEnabled = true;

    /*
     * Constants
     */

    private static final String PLAYLIST_ID = "Audio503341/playlist_1";
    /**
     * The same file name goes to the playlist manager for load and save requests, and to
     * createLoadIntent for the download-and-play reload intent, so all three refer to one stored
     * list.
     */
    private static final String PLAYLIST_FILENAME = "Audio503341_playlist.json";

    // Permission request codes, one per kind of sound
    private static final int MENU_REQUEST_RINGTONE = 1;
    private static final int MENU_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int MENU_REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen. Only onActivityResult checks it, while
     * codes 1 to 3 come back through onRequestPermissionsResult, so it must stay distinct from
     * them.
     */
    private static final int SETTINGS_PERMISSION_REQUEST = 50;

    // Sound types passed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    /**
     * The three sound types are 1, 2 and 4. getSoundTypeName throws IllegalArgumentException for
     * any other value, so only these constants may reach setSoundFromTrack.
     */
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Ids for the managed-dialog calls. DIALOG_GET_TRACK_INFO is a progress dialog whose
     * preparation starts a fetch. showTrackInfo later removes it and shows DIALOG_SHOW_TRACK_INFO
     * with the fetched text.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /*
     * Member variables
     */

    // Should automatically start playback
    private boolean autoPlayPending;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. The
     * list then arrives asynchronously, is saved in onStop, and is rechecked in onRestart. The
     * flag is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;

    // UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu starts
     * the spinner once it finds the refresh item. The flag is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh item stays in the options menu. onCreate sets it for expandable
     * lists, and it is restored from saved state after recreation.
     */
    private boolean needRefreshAction;

    private int toolbarColor;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitle, stored even when the title view has not been found. Other
     * code compares it with the no_track string to decide whether a service title or a blank may
     * replace it.
     */
    private String statusText;

    /**
     * Both colors start equal. applyToolbarColors replaces them from the toolbar theme or from a
     * swatch color, and the indicator methods read them later.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo, and the share actions use it to
     * name the app when no track text is available.
     */
    int sourceNameResId = -1;

    // Lifecycle
    private boolean retainingInstance;

    // Permissions
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Playlist
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, which only changes the text and calls show on one Toast object instead
     * of making a new one for each message.
     */
    private Toast toast = null;

    // Context menu functions
    private boolean ringtoneAllowed = true;
    /**
     * Each flag controls both the context-menu entry and its handler in onContextItemSelected. The
     * ringtone entry is added only when hasTelephony also agrees.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    // Share action in the options menu
    private boolean shareMenuShown = true;

    // Broadcast receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so each start registers it once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Service binding
    private AudioService audioService;
    /**
     * bindRequested is set before bindService so that a second onStart does not bind again while
     * the connection is pending. serviceBound becomes true only in onServiceConnected, and onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Cache service binding
    private AudioCacheService cacheService;
    /**
     * Set only when the cache connection arrives and cleared on disconnect or in onStop. onStop
     * unbinds the cache service only when this flag is set.
     */
    private boolean cacheBound;

    // Cache
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private ActiveRequest cacheLoadTask;

    /**
     * Phase of the paused-time blink. The blinker runnable shows the label when the flag is true
     * and hides it when false, then flips the flag, so the label alternates on each tick.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created while the activity is constructed, so the runnables posted to it run on that thread.
     * Results from the track-info tasks go through it before they touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Declared volatile so that a write from another thread becomes visible to the UI thread. It
     * holds the last stream URL whose info fetch failed with code -3 or -1, and it is saved under
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    // Get and show track info
    private View trackInfoView;
    /**
     * True while the info dialog should show content. onPrepareDialog fills the view only when it
     * is set, the dialog's OK button and its cancel clear it, and it is saved so a recreated
     * activity can rebuild the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. It is read from the view when state is saved and
     * reapplied after the description is laid out. showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * Dialog text fields filled by setTrackInfoFromStream. They are saved and restored by key, so
     * a recreated dialog shows the same content without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched. A non-null value means a fetch is running or pending:
     * onSaveInstanceState stores it as a parcel, and onCreate then counts track info as pending.
     */
    AudioItem trackInfoItem;
    /**
     * Holds whichever stream, asset or file task is running. Cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent.
     * onServiceConnected or refreshPlaylistView uses it once, whichever first sees both a playlist
     * and the service, and then resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;

    // Bind with Service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on each connection. It stores the service and refreshes the controls, then
        // reconciles the two lists: it adopts the service's list when the keys match, or hands
        // ours over when the service has none. After that it starts any pending autoplay and tries
        // the cache sync.
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // serviceRef is read with get(), and the checks below allow audioService to be null
            // afterwards.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Blink the time display if paused
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A non-empty service list is adopted only when its key matches ours. A list with
                // another key is left alone, so another screen's playback goes on. An absent or
                // empty service list is replaced with ours.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.hasSameKey(currentPlaylist)) {
                        // Use the service's copy of our list
                        playlist = currentPlaylist;

                        audioService.startIndex = 0;
                        audioService.setStartPending(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // Service doesn't have a list; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }

                // An explicit track from the launching intent wins over autoPlayPending. Both are
                // cleared so playback starts at most once, and, as in refreshPlaylistView, only a
                // stopped service or one paused on another list is started. When no playlist
                // exists yet, refreshPlaylistView does this later.
                if (pendingAutoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.hasSameKey(audioService.getPlaylist()))
                        playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateIndicators();
            // Does nothing unless the cache service has also connected and no sync has run in this
            // start. If the cache arrives later, its own connection callback makes the same call.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. audioService keeps its reference, and onDestroy
            // is what nulls it.
            serviceBound = false;
        }
    };

    // Bind with Cache Service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache is selected and merged before startCacheSync is called. These calls run in
        // order on the main thread, so the sync task sees the merged cache when it queries each
        // row.
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio503341_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    // Toggles the visibility of the current time while paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The current-time label is found lazily by setCurrentTimeText, so it may still be
            // null here. The phase flag is flipped only when the label exists.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Updates the seek bar and current time every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // Here position is -1. The seek bar clamps it to its minimum while the label
                    // shows "0:00".
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // onStop nulls seekBar, so a run that is already posted stops at the null
                    // check above instead of rescheduling.
                    seekBar.postDelayed(Audio503341.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /*
     * Broadcast receivers
     */

    /**
     * Receiver for broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Any broadcast is ignored unless the service's list has our key, so another screen's
         * playback cannot change these controls. STATE_CHANGED maps each state to button, blink
         * and seek-bar updates and then rebinds the rows. POSITION_CHANGED moves the seek bar, and
         * the text and error broadcasts go to the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.example.laguenak.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.laguenak.extra.STATE");
                intent.getIntExtra("com.example.laguenak.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing, so a STATE_CHANGED broadcast
                // must carry a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // A stopped player either keeps the no_track text or shows a blank title,
                        // so the last track's title does not remain on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // refreshPlaybackUi reads the duration and position from the service and
                        // posts the progress updater while playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.laguenak.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.laguenak.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.example.laguenak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayString = intent.getStringExtra("com.example.laguenak.extra.NOW_PLAYING_TEXT");

                // Missing or empty text becomes no_track. Non-empty text that arrives while the
                // service is stopped is blanked unless the title already reads no_track, which
                // matches the Stopped branch above.
                if (displayString == null || displayString.length() == 0) {
                    displayString = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        displayString = "";
                    }
                }

                setTrackTitle(displayString);
            } else if ("com.example.laguenak.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.laguenak.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.example.laguenak.extra.ERROR_MESSAGE");

                // The error text replaces the title through setTrackTitle, so statusText holds it
                // too.
                if (errorString != null) {
                    setTrackTitle(errorString);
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
     * Receiver for broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.laguenak.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.laguenak.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver for broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's static current list, give
         * it the saved repeat and shuffle modes, pass it to the service and redraw. Only LOADED
         * also saves the list and refreshes the playback controls. NOT_LOADED falls back to
         * expanding the list, and both EXPANDED and an ERROR_EXPANDING status stop the refresh
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean audioServiceAvailable = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.example.laguenak.Audio503341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only update the service afterwards if it is using our playlist
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameKey(playlist)) {
                    // This runs before playlist is replaced, so it compares the service's list
                    // with our previous list. A service with no list at all still counts as
                    // available.
                    audioServiceAvailable = false;
                }

                // The modes are read before playlist is replaced, so any fallback inside
                // getRepeatMode and getShuffleMode uses the previous list.
                repeatMode = Audio503341.this.getRepeatMode();
                shuffleMode = Audio503341.this.getShuffleMode();

                Playlist newPlaylist = Audio503341_PlaylistManager.getCurrentPlaylist();

                // A null result leaves the old list, the service and the UI unchanged.
                if (newPlaylist == null) {
                    return;
                }

                playlist = newPlaylist;

                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // Moves the service's current track onto the new list and gives the list to the
                // service, unless the service holds a list with another key.
                updateServicePlaylist(playlist);

                refreshPlaylistView();
                updateIndicators();
                // Saving goes through the manager's static slot, so the manager writes the list
                // that was just adopted.
                savePlaylist();

                if (audioServiceAvailable) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }

                refreshPlaybackUi();

                // Blink the time display if paused
                if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            } else if ("com.example.laguenak.Audio503341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When a load fails, the list is expanded from the resource arrays, which also
                // starts the refresh spinner.
                expandPlaylist();
            } else if ("com.example.laguenak.Audio503341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only update the service afterwards if it is using our playlist
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameKey(playlist)) {
                    audioServiceAvailable = false;
                }

                repeatMode = Audio503341.this.getRepeatMode();
                shuffleMode = Audio503341.this.getShuffleMode();

                Playlist newPlaylist = Audio503341_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateIndicators();

                    if (audioServiceAvailable) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a list arrived.
                stopRefreshSpinner();
            } else if ("com.example.laguenak.Audio503341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.laguenak.Audio503341.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.laguenak.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Only ERROR_EXPANDING needs a reaction, and other statuses are ignored. A
                    // status name that matches no constant makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Answers the storage request made in setSoundWithPermission. Codes 1 to 3 map to the three
     * sound types and continue with the stored row only when the first result is granted; an empty
     * result array counts as a denial. Other codes go to the superclass. The pending pair is
     * cleared afterwards on all paths.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }

                break;
            case MENU_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }

                break;
            case MENU_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, SOUND_TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Syncs the rows with the cache once the list and both services are there, once per start.
     */
    private void startCacheSync() {
        // cacheTask stays set until onStop cancels and clears it, so later calls in the same start
        // do nothing, even after the task has finished.
        if (playlist != null && audioService != null && cacheService != null && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    // Task for synchronizing the playlist with the audio cache
    final class CacheSyncTask extends AsyncTask {
        /**
         * startCacheSync sets this before execute. The background work reads the activity's
         * playlist and both services through this reference.
         */
        Audio503341 activity;

        /**
         * Reconciles each row's cache record. Pinned rows are marked incomplete unless Wi-Fi is
         * reported and their file exists. DOWNLOADED rows are either marked complete or reset to
         * NONE. Queued rows start downloading while mobile is reported, and PLAYING or STREAMING
         * marks on other rows become STOPPED. The current track then gets the service's state. The
         * return value says whether anything changed.
         */
        @Override
        protected Object doInBackground(final Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean updateUI = false;

            if (activityPlaylist != null && activity.cacheService != null) {
                // The network flags are read once per run, so a change during the loop does not
                // affect it.
                boolean wifiEnabled = NetworkState.isWifi();
                boolean mobileEnabled = NetworkState.isMobile();

                if (activity.audioService != null) {
                    boolean currentPlaylistChosen = activity.playlist.hasSameKey(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylistChosen? activity.audioService.getCurrentItem(): AudioItem.empty();
                    int count = activity.playlist.size();

                    // The row count is read once before the loop. isCancelled is checked on each
                    // row, so the cancel in onStop ends the walk early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            // Rows without a cache record skip the file and queue checks, but they
                            // can still be marked as the current track below.
                            if (activity.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // Reset items whose file can no longer be found
                                if (cacheItem.pinned) {
                                    if (!(wifiEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemComplete(url, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemComplete(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updateUI = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued row starts downloading only when it is downloadable and
                                // not a live stream, the same checks the download menu actions
                                // apply.
                                if (mobileEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!currentPlaylistChosen || !isCurrent)) {
                                    // Only the current track can be playing
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updateUI = true;
                                }
                            }

                            // Verify the status state of the active cache file
                            if (currentPlaylistChosen && isCurrent) {
                                // A service that is neither playing nor paused leaves the current
                                // row's record as the steps above set it.
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(url, activity.audioService.isStreaming()?
                                        CacheItem.CacheState.STREAMING:
                                        CacheItem.CacheState.PLAYING);
                                    updateUI = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pinned and DOWNLOADED checks run; queued
                    // downloads and playback marks are left untouched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.pinned) {
                                    if (!(wifiEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemComplete(url, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemComplete(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
            }

            return updateUI;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The Boolean from the background step is unboxed here. Rows are rebound only when
            // some record changed and the list view still exists.
            Boolean updateUI = (Boolean)result;

            if (!isCancelled() && updateUI && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text for an item. Without a title it uses the URI; otherwise it uses the title
     * plus whichever of album, artist and year are present, in parentheses and separated by
     * commas, then the URI for streams. For example, title "Song", no album, artist "Band" and
     * year "1999" give "Song (Band, 1999)". The text is always formatted through listening_to,
     * with an empty argument for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title == null || title.length() == 0) {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasTagInfo = false;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                hasTagInfo = hasAlbum || hasArtist || hasYear;

                if (hasTagInfo) {
                    text = title + " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second stage of setting a sound, reached once WRITE_SETTINGS is held. It records the
     * request, then shows a rationale dialog, asks for storage permission directly, or sets the
     * sound at once when writing is already granted. Both paths that ask return early and leave
     * the pending pair set for onRequestPermissionsResult.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale appears only when the platform reports that one is due, usually after
            // an earlier denial. Its OK button repeats the request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio503341.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }

            ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Permission is already held, so the codes map straight to sound types: 1 to 1, 2 to 2 and
        // 3 to 4. An unknown code does nothing and still clears the pending pair.
        switch (requestCode) {
            case MENU_REQUEST_RINGTONE:
                setSoundFromTrack(trackIndex, SOUND_TYPE_RINGTONE);
                break;
            case MENU_REQUEST_NOTIFICATION_SOUND:
                setSoundFromTrack(trackIndex, SOUND_TYPE_NOTIFICATION);
                break;
            case MENU_REQUEST_ALARM_SOUND:
                setSoundFromTrack(trackIndex, SOUND_TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sends a LOAD request for PLAYLIST_FILENAME to the playlist manager, with maxMillisecs as the
     * maximum-age extra. onCreate passes 86400000 ms, which is 24 hours, or 0, and onRestart
     * passes 86400000. PlaylistManagerReceiver handles the answer.
     */
    private void loadPlaylist(long maxMillisecs) {
        Intent intent = new Intent("com.example.laguenak.Audio503341.PlaylistManager.action.LOAD", null,
            this, Audio503341_PlaylistManager.class);

        intent.putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.example.laguenak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecs);

        startService(intent);
    }

    // Fill the track info fields from the stream's status, or from a file's or an asset's tags
    private void setTrackInfoFromStream(AudioItem item, TrackInfo info, TrackMetadata tags) {
        String text;

        // info is compared by reference with TrackInfo.empty(), so only a result from the stream
        // task builds the status block. A stream title "Live" turns item title "Radio" into
        // "Radio", two line breaks, then "Live".
        if (info != null && info != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = info.getStreamTitle().length() > 0?
                item.title + separator + separator + info.getStreamTitle(): item.title;

            // A status of 0 selects the offline string and any other value the online string.
            // Current and unique listeners, peak, maximum and bitrate follow, one per line.
            text = getString(info.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline)
                + separator
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + separator
                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + separator
                + getString(R.string.metadata_max_listeners, info.maxListeners)
                + separator
                + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            text = "";
        }

        trackInfoShoutcast = text;
        // Artist, album and year come from the tags; a stream, or tags that could not be read,
        // leaves them blank, so the info dialog hides those sections.
        trackInfoArtist = tags != null? tags.artist: "";
        trackInfoAlbum = tags != null? tags.album: "";
        trackInfoYear = tags != null? tags.year: "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by each fetch path that succeeds. It clears the in-progress markers at once, then on
     * the handler's thread swaps the progress dialog for the info dialog. Clearing trackInfoItem
     * early means a state saved from now on does not record a pending fetch.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info, final TrackMetadata tags) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfoFromStream(item, info, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, so onPrepareDialog fills the
                    // fields instead of returning early.
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /*
     * Utility
     */

    static String getEventKey() {
        // Returns "audio_event", the lowercased type name with a fixed suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The three text setters look up their view lazily and cache it. onStop and playTrackAt null
     * some of these caches, so the next call looks the view up again.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String titleString) {
        // statusText is updated even when no view is found, so later comparisons with no_track
        // still see the intended text.
        statusText = titleString;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(titleString);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Marks the row as current in our list. Then, if the adapter has an item there and the service
     * is known, it gives the service our list and sends a play intent with the index. With no
     * service yet, a tap only moves the current index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null? (AudioItem)adapter.getItem(trackIndex): null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.example.laguenak.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            titleView = null;

            // serviceBound can be false while audioService is still set, after a disconnect.
            // Binding again lets onServiceConnected refresh the controls when the connection comes
            // back.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the row is
     * valid, the row is not a live stream, and telephony is present for a ringtone. The first
     * check that fails shows its toast. Only when every check passes is SetRingtoneService started
     * with the item, the playlist folder and the sound type.
     */
    private void setSoundFromTrack(int trackIndex, final int audioType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex): null;

                if (item != null) {
                    if (item.source.isLive()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(audioType));
                        Toast.makeText(this, errorMessage,
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && audioType == SOUND_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.laguenak.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.laguenak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.laguenak.SetRingtoneService.RINGTONE_TYPE", audioType);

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
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(audioType));
            Toast.makeText(this, errorMessage,
                Toast.LENGTH_LONG).show();
        }
    }

    /*
     * UI
     */

    private void showPermissionDialog(final String message,
                                  final DialogInterface.OnClickListener okListener,
                                  final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel, so each caller's switch treats BUTTON_POSITIVE
        // as consent and any other button as refusal. The cancel listener covers the back key and
        // touches outside the dialog.
        new AlertDialog.Builder(Audio503341.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * When both buttons exist, exactly one is visible: pause while playing with the service
     * holding our list, play otherwise. A service playing another screen's list therefore still
     * shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean beingPlayed = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (beingPlayed) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (beingPlayed) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Has this URL given for track info already been reported as errant?
     *
     * @param url of the stream
     * @return true the url differs from the last bad url
     */
    private boolean differsFromLastBad(String url) {
        // A null URL counts as not differing, so onPrepareDialog shows such an item with empty
        // stream info without fetching.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Show the standard Toast
     *
     * @param msg to display
     */
    private void showToast(String msg) {
        // Null and empty messages are dropped. The Toast is created once with empty text and
        // afterwards only has its text replaced.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means the active color comes from the toolbar theme's primary text color; any other value
     * is used directly. With -1 and no toolbar theme, the previous activeColor is kept. The
     * inactive color becomes the theme's secondary text color derived from the active one, or
     * equals it when no theme resolves. Transport icons and labels take the active color, and the
     * two indicators the inactive one.
     */
    private void applyToolbarColors(int swatchColor) {
        int themeId;

        if (swatchColor == -1) {
            // Take the color from the toolbar theme
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeId));
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;

        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), activeColor);
        }

        ImageView iconView;

        iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        iconView = (ImageView)findViewById(R.id.prev);

        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.next);

        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_repeat);

        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check returns
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * When no TelephonyManager is available the device counts as having telephony, so only a
     * reported PHONE_TYPE_NONE blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (tm != null) {
            int type = tm.getPhoneType();

            return type != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /**
     * First stage when WRITE_SETTINGS is missing. Once the user agrees, it opens the system screen
     * for this package and waits for onActivityResult with SETTINGS_PERMISSION_REQUEST, which then
     * continues through setSoundWithPermission. Declining or cancelling clears the pending pair.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.example.laguenak"));
                            startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }

                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Maps the sound types 1, 2 and 4 to their display names for error toasts. Any other value
     * throws.
     */
    private String getSoundTypeName(int audioType) {
        int stringId;

        switch (audioType) {
            case SOUND_TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + audioType);
        }

        return getString(stringId);
    }

    /**
     * Each dialog is built when first shown. The info dialog inflates a fresh view and stores it
     * in trackInfoView for onPrepareDialog. The progress dialog cancels the running fetch when it
     * is cancelled. removeDialog drops the cached instance, so the next showDialog builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio503341.this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int button) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling also clears trackInfoItem, so a state saved later records no
                        // pending fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showing. For the info dialog it copies the stored fields into the view and
     * hides each section whose text is empty. For the progress dialog it starts the fetch that
     * matches the item: stream info for live items, and asset or file tags otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // showTrackInfo sets the flag before showing, and onCreate restores it, so both
                // fresh and recreated dialogs get past this check.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // Title
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
                        trackInfoTitle: getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each section hides its heading, divider and text together when its field is null
                // or empty. A file whose tags hold only a year therefore shows just the title and
                // year sections.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                // This section holds the stream status block. setTrackInfoFromStream leaves it
                // empty for files and assets, so it appears only for live items that returned
                // info.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // trackInfoItem comes from the context menu or from saved state in onCreate.
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.source.isLive()) {
                        // A URL that failed before skips the network and shows empty stream info
                        // at once.
                        if (!differsFromLastBad(item.uri)) {
                            showTrackInfo(item, TrackInfo.empty(), null);

                            return;
                        }

                        // Get the track info from the stream
                        trackInfoItem = item;

                        StreamInfoTask.FetchListener streamListener = new StreamInfoTask.FetchListener() {
                            @Override
                            public void onTaskComplete(TrackInfo result) {
                                // A null result is shown as empty stream info, so the dialog
                                // still opens.
                                showTrackInfo(item, result != null? result: TrackInfo.empty(), null);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 record the URL in lastBadHtml.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        // The task is stored before execute, so cancelling the progress dialog can
                        // reach it.
                        streamTask.execute(new String[]{item.uri});

                        return;
                    }

                    // Get the track info from the audio file
                    trackInfoItem = item;

                    // Files and assets share one listener. Tags come from the result and stream
                    // info stays empty, so the stream section is hidden.
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata result) {
                            showTrackInfo(item, TrackInfo.empty(), result);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String filename = item.uri;
                            // After a rotation the list may still be loading; a list's folder is
                            // then taken as the default one.
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;

                            // For example, folder "audio" and uri "intro.mp3" open
                            // "audio/intro.mp3". A null or empty folder opens the uri as it
                            // stands.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        return;
                    }

                    MetadataTask metadataTask = new MetadataTask(listener);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{item.uri});

                    return;
                }

                // With no item to fetch, the progress dialog is removed through a post, which runs
                // after this preparation returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing NO_POSITION as 0, together with the playlist's
     * playback state name and current index. It uses this activity's own preferences, not the
     * getPrefs file that holds the modes, and commit writes synchronously.
     */
    private void saveListPosition() {
        int listIndex = 0;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playbackState.name());

                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * With the refresh item present, its action view is expanded. Otherwise the request is kept in
     * refreshSpinning until onCreateOptionsMenu finds the item.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // Start it once the menu item exists
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the plain icon in the active color. A missing view leaves everything
     * unchanged.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);

        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive color. SHUFFLE keeps the current icon and
     * switches to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (image != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Rebuilds the transport area from the service. When the service holds our list it enables the
     * seek bar, sets the maximum to the duration, shows position and total time, starts the
     * progress loop while playing and attaches a seek listener. Otherwise it disables and zeroes
     * the controls and shows no_track. A missing seek bar stops the whole refresh.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service title replaces the current title only when none has been shown or it
                // reads no_track, so an error message set by a broadcast stays in place.
                if (titleView == null
                    || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int position = audioService.getPosition();
                String text;

                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }

                setCurrentTimeText(text);

                int t = audioService.getDuration();
                String totalTime;

                // A duration of -1 is shown as 0:00, the same as an unknown position.
                if (t != -1) {
                    totalTime = TimeFormatter.format(t);
                } else {
                    totalTime = "0:00";
                }

                setTotalTimeText(totalTime);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each refresh. Only user drags seek, and only while the
            // service still holds our list. The time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(position);
                        }

                        setCurrentTimeText(TimeFormatter.format(position));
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

            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the mode to the service, our list, the indicator and the saved preference.
     * getRepeatMode reads the preference first, so the preference is the value that survives
     * restarts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        saveRepeatMode(repeatMode);

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Turning shuffle on reshuffles our list. The service's list is shuffled too when ours is
     * absent or hasSameOrder reports a different order. Turning it off only changes the mode
     * flags; neither list is put back in order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null? audioService.getPlaylist(): null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        saveShuffleMode(shuffleMode);

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. Unlike getPreferences, its
     * name does not depend on the activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.laguenak.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // A missing key gives OFF, so null comes back only when prefs is null. A stored name
            // that matches no constant makes valueOf throw.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            savedMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return savedMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // PLAYLIST_MODE stores the shuffle mode, with SEQUENTIAL when nothing is saved, so
            // null comes back only when prefs is null.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            savedMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return savedMode;
    }

    private void saveRepeatMode(Playlist.RepeatMode mode) {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
    }

    private void saveShuffleMode(Playlist.ShuffleMode mode) {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
    }

    /**
     * The list travels through the manager's static setCurrentPlaylist, and only the file name
     * goes in the extras. The slot must therefore hold our list when the manager handles the
     * request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.laguenak.Audio503341.PlaylistManager.action.SAVE", null,
            this, Audio503341_PlaylistManager.class);

        intent.putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio503341_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hand the reloaded playlist to the service, keeping its current track
    private void updateServicePlaylist(Playlist updatedPlaylist) {
        // Nothing happens without a service or an updated list. When the service has no list yet,
        // the updated list is simply handed over.
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.clearShuffleState();

                // When the service holds our own list object, no remapping is needed. Otherwise
                // the service's index is reused if it still names the playing item in the
                // service's list. Only when it is -1 or stale is the item looked up in the new
                // list, first with indexOf and then by URI, where -1 means not found.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.hasSameKey(updatedPlaylist)) {
                        // A service list with another key is left untouched, and the updated list
                        // is not handed over.
                        return;
                    }

                    int currentIndex = servicePlaylist.currentIndex();

                    if (currentIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            currentIndex = updatedPlaylist.indexOf(item);

                            if (currentIndex == -1) {
                                currentIndex = updatedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index the new list cannot hold leaves its current index unchanged.
                    if (updatedPlaylist.isValidIndex(currentIndex)) {
                        updatedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied whenever the service had a list, so
                // saveListPosition later records the service's state.
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(updatedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The name is resolved through the cache service's path. A null or empty name, or no service,
     * counts as missing. The sync task calls this from its background thread.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Share is shown as a toolbar action or removed. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier is started now. When refresh is
     * removed, refreshMenuItem is nulled so the spinner methods skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens, so choices
     * made with the indicator buttons show here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuItem = subMenu.findItem(menuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds both services once per start, registers the four receivers, and refreshes the controls
     * from whatever state is known. The cache service is bound under the same guard as the audio
     * service, and both use BIND_AUTO_CREATE, so binding creates them when needed.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.example.laguenak.audio.action.START", null,
                this, AudioService.class);

            intent.putExtra("com.example.laguenak.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.getBroadcastFilter());
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.laguenak.broadcast.STATE_CHANGED");

            filter.addAction("com.example.laguenak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.laguenak.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.laguenak.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.laguenak.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.laguenak.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.example.laguenak.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.laguenak.Audio503341.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.example.laguenak.Audio503341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.laguenak.Audio503341.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.laguenak.Audio503341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.laguenak.Audio503341.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Without a service this shows the no-track state. onServiceConnected refreshes again once
        // connected.
        refreshPlaybackUi();
    }

    /**
     * Saves what onCreate needs to rebuild the info dialog, a pending fetch, the refresh spinner
     * and the status text. The keys must match the ones onCreate reads. The dialog's scroll offset
     * is read from its view only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved on each pause, so the next restoreListPosition returns to the
     * same row.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers, drops cached views
     * and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio503341_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Clearing cacheTask lets startCacheSync run a fresh sync in the next start.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is released too.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulled so the lazy lookups find the views again, and so a posted progress update stops
        // at its null check.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels any running info fetch and stops the blink timer before the superclass runs.
     * trackInfoItem and audioService are cleared here.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        if (timeBlinker != null) timeBlinker.stop();

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 leaves the controls' background as it is. The swatch color, which may be
     * -1, goes to applyToolbarColors, which falls back to the theme for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout barControls = (LinearLayout)findViewById(R.id.music_controls);

            if (barControls != null) {
                barControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchColor);
    }

    /**
     * Inflates the music controls, wires the buttons to onClick, sets up the list and restores
     * track-info and spinner state. Then it obtains the playlist: an expandable list is requested
     * from the manager asynchronously, and a fixed list is built from the resource arrays at once.
     * If the manager is already loading or expanding, no new request is made and only the spinner
     * is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio503341_activity_title);

        // The stub is replaced by music_controls. NO_ID lets the inflated root keep the id given
        // in its layout.
        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);

            View controls = musicControlsView.inflate();

            if (controls == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceNameResId == -1) {
            sourceNameResId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending;

        // A fetch that was running when state was saved counts as pending info, like an open
        // dialog, and that decides the maximum age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // A track named by the launching intent is played once both the service and the
            // playlist are ready.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If a recreated activity finds the manager still busy, it sends no second request; the
        // result arrives through the receiver registered in onStart.
        if (!Audio503341_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio503341_track_types, R.array.Audio503341_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload a list older than a day, unless track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending? 86400000L: 0L);
            } else {
                // Static list of audio files
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The fixed list gets the same name, source and id as the list expandPlaylist
                // builds, plus the saved modes.
                builder.name = PLAYLIST_ID;

                builder = builder.fromResources(this, R.array.Audio503341_track_files,
                    R.array.Audio503341_track_titles, R.array.Audio503341_track_descriptions,
                    R.array.Audio503341_track_types);

                builder.source = Playlist.Source.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh launch computes these here; after recreation they were already restored
            // from saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio503341_track_types, R.array.Audio503341_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio503341_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(3);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies a swatch
        // color.
        applyToolbarColors(-1);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current list. Then it
     * restores the scroll position, tries the cache sync, and uses a pending autoplay request when
     * the service is already connected. With no service yet, onServiceConnected handles the
     * autoplay.
     */
    protected void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio503341));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.hasSameKey(audioService.getPlaylist());

                // Java binds && tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isSamePlaylist). A stopped service always gets the requested track. A paused
                // one gets it only when it is paused on another screen's list.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(pendingAutoPlayTrack);
                }

                // The requested track is dropped even when the service was busy, so it is tried
                // only once.
                pendingAutoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.hasSameKey(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Resumes after the system write-settings screen. If the permission is now held and a request
     * is pending, it continues into the storage check; otherwise the request is dropped. The
     * result code is not checked, and canWriteSettings alone decides.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When the activity returns from stopped, an expandable list is refreshed according to the
     * manager's recorded status: EXPANDED starts a new expansion and SAVED a load with a 24-hour
     * maximum age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio503341_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /*
     * Events
     */

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Respond to options menu events.
     *
     * @param item Menu item clicked.
     * @return true if handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not marked handled go to the superclass. This includes the shuffle entries, and
        // the repeat entries when there is no playlist.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                saveListPosition();

                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                String messageText = "";

                // Share text prefers the service's track title, skipping no_track, with the URI
                // added for streams. Without a service track it uses our list's current item, and
                // as a last resort the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isStream()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }

                        messageText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    messageText = buildNowPlayingText(playlist.getCurrent());
                }

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppInfo.getAppName(this, sourceNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);

                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            default:
                break;
        }

        return handled? true: super.onOptionsItemSelected(item);
    }

    /**
     * Respond to context menu events.
     *
     * @param item Menu item clicked.
     * @return true if handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the index of the list item; -1 when there is none
        final int audioIndex = item.getItemId();

        if (audioIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 are the entries that onCreateItemContextMenu adds; each carries the
        // row index as its item id.
        switch (item.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioIndex);

                    if (audioItem != null) {
                        trackInfoItem = audioItem;

                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }

                break;
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // WRITE_SETTINGS is checked first, then storage inside setSoundWithPermission.
                    // Each missing permission goes through its own dialog and resumes from its
                    // callback.
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_REQUEST_RINGTONE, audioIndex);
                    } else {
                        requestSettingsPermission(MENU_REQUEST_RINGTONE, audioIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_REQUEST_NOTIFICATION_SOUND, audioIndex);
                    } else {
                        requestSettingsPermission(MENU_REQUEST_NOTIFICATION_SOUND, audioIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_REQUEST_ALARM_SOUND, audioIndex);
                    } else {
                        requestSettingsPermission(MENU_REQUEST_ALARM_SOUND, audioIndex);
                    }
                }
                break;
            case 4: // share
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioIndex);

                        if (audioItem != null) {
                            String messageText = buildNowPlayingText(audioItem);

                            if (messageText.length() == 0) {
                                messageText =
                                    getString(R.string.listening_to,
                                        AppInfo.getAppName(this, sourceNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // The download gets a PendingIntent that plays this row, and that intent
                        // carries a second PendingIntent that reloads PLAYLIST_FILENAME. Each
                        // PendingIntent has its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist itemPlaylist = playlist;
                        String title = audioItem.title;
                        Intent startIntent = new Intent("com.example.laguenak.audio.action.PLAY", null,
                            this, AudioService.class);

                        startIntent.putExtra("com.example.laguenak.extra.TRACK_INDEX", audioIndex);
                        startIntent.putExtra("com.example.laguenak.extra.PLAYER_TYPE", 0);

                        if (itemPlaylist != null) {
                            startIntent.putExtra("com.example.laguenak.extra.PLAYLIST_ID", itemPlaylist.id);
                        }

                        startIntent.putExtra("com.example.laguenak.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio503341_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.example.laguenak.extra.TITLE", title);
                        }

                        Intent persistIntent = Audio503341_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        startIntent.putExtra("com.example.laguenak.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), persistIntent, 0));

                        PendingIntent intent = PendingIntent.getService(this, requestCode,
                            startIntent, 0);

                        if (intent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the same request goes to AudioCacheService as an intent
                            // with the autoplay intent attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, intent);
                            } else {
                                Intent downloadIntent = new Intent("com.example.laguenak.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.example.laguenak.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.example.laguenak.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.laguenak.extra.AUTOPLAY_INTENT", intent);

                                startService(downloadIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Same pattern as download-and-play, but with autoplay off and no play
                        // intent.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.example.laguenak.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.example.laguenak.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.example.laguenak.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }

                break;
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(audioIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            case 14:
            case 15: // play
                playTrackAt(audioIndex);

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop apply only when the service holds our list and the row is
                // its current track.
                if (audioService != null && playlist != null
                    && playlist.hasSameKey(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case 17: // stop
                if (audioService != null && playlist != null
                    && playlist.hasSameKey(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case 18: // restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean modified = false;

                    // The current track of our list is also sought back to 0 in the service.
                    // setItemSize with 0 is applied to the row in both branches when the cache
                    // service is bound, and only then are the rows rebound.
                    if (playlist.hasSameKey(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(audioIndex), 0);
                        }

                        modified = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(audioIndex), 0);
                        modified = true;
                    }

                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioIndex);

                    if (audioItem != null) {
                        // Deletion is requested directly from a bound cache service, or by intent
                        // when the service is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.example.laguenak.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.example.laguenak.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Adds the fixed entries with the row index as item id, which onContextItemSelected reads
     * back. The track-info entry needs a non-null item, and the ringtone entry also needs
     * telephony. The track actions are told whether the cache service is bound and whether this
     * row is the current track of our list in the service. An invalid row adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int audioIndex) {
        if (playlist == null || !playlist.isValidIndex(audioIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(audioIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, audioIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, audioIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, audioIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, audioIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, audioIndex, Menu.NONE, R.string.audio_context_menu_share);
        }

        AudioListAdapter.addTrackActions(menu, audioIndex, item, cacheService != null, audioService != null
            && playlist.hasSameKey(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex));
    }

    /**
     * Respond to button events.
     *
     * @param view Button clicked.
     */
    @Override
    public void onClick(View view) {
        // Play, pause and stop act only when the service is known. Play hands our list to the
        // service and starts at our current index, or 0 without a list. Prev and next drive the
        // service when it holds our list, and otherwise only move our list's current row and
        // redraw. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                        audioIntent.putExtra("com.example.laguenak.extra.TRACK_INDEX",
                            playlist != null? playlist.currentIndex(): 0);
                        audioIntent.putExtra("com.example.laguenak.extra.PLAYER_TYPE", 0);

                        startService(audioIntent);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }

                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                        startService(audioIntent);
                    }

                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent audioIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                        startService(audioIntent);
                    }

                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.prevAction(), null,
                            this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The saved preference comes first. The playlist, then the service, then OFF are used only
     * when preferences are unavailable, because loadRepeatMode otherwise defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode. Because loadShuffleMode defaults to SEQUENTIAL, the fallbacks
     * apply only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Indicates whether the service is using this activity's playlist
     *
     * @return true if the service holds our playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // False when either the service or our playlist is missing; otherwise only the playlist
        // keys are compared.
        boolean isPlayingSelf = false;

        if (audioService != null && playlist != null) {
            isPlayingSelf = playlist.hasSameKey(audioService.getPlaylist());
        }

        return isPlayingSelf;
    }

    /*
     * Service controls
     */

    private void startTimeBlink() {
        // Called when the service is paused on our list, both at connection and after a playlist
        // arrives.
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private void stopTimeBlink() {
        // The label is forced visible so that stopping during the hidden phase does not leave the
        // time blank.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receive item clicks from AudioListAdapter
     *
     * @param position Position in the adapter.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Ask the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {
        // Puts a list built only from name, source, modes and id into the manager's static slot,
        // then sends the resource-array ids so the manager can fill the list and save it after
        // expanding. It starts the refresh spinner, which PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status stops.
        Intent intent = new Intent("com.example.laguenak.Audio503341.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio503341_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_ID;
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio503341_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.example.laguenak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503341_track_files);
        intent.putExtra("com.example.laguenak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503341_track_titles);
        intent.putExtra("com.example.laguenak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503341_track_descriptions);
        intent.putExtra("com.example.laguenak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503341_track_types);

        intent.putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("com.example.laguenak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }
}
