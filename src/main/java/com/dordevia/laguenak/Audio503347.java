/*
 * Shows one audio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * while AudioCacheService handles downloads and cached files for the same rows. The playlist is
 * built at once from resource arrays, or, when it is expandable, the playlist manager service
 * loads, expands and saves it as a JSON file and sends its answers as local broadcasts to
 * PlaylistManagerReceiver. The activity's playlist field, the service's playlist and the adapter's
 * list are kept in step. Most playback commands go out as startService intents, and
 * AudioServiceReceiver updates the seek bar, times, title and buttons from the service's
 * broadcasts. Shuffle and repeat choices are kept in shared preferences, and a context menu on
 * each row can set system sounds, share, download or show a track info dialog, with services bound
 * and receivers registered in onStart and released in onStop.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * The activity listens to its own control buttons and, through the two AudioListAdapter
 * interfaces, handles row taps and row context menus. refreshPlaylistView passes it to the adapter
 * three times for these roles, so the adapter calls back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio503347 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    @Override
    public final void onItemClick(int position) {
        // The adapter can report a negative position, for example for a row that is no longer
        // bound, and that is dropped here before playTrackAt could move the playlist's current
        // index to it.
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu is built only for a position the playlist accepts. Each item's group id names
        // the action and its item id carries the row position, which onContextItemSelected reads
        // back with getGroupId and getItemId. For example, a long press on row 4 with ringtones
        // allowed adds an item with group 1 and id 4, and choosing it leads to
        // requestPermissionThenSet(1, 4).
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info action. It is offered only when the row has an item,
                // because the handler needs the item to start a fetch.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs hasPhoneService, because setSystemSound turns down a
            // ringtone request on a device whose phone type is none. Notification and alarm sounds
            // have no such check.
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

            // The fourth argument tells the adapter whether the cache service is bound. The last
            // one is true only when the service holds a playlist with the same key and this row is
            // that playlist's current index. That lets the adapter offer pause, stop and similar
            // actions only for the row that is playing.
            AudioListAdapter.addTrackActions(menu, position, item, cacheService != null, audioService != null
                    && playlist.hasSameKey(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
        }
    }

    // Static values
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio503347_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean firstRun = true;
    /**
     * One checker is shared by every instance of the activity, and isParentReachable asks it with
     * the tag "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the label has not been looked up yet. onCreate fills it from AppInfo.getAppNameId,
     * and both share paths use it when they fall back to a text made from the app name.
     */
    int appLabelRes = -1;

    // Layout
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These two fields record which system-sound action (1 ringtone, 2 notification, 3 alarm) and
     * which row are waiting on a permission prompt or the settings screen. -1 means nothing is
     * pending. Every path that completes, is refused or is cancelled sets both back to -1, so a
     * later callback cannot act on a stale row.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * This is read again from PodcastPreferences on each onStart, so it follows changes made while
     * the activity was stopped.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * This is created in onCreate. onStart and onStop register and unregister all four receivers
     * through it, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcast;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Both colours are replaced by applyColorTheme, which onCreate calls, and again whenever the
     * toolbar swatch arrives. The starting values therefore only matter before that first call.
     */
    private int highlightColor = -536870913;
    private int inactiveColor = -536870913;

    // Whether the playlist is expandable
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;

    // Layout manager
    protected LinearLayoutManager layoutManager;

    // Audio service and receiver
    private AudioService audioService;
    /**
     * bindRequested is set as soon as bindService is called, so onStart does not bind a second
     * time before onServiceConnected sets serviceBound. onStop unbinds when either flag is set and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // These determine whether the context menu items
    //  are displayed or not
    private boolean ringtoneMenuEnabled = true;         // "Set as phone ringtone"
    private boolean notificationMenuEnabled = true;     // "Set as notification sound"
    private boolean alarmMenuEnabled = true;            // "Set as alarm sound"
    private boolean shareMenuEnabled = true;            // "Share" (track)
    private boolean shareActionEnabled = true;          // the "Share" toolbar action

    // Audio track playlist
    private Playlist playlist;
    /**
     * autoPlayIndex comes from the "AutoPlayTrack" intent extra, where -1 means none, and
     * pendingAutoPlay asks for track 0. Whichever of onServiceConnected or refreshPlaylistView
     * first finds both the playlist and the service uses them and clears them.
     */
    private int autoPlayIndex = -1;
    private boolean pendingAutoPlay = false;

    // Current time blink state
    private boolean blinkVisible = false;

    // Saved and restored with the instance state
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This holds the item whose info is being fetched. It is saved under "GettingTrackInfo", so a
     * recreated activity treats the dialog as showing and does not reuse a saved playlist.
     */
    AudioItem pendingTrackItem;
    int trackInfoScrollY;
    /**
     * onRetainCustomNonConfigurationInstance sets this to true, and onPause sets it back to false.
     */
    private boolean retainingInstance;
    /**
     * refreshItem stays null until onCreateOptionsMenu runs. If the spinner is requested before
     * that, startProgressWhenReady records the request and the menu code replays it.
     * needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // Audio track information dialog
    private View trackInfoView;
    TrackInfoTask trackInfoLoader;
    /**
     * This is the uri recorded as giving bad stream info. It is volatile because it is read across
     * threads. When a live item's uri equals it, the info dialog skips the network fetch and shows
     * empty info. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Sets the service connection event handler
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceRef, and the get can yield null. Every
            // later step in this callback checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first so the seek bar, times, title and buttons show the
            // service's state as soon as it is available.
            refreshPlayerControls();

            // Keep the blink timer active if paused
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Verify that the audio service has our latest playlist
            if (playlist != null && audioService != null) {
                // An empty service takes this activity's list. A service holding a list with the
                // same key is kept, and the activity adopts the service's object, with its current
                // index and state, and hands it to the adapter so both share one instance. A list
                // with another key is left alone, so playback started from another screen is not
                // replaced.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                } else {
                    if (playlist.hasSameKey(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play waits for the service connection. A requested index (from the
                // "AutoPlayTrack" extra) wins over pendingAutoPlay, which starts track 0. Both
                // flags are cleared so the play happens once, and only a stopped service or one
                // paused on another list is started. This branch only runs when the playlist
                // already exists; when the playlist arrives later, refreshPlaylistView does the
                // same check.
                if (autoPlayIndex >= 0) {
                    // The && is evaluated before the ||. Playback starts when the service is
                    // stopped, or when it is paused on a list with a different key. A service that
                    // is playing, or paused on this same list, is left as it is.
                    if (audioService.isStopped() || audioService.isPaused() && ! playlist.hasSameKey(audioService.getPlaylist()))
                        playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators read the saved preferences first, so they show the modes last chosen
            // here even when the service's list holds other values.
            updateModeIndicators();
            // The cache sync needs the playlist and both services, and it is started from both
            // connection callbacks and from refreshPlaylistView. Whichever of them arrives last is
            // the one that starts it.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService cacheService;
    private ActiveRequest pendingRequest;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache file is selected before the saved data from the previous run is merged in.
            // startCacheSync comes after both, so the sync task works against the cache as it
            // stands after the merge.
            cacheService.selectCache("audio_cache.dat");

            // Load the cache data from the previous run
            cacheService.loadAndMerge("Audio503347_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A request that was kept for the cache service is dropped once the connection is
            // lost.
            pendingRequest = null;
        }
    };


    // Audio track information loaders
    private boolean isNewBadHtml(String html) {
        // A null html gives false. Otherwise this is true only when html differs from lastBadHtml.
        // This method only compares and never updates lastBadHtml.
        return html != null && (! html.equals(lastBadHtml));
    }

    /**
     * This builds the share text as the title followed by the non-empty album, artist and year in
     * brackets. For example, with title "Song", no album, artist "Ann" and year "1999" it gives
     * "Song (Ann, 1999)". A stream adds a space and its uri. With no title the uri stands alone,
     * and with a null item the text is empty. The result is then placed in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasMetaInfo = false;

                if (album != null && album.length() > 0) hasMetaInfo = true;
                if (artist != null && artist.length() > 0) hasMetaInfo = true;
                if (year != null && year.length() > 0) hasMetaInfo = true;

                if (hasMetaInfo) {
                    text = title + " (";

                    if (album != null && album.length() > 0) {
                        text += album;

                        if (artist != null && artist.length() > 0)
                            text += (", " + artist);

                        if (year != null && year.length() > 0)
                            text += ", " + year;
                    } else if (artist != null && artist.length() > 0) {
                        text += artist;

                        if (year != null && year.length() > 0)
                            text += ", " + year;
                    } else if (year != null && year.length() > 0) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                if (item.isStream()) {
                    text += (" " + item.uri);
                }
            } else {
                String fileInfo = item.uri;

                if (fileInfo != null && fileInfo.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void requestPermissionThenSet(int requestCode, int index) {
        // The request is recorded first, because the permission prompt and the confirm dialog both
        // answer later through callbacks that need the code and the row.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Setting a system sound goes through SetRingtoneService and needs external storage, so
        // write access to external storage is checked here.
        String mustGrantFirst = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if ( ContextCompat.checkSelfPermission(this, mustGrantFirst)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission not yet granted; might want to explain first
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    mustGrantFirst)) {
                // Show an explanation to the user *asynchronously*
                // Then request permission (after the explanation)
                String msg = getString(R.string.file_save_permission_request);

                // Both buttons share one listener that tells them apart by which. OK asks for the
                // permission again, using the stored pendingRequestCode. Cancel and any other
                // answer clear the pending pair.
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // 'OK' button (request the permission)
                                ActivityCompat.requestPermissions(Audio503347.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // 'Cancel' button (skip the request)
                            default:
                                // All other choices (skip the request)
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        } // end switch
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Canceled by tapping outside the dialog (skip the request)
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code is passed back to onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission was already granted
            switch (requestCode) {
                // Codes 1, 2 and 3 match the group ids from onCreateItemContextMenu and map to
                // ringtone, notification and alarm. Any other code does nothing, and the pending
                // pair is cleared afterwards either way.
                case 3: setSystemSound(index, RingtoneManager.TYPE_ALARM); break;
                case 2: setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 1: setSystemSound(index, RingtoneManager.TYPE_RINGTONE); break;
                default: break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsThen(int requestCode, int index) {
        // The request is stored before the dialog opens, because the settings screen returns
        // through onActivityResult, and only these fields carry the action and row across that
        // round trip.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // 'OK' button (open the system settings screen)
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The "package:" uri opens the write-settings screen for this app only.
                        // Request code 50 is the code that onActivityResult checks for when the
                        // user comes back.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The permission callback carries only the code, so the row comes from pendingTrackIndex.
        // An empty results array, as when the request was interrupted, or a denial sets nothing.
        // The pending pair is cleared after every branch, the default one included.
        switch(requestCode) {
            case 3:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void loadPlaylist(long maxAge) {
        // This asks the playlist manager to load the saved JSON file when it is no older than
        // maxAge milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and PlaylistManagerReceiver starts an expand in the second case. Callers pass
        // 86400000 (24 hours) or 0.
        Intent intent = new Intent("com.example.laguenak.Audio503347.PlaylistManager.action.LOAD",
                null, this, Audio503347_PlaylistManager.class);
        intent.putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME", "Audio503347_playlist.json");
        intent.putExtra("com.example.laguenak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsThen. If writing is
        // now allowed and both pending values are still set, the flow goes on through
        // requestPermissionThenSet, which may still have to ask for storage permission. Otherwise
        // the pending pair is dropped.
        if (requestCode == 50) {
            // Returning from the write settings screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestPermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast;

        // The test compares by reference against the TrackInfo.empty() object, so only real
        // fetched info builds the stream block. With a stream title "Live Set", the dialog title
        // becomes the item title, two line breaks, then "Live Set".
        if (info != null && info != TrackInfo.empty()) {
            String newline = System.getProperty("line.separator");

            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + newline + newline + info.getStreamTitle() : item.title;

            // This builds five lines: the online or offline status from status != 0, then current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are set to empty strings, so onPrepareDialog hides those
        // sections. Only the title, the stream block and the description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The loader and the pending item are cleared at once, so a cancel of the fetch dialog in
        // the meantime finds no loader to cancel.
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The dialog work is posted through handler. The handler is created with the activity
            // on the main thread, so removeDialog and showDialog run there whichever thread calls
            // showTrackInfo. If handler is null, nothing is shown.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_FETCH);
                    fillTrackInfo(item, info);
                    // New info opens at the top, and trackInfoShowing must be true first, because
                    // onPrepareDialog fills the views only when it is set.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Clears the loader and pending item, as showTrackInfo does first. */
    void clearTrackInfoRequest() {
        trackInfoLoader = null;
        pendingTrackItem = null;
    }

    /** New info opens scrolled to the top. */
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** An info dialog already open takes the new fields now; a closed one takes them when shown. */
    void updateTrackInfo() {
        // For a dialog that is already showing, showDialog calls onPrepareDialog again, which
        // copies the current fields into its views.
        if (trackInfoShowing && trackInfoView != null) {
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    // Lifecycle
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isParentReachable() {
        // isReachable is called with this activity and the tag "material", and its answer is
        // returned as it stands.
        return parentChecker.isReachable(this, "material");
    }

    // Update the play and pause button visibility
    private void updatePlayPauseButtons(boolean playing) {
        // Determine whether the buttons should reflect playing/paused
        boolean showPlaying = false;

        if (playing)
            showPlaying = isCurrentPlaylistActive();

        // Play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Updates the shuffle mode indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode value) {
        // SHUFFLE tints the icon with highlightColor, and SEQUENTIAL resets the icon and keeps the
        // inactive tint. The default branch sets its own tint and returns before the shared
        // setColorFilter at the end.
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        int color = inactiveColor;

        if (view != null) {
            switch (value) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Updates the repeat mode indicator
    private void updateRepeatIndicator(Playlist.RepeatMode value) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        int color = inactiveColor;

        if (view != null) {
            // ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps the plain icon, and
            // both end up tinted with highlightColor. OFF ends up tinted with inactiveColor. The
            // default branch returns early after setting its own tint.
            switch (value) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Both modes are read through the getters, which prefer the saved preferences over the
        // list or the service.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setShuffleMode(Playlist.ShuffleMode value, String msg) {
        if (playlist != null) {
            // The activity's list is shuffled first. The service's list is then shuffled only when
            // hasSameOrder says it does not already match. So when the two lists match in order,
            // for example after onServiceConnected made them one object, the service's list is not
            // reshuffled a second time.
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;

            if (value == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder = false;

                if (playlist != null)
                    sameOrder = servicePlaylist.hasSameOrder(playlist);

                if (! sameOrder)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(value);

        // The mode is saved under "PLAYLIST_MODE", which loadShuffleMode reads back. commit writes
        // synchronously, so the very next getShuffleMode already sees the new value.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }

        // Menu items pass null and get no toast. The shuffle button passes a message, which
        // showToast displays.
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void setRepeatMode(Playlist.RepeatMode value, String msg) {
        // The service gets the mode through setRepeatMode, and the activity's list gets it as a
        // plain field. The value is then saved under "REPEAT_MODE" so getRepeatMode returns it
        // from then on.
        if (audioService != null)
            audioService.setRepeatMode(value);

        if (playlist != null)
            playlist.repeatMode = value;

        updateRepeatIndicator(value);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void showToast(String msg) {
        // One Toast is created on first use and reused, so a new message replaces the text of the
        // one on screen instead of queueing another toast.
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which. The cancel listener
        // covers the back key or a tap outside the dialog, when neither button runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int primaryDark) {
        // -1 means no vibrant swatch, and the controls' background is then left as it is.
        // primaryDark is passed on as it is, and applyColorTheme reads -1 as "use the theme's text
        // colour".
        if (vibrant != -1) {
            toolbarColor = vibrant;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyColorTheme(primaryDark);
    }

    private void applyColorTheme(int primaryDark) {
        // highlightColor is primaryDark when one is given. Otherwise it is the primary text colour
        // of the toolbar theme, and it stays unchanged if that theme cannot be resolved to a
        // resource id.
        if (primaryDark == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                highlightColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, resId));
            }
        } else {
            highlightColor = primaryDark;
        }

        // inactiveColor starts equal to highlightColor and is replaced by the theme's secondary
        // text colour only when the toolbar theme resolves. An unresolved theme therefore leaves
        // both colours the same.
        inactiveColor = highlightColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, resId), highlightColor);
        }

        // The play, pause, prev and next icons and the title and time texts take highlightColor.
        // The shuffle and repeat icons take inactiveColor until updateModeIndicators tints the
        // active mode.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(highlightColor);

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null)
            currentText.setTextColor(highlightColor);

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null)
            totalText.setTextColor(highlightColor);
    }

    private String getSoundTypeName(int type) {
        // Every shown caller passes one of the three RingtoneManager types used in the cases. Any
        // other value throws IllegalArgumentException rather than returning a name.
        int result;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(result);
    }

    private void setSystemSound(int index, int type) {
        // The checks run in order: external storage mounted, playlist present, valid row with an
        // item, item not live, and a phone or a non-ringtone type. Each failure shows a long toast
        // naming its reason. For example, a ringtone on a device with phone type none gets the
        // Wi-Fi toast, while a notification sound on the same device goes ahead.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null) {
                    if (item.source.isLive()) {
                        // Sorry, you can't set a live stream as the ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();

                    } else if ((hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)) {
                        // The work goes to SetRingtoneService with the item, the playlist folder
                        // and the sound type. SetRingtoneReceiver listens for its RINGTONE_SET and
                        // ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.laguenak.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.laguenak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.laguenak.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    } else {
                        // No phone service, and ringtones can only be set in that case
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // We can't set a sound with no external storage mounted

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These views are looked up on first use and cached. onStop clears trackTitleView and seekBar
     * so they are looked up again after a restart.
     */
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * This mirrors the last text given to setTrackTitleText. Title updates compare it with the
     * no_track string to tell whether a real title is showing, and it is saved in instance state.
     */
    private String statusText;

    private void setTotalTimeText(String value) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    private void playTrackAt(int index) {
        // The playlist's current index moves even when nothing is played, so the list highlight
        // follows the tap before the service is bound.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item comes from the adapter, not the playlist. recyclerView must already exist,
        // which onCreate ensures. Playback goes ahead only with both an item and a connected
        // service.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null) {

            // The service is handed this activity's playlist before the play intent, so
            // TRACK_INDEX refers to a row of this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);

            Intent bindIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            bindIntent.putExtra("com.example.laguenak.extra.TRACK_INDEX", index);

            startService(bindIntent);

            // Clearing the cached title view lets refreshPlayerControls write the new track's
            // title, because it writes one only while trackTitleView is null or no title is
            // showing.
            trackTitleView = null;

            // If the connection is not up yet, the same intent is bound, and onServiceConnected
            // refreshes the controls once it arrives. Otherwise they are refreshed here.
            if (! serviceBound) {
                bindRequested = true;
                bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }
    private TextView currentTimeView;

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private static String getAnalyticsEventName() {
        // This builds "audio_event" from the type string.
        return "Audio"
            .toLowerCase() + "_event";
    }

    private boolean hasPhoneService() {
        // The method gives true when no TelephonyManager is available, and false only when the
        // device reports PHONE_TYPE_NONE.
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);

        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so the result stays
        // true. From M on it is whatever Settings.System.canWrite reports.
        boolean result = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void showRefreshProgress() {

        // With the menu already built, the refresh item's action view is expanded and the flag
        // ends up false. Without a menu the flag is set, and onCreateOptionsMenu calls this again
        // once refreshItem exists.
        startProgressWhenReady = refreshItem == null;

        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }

    private void hideRefreshProgress() {

        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        // The flag is cleared even when there is no menu item, so a request made before the menu
        // was built is not replayed after the refresh has finished.
        startProgressWhenReady = false;
    }

    private int lastRotation = -1;
    private SeekBar seekBar;

    private SharedPreferences getAudioPreferences() {
        // Modes live in this named preferences file. The list scroll position goes to
        // getPreferences, which is a separate file named after the activity class.
        SharedPreferences result = null;
        result = this.getSharedPreferences(
                "com.example.laguenak.AudioActivity",
                Context.MODE_PRIVATE);
        return result;
    }

    private boolean isCurrentPlaylistActive() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            // This compares the lists by key, not by object, so a service list reloaded from the
            // same source still counts as this activity's list.
            result = playlist.hasSameKey(serviceList);
        }
        return result;
    }

    private boolean cachedFileExists(String path) {
        // The cache file name is resolved through the bound cache service and then checked on
        // disk. The answer is false when the service is not bound or the name is null or empty. It
        // is called from the sync task's background thread.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    private void syncServicePlaylist(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service has no list yet, all of this is skipped and the service simply
                // takes the updated list further down.
                Playlist.clearShuffleState();

                // Skip index matching when the service already holds the object in the playlist
                // field. Callers assign updatedPlaylist to that field first, so this means the service
                // already has updatedPlaylist itself.
                if (! servicePlaylist.isIdentical(playlist)) {
                    // Only carry over the position if the items are the same
                    if (! servicePlaylist.hasSameKey(updatedPlaylist))
                        return;

                    // For example, if the service is playing the item with uri X, and X is at
                    // index 5 of the old list but index 2 of the new one, the object lookup or the
                    // uri lookup finds 2 and the new list's current index becomes 2.
                    int currentIndex = servicePlaylist.currentIndex();

                    // The service list's index is trusted only if it points at the item the
                    // service is actually playing. Otherwise the playing item is looked up in
                    // updatedPlaylist, first as an object and then by uri, and -1 means not found.
                    if (currentIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = updatedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = updatedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A result of -1 fails isValidIndex, so the updated list keeps whatever
                    // current index it came with.
                    if (updatedPlaylist.isValidIndex(currentIndex))
                        updatedPlaylist.setCurrentIndex(currentIndex);
                }

                // The service's playback state is copied so that saveListPosition and the row
                // rendering see whether this list is playing or paused.
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service always ends up holding updatedPlaylist, and startIndex is reset as on
            // every other hand-over in this class.
            audioService.setPlaylist(updatedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        // This is the same zero text that every stopped or inactive path shows.
        setCurrentTimeText("0:00");
    }

    private void refreshPlayerControls() {
        // The seek bar is looked up again on each call, so the refresh works right after onStop
        // has cleared the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean active = false;

            if (audioService != null) {
                active = isCurrentPlaylistActive();
            }

            // The timeline is live only when the service is playing or holding this activity's
            // list. Otherwise the else branch resets everything and shows no_track.
            if (active) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // An existing title is kept unless none is cached or the no_track text is
                    // showing, so a now-playing text from a broadcast is not overwritten by the
                    // plain track title.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and it is shown as 0 and
                    // "0:00". The total time uses the same rule for a duration of -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration)
                            : "0:00");

                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater takes over the second-by-second updates
                        // and reposts itself for as long as the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {

                        // When the user scrubs the timeline, seek and update the time text
                        if (fromUser && audioService != null) {
                            // Scrubbing moves the time text in any case, but it seeks the service
                            // only while this list is the active one, so another screen's playback
                            // is not moved.
                            if (isCurrentPlaylistActive())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else { // Timeline not active
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText(("0:00"));
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();

                // After a reset the rows are redrawn so that none is still marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // A missing key falls back to SEQUENTIAL, so the result is null only when
            // getAudioPreferences gives null. valueOf throws for a stored name that is not a mode.
            String value = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
        }

        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // The rules match loadShuffleMode, with OFF as the fallback for a missing key.
            String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The order is: saved preference, then the activity's list, then the service, then
        // SEQUENTIAL. The later sources are used only when the preferences give null.
        Playlist.ShuffleMode result = loadShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The order is the same as for shuffle, with OFF as the last fallback.
        Playlist.RepeatMode result = loadRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private void startPlaylistExpand() {
        Intent intent = new Intent("com.example.laguenak.Audio503347.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio503347_PlaylistManager.class);

        // Create the playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // An empty playlist carrying the name, the modes and the class name as its id is handed to
        // the manager through a static setter before the EXPAND intent. The manager then fills it
        // from the four resource arrays named in the extras.
        builder.name = "Audio503347/playlist_2";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio503347_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.example.laguenak.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio503347_track_files);

        intent.putExtra("com.example.laguenak.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio503347_track_titles);

        intent.putExtra("com.example.laguenak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio503347_track_descriptions);

        intent.putExtra("com.example.laguenak.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio503347_track_types);

        intent.putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME",
                "Audio503347_playlist.json");

        // The expanded list is written to the same JSON file that loadPlaylist reads, so later
        // starts can load it instead of expanding again.
        intent.putExtra("com.example.laguenak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays up until PlaylistManagerReceiver gets PLAYLIST_EXPANDED, or an ERROR
        // broadcast whose status is ERROR_EXPANDING.
        showRefreshProgress();
    }

    private void restoreListPosition() {
        int index = 0;

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            // When nothing is saved, the list scrolls to row 0. The layout manager is null-checked
            // because this can run before it exists.
            index = sp.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. -1, when no row is fully visible, for example
            // with an empty list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playback state name and the current index are stored next to the
                        // scroll position in the same commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {

        Intent intent = new Intent("com.example.laguenak.Audio503347.PlaylistManager.action.SAVE",
                null, this, Audio503347_PlaylistManager.class);

        intent.putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME",
                "Audio503347_playlist.json");

        // As with an expand, the list to save is handed over through a static setter before the
        // SAVE intent starts the service.
        Audio503347_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // This is re-read on every start, so a preference changed on another screen applies after
        // returning here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;

            Intent bindIntent = new Intent("com.example.laguenak.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.example.laguenak.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        IntentFilter filter;

        // Each receiver is registered only when its field is null. onStop unregisters and clears
        // all four, so each start leaves exactly one registration of each.
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(cacheReceiver, AudioCacheService.getBroadcastFilter());
        }

        if (audioReceiver == null) {
            // These five actions are the ones AudioServiceReceiver tells apart. It ignores them
            // all while another list is active.
            filter = new IntentFilter("com.example.laguenak.broadcast.STATE_CHANGED");
            filter.addAction("com.example.laguenak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.laguenak.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.laguenak.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.laguenak.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcast.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.example.laguenak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.laguenak.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.example.laguenak.Audio503347.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.laguenak.Audio503347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.laguenak.Audio503347.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.laguenak.Audio503347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.laguenak.Audio503347.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // The service may not be connected yet, in which case this shows the inactive state until
        // onServiceConnected refreshes again.
        refreshPlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist once from this class
        if (playlistExpandable) {
            // The list is saved on stop unless the manager is already saving or expanding, so this
            // save does not clash with a run still in progress.
            if (! Audio503347_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancel the cache sync
        if (cacheSyncTask != null) {
            // The task is cancelled and cleared because startCacheSync only starts a new one when
            // the field is null, so the next start gets a fresh sync.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Cleanup the service fields, and a bind still waiting for its connection
        if (serviceBound || bindRequested) {
            // Unbinding is also needed when bindRequested is set without a connection yet, so a
            // bind that was still waiting is released as well.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleanup the BroadcastReceivers
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped so the next refresh looks them up again.
        // That also stops progressUpdater, which needs seekBar.
        trackTitleView = null;
        seekBar = null;

        // The spinner is hidden while stopped. onRestart and the manager's broadcasts bring it
        // back when needed.
        hideRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a restart an expandable list is refreshed from the manager's status: EXPANDED
        // starts a new expand, and SAVED reloads the file when it is no more than a day old. Any
        // other status keeps the list already in memory.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio503347_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The position is saved on every pause, so restoreListPosition has a current value even if
        // the process is later killed.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The item whose track info is being fetched
        if (pendingTrackItem != null)
            state.putParcelable("GettingTrackInfo", pendingTrackItem);

        state.putString("LastBad7Html", lastBadHtml);

        // Track info shown
        state.putBoolean("ShowingTrackInfo", trackInfoShowing);


        // Track info dialog's scroll position
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track description info
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Persist the refresh action state
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

    }

    @Override
    public void onDestroy() {

        // In case we are hiding while loading
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;

        // The service is unbound in onStop
        audioService = null;
        // The blink timer is stopped here as well as in stopTitleBlink, because a paused track can
        // leave it running up to destroy.
        if (blinkTimer != null) blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is kept as an always-shown action with the share icon.
        // Otherwise it is removed from the menu.
        if (shareActionEnabled) {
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

        // refreshItem is captured only when the refresh action is wanted, and a spinner requested
        // earlier is started now that the item exists. Otherwise the field is cleared so that
        // showRefreshProgress and hideRefreshProgress do not touch a removed item.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This ends in the base class's variant that takes the inflater and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The submenu checks the entry that matches the saved mode. For shuffle, anything
                // other than SEQUENTIAL checks "on". For repeat, a mode with no case of its own
                // falls back to "off".
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null)
                    checked.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checked = subMenu.findItem(id);
                if (checked != null)
                    checked.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // There is no jump to the current track here; the item only shows the
                // no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expand so that refreshPlaylistView can
                // return to it when the new list arrives.
                saveListPosition();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items need a playlist. Without one they report not handled, and super
                // gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String text = "";

                // The share text uses the service's title unless it is empty or the no_track text,
                // and adds the stream uri for a stream. Without a service track it falls back to
                // the list's current row, and finally to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isStream()) {
                        if (text.length() > 0)
                            text = text + " ";

                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrent());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // These two set the mode but leave handled false, so the item is also passed to
                // super.onOptionsItemSelected.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the selected track position
        int selectedPosition = item.getItemId();

        if (selectedPosition == -1)
            return super.onContextItemSelected(item);

        int menuType = item.getGroupId();
        AudioItem audioItem;

        switch (menuType) {
            // Track info
            case 6:
                if (playlist != null) {
                    // pendingTrackItem is set before showDialog, because onPrepareDialog's fetch
                    // branch reads it to decide what to load.
                    audioItem = playlist.getItem(selectedPosition);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_FETCH);
                    }
                }

                break;

            // Audio as phone ringtone
            case 1:
                if (ringtoneMenuEnabled) {
                    // When system settings can already be written, the flow goes straight to the
                    // storage check. Otherwise the user is sent to the settings screen first, and
                    // onActivityResult resumes the same request.
                    if (canWriteSettings())
                        requestPermissionThenSet(1, selectedPosition);
                    else
                        requestWriteSettingsThen(1, selectedPosition);
                }

                break;

            // Audio as notification sound
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestPermissionThenSet(2, selectedPosition);
                    else
                        requestWriteSettingsThen(2, selectedPosition);
                }

                break;

            // Audio as alarm sound
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestPermissionThenSet(3, selectedPosition);
                    else
                        requestWriteSettingsThen(3, selectedPosition);
                }

                break;

            // Share the track
            case 4:
                if (shareMenuEnabled) {
                    Intent sharePlayerIntent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(selectedPosition);

                        if (audioItem != null) {
                            // A row with no title is shared as its uri. The app-name text covers
                            // the case where the built text is empty.
                            String text = buildNowPlayingText(audioItem);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));

                            sharePlayerIntent = new Intent(Intent.ACTION_SEND);
                            sharePlayerIntent.setType("text/plain");
                            sharePlayerIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sharePlayerIntent != null)
                        startActivity(sharePlayerIntent);
                }

                break;

            // Download the track and play it when done
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedPosition);
                    // Groups 11 to 19 come from AudioListAdapter.addTrackActions. Group 11
                    // downloads a row that is not live, and the cache service fires a prepared
                    // play intent when the download is done.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, and the
                        // play intent carries the playlist id, the manager's action prefix and a
                        // PendingIntent for the manager's load intent.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.example.laguenak.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.example.laguenak.extra.TRACK_INDEX", selectedPosition);
                        playIntent.putExtra("com.example.laguenak.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            playIntent.putExtra("com.example.laguenak.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra("com.example.laguenak.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio503347_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.example.laguenak.extra.TITLE", title);

                        Intent loadIntent = Audio503347_PlaylistManager.createLoadIntent(this,
                                "Audio503347_playlist.json");
                        playIntent.putExtra("com.example.laguenak.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD intent starts the service with the same uri and
                            // play intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.example.laguenak.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.laguenak.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.example.laguenak.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.laguenak.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Download the track
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // This is a plain download without auto-play. It goes through a DOWNLOAD
                        // intent when the service is not bound, or through downloadFile when it
                        // is.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.example.laguenak.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.laguenak.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.example.laguenak.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }

                break;

            // Cancel the download
            case 13:
                // Cancelling needs a bound cache service. Without one the action is dropped
                // silently.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(selectedPosition);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }

                break;

            // Play the track
            case 14:
            case 15:
                // Both play groups take the same path as a row tap.
                playTrackAt(selectedPosition);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            // Pause
            case 16:
                // Pause and stop act only on the row the service is on within a list of the same
                // key, so a long press on another row cannot pause the track that is playing.
                if (audioService != null && playlist != null
                        && playlist.hasSameKey(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.hasSameKey(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            // Reset the playback position
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // On the playing row, the service seeks to 0 and the cached size is zeroed. On
                    // any other row only the cached size is zeroed, which needs the cache service.
                    // The rows are redrawn only when something changed.
                    if (playlist.hasSameKey(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(selectedPosition), 0);

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(selectedPosition), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            // Delete the cached file
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedPosition);
                    if (audioItem != null) {
                        // Without the bound service a DELETE intent carries the uri; with it,
                        // deleteCache is called directly.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.example.laguenak.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.laguenak.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above returns true, even when its checks meant nothing was done.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        Intent intent;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands the service this activity's list and starts that list's current
                    // index, or 0 when there is no list. The service does not need to be playing
                    // this list already.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int index = playlist != null ? playlist.currentIndex() : 0;
                    intent.putExtra("com.example.laguenak.extra.TRACK_INDEX", index);
                    intent.putExtra("com.example.laguenak.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

                break; // END: Play

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break; // END: Pause

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break; // END: Stop

            case R.id.prev:
                // When this list is active, prev goes to the service as its action. Otherwise only
                // the activity's list moves back a row and the rows are redrawn, and nothing
                // plays.
                if (isCurrentPlaylistActive()) {
                    intent = new Intent(audioService.prevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break; // END: Prev

            case R.id.next:
                // Next follows the same split as prev, with a local advance marked as MANUAL when
                // this list is not the active one.
                if (isCurrentPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break; // END: Next

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Shuffle toggles between the two modes and shows a toast naming the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves repeat one step through the cycle: OFF, then ONE_TRACK, then
                // ALL_TRACKS, then back to OFF. For example, two taps from OFF leave ALL_TRACKS
                // with the "repeating all songs" toast.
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
                    default:
                        break;
                }
                
                break;

            default:
                break;
        } // End switch
    }

    private void startTitleBlink() {
        // The blink is started by a paused state in onServiceConnected, by the PLAYLIST_LOADED
        // broadcast and by the Paused broadcast.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTitleBlink() {
        // The time view is made visible after stopping, so a blink stopped halfway through does
        // not leave it hidden. Nothing happens when the view was never looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The timer is created with the activity, and each tick flips the current-time view between
     * visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * These ids pick the dialog in onCreateDialog and onPrepareDialog. Code here removes the fetch
     * dialog after each fetch, so it is created anew for the next one.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_TRACK_INFO_FETCH = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState find their child views through it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);

                // Both OK and cancel clear trackInfoShowing. Otherwise a later save would record
                // the dialog as open and a recreated activity would show it again.
                dialog = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // User dismissed the track info
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            case DIALOG_TRACK_INFO_FETCH:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling a fetch also cancels its loader and removes the dialog. The
                        // next request then creates a new dialog, and onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_FETCH);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The views are filled only while trackInfoShowing is set. Each of the five sections
            // shows its heading, divider and text when its field is non-empty, and hides all three
            // otherwise.
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string rather than a
                    // blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. A scroll applied earlier would be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_FETCH) {
            // The fetch branch runs each time the progress dialog is shown and starts a loader for
            // pendingTrackItem.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // Does this item happen to be a stream?
                if (item.source.isLive()) {
                    // A live stream whose uri is not lastBadHtml is fetched with StreamInfoTask,
                    // and TrackFetchCallback handles the result. A uri equal to lastBadHtml goes
                    // straight to empty info without a network request.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;

                        // Executed after the info is fetched:
                        StreamInfoTask.FetchListener listener = new TrackFetchCallback(this, item);

                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoLoader = task;
                        task.execute(item.uri);
                        return;
                    }

                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                pendingTrackItem = item;

                // Executed after the tags are read:
                MetadataListener listener = new TrackInfoLoadedListener(this, item);

                // A bundled asset is opened as an AssetFileDescriptor, with the playlist folder
                // put in front of the name when there is one.
                if (item.isAsset()) { // Bundled with the app
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoLoader = task;

                    try {
                        String path = item.uri; // Plain asset file name
                        // A list still loading after a rotation gives the default folder.
                        String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;

                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(afd);
                        return;

                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item has its tags read from its uri by MetadataTask.
                MetadataTask task = new MetadataTask(listener);
                trackInfoLoader = task;
                task.execute(item.uri);
                return;
            }

            // With no pending item there is nothing to fetch, and the posted removal closes the
            // spinner.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_FETCH);
                    }
                });
            }
        }
    }

    /**
     * This is created with the activity on the main thread, so runnables posted to it from
     * callbacks run there.
     */
    private final Handler handler = new Handler();

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A -1 position sets the progress to -1 and shows "0:00". The updater reposts
                    // itself every 1000 ms while the service plays, and the chain ends once
                    // playback stops or onStop clears seekBar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void setTrackTitleText(String value) {
        // statusText is updated before the view, so the text is remembered for instance state even
        // while the title view cannot be found.
        statusText = value;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cache the broadcast object
        localBroadcast = LocalBroadcastManager.getInstance(this);

        // Toolbar
        setToolbarTitle(R.string.Audio503347_activity_title);

        // Audio service control buttons
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            // The stub is replaced by the music_controls layout. With NO_ID as the inflated id,
            // the new root keeps its own id, and the stub is hidden if nothing was inflated.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // All six control buttons send their clicks to onClick, which tells them apart by view id.
        // A button missing from the layout is skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is looked up once and reused by both share paths.
        if (appLabelRes == -1)
            appLabelRes = AppInfo.getAppNameId(this);

        boolean wasShowingTrackInfo = false;

        // Restore the saved instance
        if (savedInstanceState != null) {
            // A fetch that was pending counts as an open info dialog here, which keeps the reload
            // below from using the saved playlist.
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = wasShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Title text
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is written back at once, so the control bar shows it before the
            // service connects.
            if (statusText != null)
                setTrackTitleText(statusText);

            // Action bar
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load the playlist
        Intent intent = getIntent();
        if (intent != null) {
            // This extra asks for one row to start playing once both the list and the service are
            // ready.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is not already loading or expanding, an expandable list is loaded from
        // its file, and a fixed list is built here from the four resource arrays and shown at
        // once.
        if (! Audio503347_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio503347_track_types, R.array.Audio503347_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load from a previous save
                boolean okToUseSaved = ! trackInfoShowing && ! wasShowingTrackInfo;
                // 60 * 60 * 24 * 1000 is 86400000 ms, a saved list up to one day old. When the
                // info dialog was showing or being fetched, 0 is passed instead.
                long maxAge = okToUseSaved ? 60 * 60 * 24 * 1000 : 0;
                loadPlaylist(maxAge);
            } else {
                // Build a non-expandable playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio503347/playlist_2";
                builder = builder.fromResources(this, R.array.Audio503347_track_files,
                        R.array.Audio503347_track_titles, R.array.Audio503347_track_descriptions,
                        R.array.Audio503347_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                // Immediately update the list
                refreshPlaylistView();
            }
        } else {
            // Enable the menu
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio503347_track_types,
                        R.array.Audio503347_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio503347_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // The hardware volume controls correspond to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        // This first call uses the theme colours. onToolbarSwatchReady later calls it again with
        // the swatch colour.
        applyColorTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Syncs the rows with the cache once the list and both services are there, once per start. */
    private void startCacheSync() {
        // The task runs once per start. onStop clears cacheSyncTask, which lets the next start run
        // a new sync.
        if (playlist != null && audioService != null && cacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * This compares each row's cache entry with the files on disk and with what the service is
     * playing, off the main thread. activity must be set before execute, and the Boolean result
     * tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio503347 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist p = activity.playlist;
            boolean changed = false;

            if (p != null && activity.cacheService != null) {
                // online takes NetworkState.isWifi and downloadAllowed takes
                // NetworkState.isMobile. These two flags decide the checks below.
                boolean online = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isMobile();

                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.hasSameKey(activity.audioService.getPlaylist());
                    // When another list is active, the empty item is used as the current one, so
                    // no row of this list counts as playing.
                    AudioItem current = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(current);

                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A pinned entry stays complete only when online is set and its
                                // file exists. An unpinned DOWNLOADED entry is marked complete
                                // when both hold, and is reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(online && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemComplete(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                // This reads the state from the cache item fetched above. Changes
                                // made a few lines earlier through the service are not reflected
                                // in that object.
                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED row is downloaded when downloadAllowed is set and it is
                                // downloadable and not live. A row marked PLAYING or STREAMING
                                // that the service is not on is set back to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && ! track.source.isLive())
                                        activity.cacheService.downloadFile(track.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (! isActive || ! isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's row is marked STREAMING, PLAYING or PAUSED to match
                            // the service. A service that is neither playing nor paused leaves the
                            // row as it is.
                            if (isActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, because no row can be playing.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;

                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    if (online && activity.cachedFileExists(cacheItem.fileName))
                                        continue;

                                    activity.cacheService.setItemComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (online && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemComplete(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // The rows are redrawn only for a task that was not cancelled and that changed
            // something.
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    } // End CacheSyncTask

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.example.laguenak.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.laguenak.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =  intent.getAction();
            boolean processAfter = true;

            if ("com.example.laguenak.Audio503347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // processAfter is false when there is no service, or when the service holds a
                // non-null list with another key. So when it is true, audioService is not null,
                // and the hand-over below does not take over another screen's playback.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && ! audioService.getPlaylist().hasSameKey(playlist))) {
                    processAfter = false;
                }

                // The modes are read before the new list is adopted, because getShuffleMode and
                // getRepeatMode fall back to the current list's fields.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Now reload the playlist using the status
                Playlist pl = Audio503347_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    // Our repeat and shuffle mode selections override what was saved with the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's position is carried into the new list before the view and the
                    // save use it.
                    syncServicePlaylist(playlist);

                    // Now refresh the visible playlist
                    refreshPlaylistView();

                    updateModeIndicators();

                    // Save back with the updated repeat and shuffle modes
                    savePlaylist();

                    if (processAfter) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh the play pause buttons
                    refreshPlayerControls();

                    // Keep the blink timer active if paused
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }

            if ("com.example.laguenak.Audio503347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Force generation
                startPlaylistExpand();
                return;
            }

            if ("com.example.laguenak.Audio503347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This follows the LOADED path but skips the save, because startPlaylistExpand
                // asked the manager to save after expanding. It ends by hiding the spinner.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && ! audioService.getPlaylist().hasSameKey(playlist))) {
                    processAfter = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Now reload the playlist using the status
                Playlist pl = Audio503347_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    // Our repeat and shuffle mode selections override what was saved with the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Now refresh the visible playlist
                    refreshPlaylistView();

                    updateModeIndicators();

                    if (processAfter) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
                return;
            }

            if (! "com.example.laguenak.Audio503347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.laguenak.Audio503347.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status does anything here, which is to hide the spinner.
                // Other statuses are ignored.
                String statusString = intent.getStringExtra("com.example.laguenak.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to our own playlist
            if (! isCurrentPlaylistActive())
                return;

            if ("com.example.laguenak.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra holds a PlaybackState name, and valueOf turns it back into the
                // enum for the switch.
                String state = intent.getStringExtra("com.example.laguenak.extra.STATE");
                intent.getIntExtra("com.example.laguenak.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's title and the pause button and resets the
                    // time. Playing does a full refresh, which also starts the progress updates.
                    // Paused shows play and starts the blink.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A stopped service blanks the title only while a real title is showing,
                        // so the no_track text stays as it is.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so that the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            if ("com.example.laguenak.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when it is missing, which puts the bar
                    // back at the start.
                    int position = intent.getIntExtra("com.example.laguenak.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.example.laguenak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.laguenak.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track. A non-empty text is blanked while the
                // service is stopped and a real title is showing, so a late broadcast does not
                // bring back a stopped track's title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitleText(text);
                return;
            }

            if (! "com.example.laguenak.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.laguenak.broadcast.ERROR".equals(action)) {
                // An error broadcast with a message shows that message in the title line.
                String message = intent.getStringExtra("com.example.laguenak.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitleText(message);
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter, and later calls only hand it the new list, so row
        // views and listeners are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio503347));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The saved scroll position is restored and the cache sync is started once the list
        // exists.
        restoreListPosition();
        startCacheSync();

        boolean doProceed = false;
        boolean isPlaying = false;

        // Auto-play here mirrors onServiceConnected. With autoPlayIndex 3 and a stopped service,
        // row 3 plays. With the service paused on this same list, nothing plays. Both requests are
        // cleared after the check, whether or not anything was played.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                doProceed = true;
                isPlaying = playlist.hasSameKey(audioService.getPlaylist());
            } else if (pendingAutoPlay) {
                doProceed = true;
                isPlaying = playlist.hasSameKey(audioService.getPlaylist());
            }

            if (doProceed) {
                // Do we really need to play the current selection?
                doProceed = audioService.isStopped() || (audioService.isPaused() && ! isPlaying);

                if (doProceed) {
                    if (autoPlayIndex >= 0) {
                        playTrackAt(autoPlayIndex);
                    } else {
                        playTrackAt(0);
                    }
                }

                autoPlayIndex = -1;
                pendingAutoPlay = false;
            }
        }
    }
}
