/*
 * Runs a screen that lists audio tracks and controls playback through two bound services, a player
 * and a download cache, while reflecting their state from local broadcasts. The track list is
 * either built directly from resource arrays or loaded, expanded and saved by a separate playlist
 * manager service, which reports back through broadcasts handled by PlaylistManagerReceiver. The
 * fields playlist, audioService and audioCacheService are shared by every path: whichever of them
 * arrives last starts a background task that brings each row's cache state into line with the
 * files and the player. onStart binds both services and registers the receivers, and onStop saves
 * the list, cancels the sync, unbinds and unregisters, so every start repeats that setup. Context
 * menus on rows carry the row position as the item id and dispatch by group to ringtone setting
 * (behind a write-settings then storage permission chain), sharing, track info dialogs, downloads
 * and playback commands.
 */
package com.dordevia.laguenak;

import android.Manifest;
import android.app.Activity;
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
 * AudioActivity class
 */

public class Audio503485 extends AndromoActivity 
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
   * about the "material" parent.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean debugEnabled = true;

  /**
   * Background color from the toolbar swatch, applied to the music controls bar in
   * onToolbarSwatchReady.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
   * the instance state, and several handlers compare it with the no_track string to decide whether
   * to overwrite the title.
   */
  private String statusText;
  /**
   * Set in playerConnection.onServiceConnected and cleared only in onDestroy; a disconnect leaves
   * it set, so null here means the service has not yet connected.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between the cache connection arriving and its disconnect or onStop; onStop unbinds the
   * cache only when this is set.
   */
  private boolean cacheServiceBound;
  /**
   * Set when the cache service connects; menu actions fall back to start intents for
   * AudioCacheService when it is still null.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Non-null while a sync runs or after it ran in this start. startCacheSync refuses a second task
   * while it is set, and onStop cancels and clears it so the next start can sync again.
   */
  private CacheSyncTask cacheTask;
  private AudioCacheServiceReceiver cacheReceiver;

  /** Syncs the rows with the cache once the list and both services are there, once per start. */
  private void startCacheSync() {
    // Called from refreshAdapter, from the player connection and from the cache connection, so
    // whichever of the three values arrives last is the one that starts the task.
    if (playlist != null && audioService != null && audioCacheService != null && cacheTask == null) {
      cacheTask = new CacheSyncTask();
      // doInBackground and onPostExecute read every field through this reference, so it must be
      // set before execute.
      cacheTask.activity = this;
      cacheTask.execute();
    }
  }

  // Brings the cache state of every playlist item in line with the files and the player.
  final class CacheSyncTask extends AsyncTask {
    Audio503485 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
      // The result tells onPostExecute whether any row's cache state changed and the list needs
      // redrawing.
      boolean needSave = false;
      // Returns false when the list is gone or the cache service has not connected; nothing is
      // checked in that case.
      if (activity.playlist == null || activity.audioCacheService == null) {
        return needSave;
      }
      // When hasWifi is false, every present check below is false without touching the file
      // system, so pinned items are marked incomplete and unpinned DOWNLOADED items are reset to
      // NONE.
      boolean hasWifi = NetworkState.isWifi();
      // Queued items start downloading below only while canDownload holds; otherwise they stay
      // QUEUED.
      boolean canDownload = NetworkState.isMobile();
      // With a player connected, both the file state and the play state of each row are
      // reconciled; without one, only the file state is.
      if (activity.audioService != null) {
        // isCurrent holds only when this screen's list has the same tracks as the service's list.
        // Otherwise currentItem is the empty item, so no row counts as the current track and every
        // PLAYING or STREAMING row below is reset.
        boolean isCurrent = activity.playlist.hasSameKey(activity.audioService.getPlaylist());
        AudioItem currentItem = (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
        int count = activity.playlist.size();
        // The loop stops at the next item once the task is cancelled; rows already changed keep
        // their new state.
        for (int i = 0; i < count && !isCancelled(); ++i) {
          AudioItem item = activity.playlist.getItem(i);
          // Null entries are skipped, so a partly filled list does not stop the sync.
          if (item == null) {
            continue;
          }
          String uri = item.uri;
          boolean isCurrentTrack = item.isSameTrack(currentItem);
          // Only items the cache service knows are checked against files; the current-track block
          // further down runs for every item.
          if (activity.audioCacheService.isAvailable(uri)) {
            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
            // A pinned item is only ever marked incomplete here; a pinned file that is present is
            // left as it is.
            if (cacheItem.pinned) {
              boolean present = hasWifi && activity.isCachedFilePresent(cacheItem.fileName);
              if (!present) {
                activity.audioCacheService.setItemComplete(uri, false);
                needSave = true;
              }
            }
            else {
              // An unpinned DOWNLOADED item becomes complete when its file exists and falls back
              // to NONE when not; either way the row needs redrawing.
              if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean present = hasWifi && activity.isCachedFilePresent(cacheItem.fileName);
                if (present) {
                  activity.audioCacheService.setItemComplete(uri, true);
                }
                else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                needSave = true;
              }
            }
            // The state is read from the cacheItem fetched above, after the file checks for this
            // item.
            CacheItem.CacheState cacheState = cacheItem.state;
            if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
              // Non-downloadable items and live sources are never queued for download from here.
              if (item.isDownloadable() && !item.source.isLive()) {
                activity.audioCacheService.downloadFile(item.uri);
              }
            }
            else {
              // A row left marked PLAYING or STREAMING that is not the service's current track on
              // this same list is reset to STOPPED.
              if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                if (!isCurrent || !isCurrentTrack) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  needSave = true;
                }
              }
            }
          }
          // The service's current track takes its status from the player: STREAMING wins over
          // PLAYING while playing, PAUSED when paused.
          if (isCurrent && isCurrentTrack) {
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
              }
              else {
                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
              }
            }
            else if (activity.audioService.isPaused()) {
              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
            }
            else {
              // When the player is neither playing nor paused, for example stopped, the row is
              // left as is and no redraw is counted.
              continue;
            }
            needSave = true;
          }
        }
      }
      else {
        // Without a player only the file checks run; PLAYING, STREAMING and PAUSED states are not
        // touched.
        int count = activity.playlist.size();
        for (int i = 0; i < count && !isCancelled(); ++i) {
          AudioItem item = activity.playlist.getItem(i);
          if (item == null) {
            continue;
          }
          String uri = item.uri;
          if (activity.audioCacheService.isAvailable(uri)) {
            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
            if (cacheItem.pinned) {
              boolean present = hasWifi && activity.isCachedFilePresent(cacheItem.fileName);
              // A pinned item whose file is present needs no change and no redraw.
              if (present) {
                continue;
              }
              activity.audioCacheService.setItemComplete(uri, false);
            }
            else {
              if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean present = hasWifi && activity.isCachedFilePresent(cacheItem.fileName);
                if (present) {
                  activity.audioCacheService.setItemComplete(uri, true);
                }
                else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              else {
                // Unpinned items in any state other than DOWNLOADED are skipped without a redraw.
                continue;
              }
            }
            needSave = true;
          }
        }
      }
      return needSave;
    }

    @Override
    protected void onPostExecute(Object result) {
      // doInBackground always returns a boolean, so the cast holds.
      Boolean needRefresh = (Boolean)result;
      // A cancelled task never redraws; otherwise the adapter rereads every row's cache state.
      if (!isCancelled() && needRefresh) {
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
   * Lower-cases the type word and appends the suffix, giving "audio_event".
   */
  private static String getEventName() {
    return ( "Audio" ).toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
   * notification or alarm throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int nameId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: nameId = R.string.ringtone; break;
      case RingtoneManager.TYPE_NOTIFICATION: nameId = R.string.notification_sound; break;
      case RingtoneManager.TYPE_ALARM: nameId = R.string.alarm_sound; break;
      default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return getString(nameId);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.example.laguenak.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.example.laguenak.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives the player's local broadcasts; every action is ignored unless this screen's list has
   * the same key as the service's list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.example.laguenak.broadcast.STATE_CHANGED".equals(action)) {
        // valueOf throws when the extra is missing or names no PlaybackState, so the service must
        // send a valid name.
        String stateName = intent.getStringExtra("com.example.laguenak.extra.STATE");
        intent.getIntExtra("com.example.laguenak.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing: the title comes from the service, the pause button shows (only if this list
          // is current), blinking stops and the position resets to zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            // seekBar is nulled in onStop, so it is looked up again before resetting it.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // The title is cleared only when it is not already the no_track placeholder, so the
            // placeholder stays visible.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // updatePlaybackUi rereads duration and position and, while playing, schedules
            // progressUpdater.
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Paused starts the blink timer, which toggles the current time text until
            // stopBlinking.
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }
        // After any state change all rows are redrawn so each row's play status follows;
        // recyclerView is set in onCreate.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.example.laguenak.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position is in the same units as the seek bar maximum, which updatePlaybackUi
          // takes from getDuration.
          int position = intent.getIntExtra("com.example.laguenak.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.example.laguenak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackTitle = intent.getStringExtra("com.example.laguenak.extra.NOW_PLAYING_TEXT");
        // A non-empty title becomes empty when the service is stopped and the placeholder is not
        // shown; a null or empty title becomes the no_track placeholder.
        if (trackTitle != null && trackTitle.length() != 0) {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            trackTitle = "";
          }
        }
        else {
          trackTitle = getString(R.string.no_track);
        }
        setTrackTitle(trackTitle);
      }
      else if ("com.example.laguenak.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.example.laguenak.broadcast.ERROR".equals(action)) {
        // An error message replaces the track title; a missing message leaves the title unchanged.
        String messageText = intent.getStringExtra("com.example.laguenak.extra.ERROR_MESSAGE");
        if (messageText != null) {
          setTrackTitle(messageText);
        }
      }
    }
  }

  /**
   * Receives the playlist manager's results and swaps the loaded or expanded list into this screen
   * and, when it was playing this list, into the player.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.laguenak.Audio503485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, because afterwards the key comparison would use
        // the new list. It is true when the service has no list or one with the old list's key.
        boolean wasCurrent = 
          (audioService != null 
            && (audioService.getPlaylist() == null 
            || audioService.getPlaylist().hasSameKey(playlist)));
        // Modes are read before the swap so the fallback in getRepeatMode and getShuffleMode still
        // sees the old list, then copied onto the new one.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedList = Audio503485_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // setPlaylistFromSaved hands the list to the player and keeps its current track
          // selected, before the adapter is rebuilt from the same list.
          setPlaylistFromSaved(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded list is written back through the manager at once, with its modes and
          // selection.
          savePlaylist();
          // When the service was on the old list or had none, it is pointed at the new list even
          // where setPlaylistFromSaved returned early.
          if (wasCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlaybackUi();
          // A paused service restarts the blink timer, since updatePlaybackUi does not start it.
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      }
      else if ("com.example.laguenak.Audio503485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list was loaded, so the list is built again from the resource arrays.
        expandPlaylist();
      }
      else if ("com.example.laguenak.Audio503485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same swap as PLAYLIST_LOADED, without an immediate save (the expand request already asks
        // the manager to save) and without updatePlaybackUi.
        boolean wasCurrent = 
          (audioService != null 
            && (audioService.getPlaylist() == null 
            || audioService.getPlaylist().hasSameKey(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedList = Audio503485_PlaylistManager.getCurrentPlaylist();
        if (expandedList != null) {
          playlist = expandedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistFromSaved(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (wasCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The refresh spinner stops whether or not an expanded list came back.
        collapseRefreshAction();
      }
      else if ("com.example.laguenak.Audio503485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.example.laguenak.Audio503485.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.example.laguenak.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // An unknown status name makes valueOf throw; only ERROR_EXPANDING changes anything, by
          // stopping the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              collapseRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Inflated in onCreateDialog, filled in onPrepareDialog and read for its scroll offset in
   * onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog, restored with a posted scrollTo so it applies after layout.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo fields hold the text of each dialog section; showTrackInfo sets artist, album
   * and year to empty, so those sections are hidden.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The row whose info is being fetched; non-null means the progress dialog is active. Saved as a
   * parcelable so a rotation restarts the fetch.
   */
  AudioItem pendingTrackItem;
  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate; both sides must use the
   * same names.
   */
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATE_STATUS_TEXT = "StatusText";

  /**
   * Compared by isNewHtml and carried across recreation through the instance state.
   */
  volatile String lastBadHtml;
  /**
   * The running info fetch; cancelled when its progress dialog is cancelled and in onDestroy.
   */
  private TrackInfoTask infoTask;
  /**
   * True when the resource arrays describe a list the manager must expand; it chooses the load,
   * save and expand paths in onCreate, onStop and onRestart.
   */
  private boolean playlistExpandable;
  private boolean pendingAutoPlay;
  private boolean configChanging;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu finds the refresh item; while it is null a spinner request is
   * remembered in startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu expands it
   * then.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it otherwise.
   */
  private boolean refreshActionNeeded;
  /**
   * True while the track info dialog is meant to be visible; saved so a recreated screen shows it
   * again.
   */
  boolean showingTrackInfo;

  /**
   * Ids for the managed dialogs passed to showDialog, removeDialog, onCreateDialog and
   * onPrepareDialog.
   */
  static final int DIALOG_TRACK_INFO_ID = 2;
  static final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;
  /**
   * Shared preferences file holding the shuffle and repeat modes; list position lives in the
   * screen's own getPreferences file instead.
   */
  private static final String PREFS_NAME = "com.example.laguenak.AudioActivity";
  private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
  /**
   * Keys in the screen's own preferences, written by saveListPosition; only the list index is read
   * back here.
   */
  private static final String KEY_CURRENT_INDEX = "listIndex";
  private static final String KEY_PLAYER_STATE = "playerState";
  private static final String KEY_CURRENT_TRACK = "currentTrack";
  /**
   * One file name is used for load, save and expand requests and for the pending load intent sent
   * with streamed tracks.
   */
  private static final String PLAYLIST_FILE_NAME = "Audio503485_playlist.json";

  private Playlist playlist;
  private ActiveRequest pendingCacheTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Resolved once in onCreate; used for the share text when no track text can be built.
   */
  int defaultAppNameId = -1;
  /**
   * Type and row of a context-menu sound request waiting on a permission; -1 in both means none is
   * pending.
   */
  private int permissionRequestCode = -1;
  private int permissionItemIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast is kept and reused: its text is replaced and it is shown again.
   */
  private Toast toast = null;
  /**
   * Both colors start as the same value and are replaced from the toolbar theme in
   * applyToolbarColors.
   */
  private int highlightColor = 0xDFFFFFFF;
  private int dimColor = 0xDFFFFFFF;

  /**
   * Set by the player connection; serviceBindRequested is set at bind time so onStart and
   * playTrackAt do not bind twice, and onStop unbinds even before the connection arrives.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;

  private boolean showShareAction = true;

  // whether the blinking time text is shown on the next tick
  private boolean blinkOn = false;
  /**
   * Created on the thread that builds the screen, the main thread; used to post dialog changes
   * from fetch callbacks.
   */
  private final Handler handler = new Handler();

  //---------------------------------------------------------------------------------------------
  //                                 AndromoActivity Class Implementation
  //---------------------------------------------------------------------------------------------

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio503485_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }


  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Written only when a fetch is pending, so getParcelable in onCreate returns null otherwise
    // and waitingForTrackInfo stays false.
    if (pendingTrackItem != null) {
      outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
    }
    outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live view, since it is only recorded here; when the
    // dialog is closed onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshActionNeeded);
    outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    // Restores the title text, so the bar does not flash the placeholder after rotation.
    outState.putString(STATE_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private void showToast(String message) {
    // Null or empty messages show nothing.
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


  //---------------------------------------------------------------------------------------------
  //                               View.OnClickListener implementation
  //---------------------------------------------------------------------------------------------

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      // Hands this screen's list to the player and plays from the list's current index, or 0
      // without a list.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int index = (playlist != null ? playlist.currentIndex() : 0);
        intent.putExtra("com.example.laguenak.extra.TRACK_INDEX", index);
        intent.putExtra("com.example.laguenak.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      // When the player is on this list the service steps back; otherwise only the local selection
      // moves and rows redraw, with no playback started.
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.prevAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and turns
      // shuffle off.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
        case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
        case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
        default: break;
      }
    }
  }

  //---------------------------------------------------------------------------------------------
  //                          AudioListAdapter.ItemClickListener implementation
  //---------------------------------------------------------------------------------------------

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  //---------------------------------------------------------------------------------------------
  //                       AudioListAdapter.ContextMenuListener implementation
  //---------------------------------------------------------------------------------------------

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Every item added here uses the row position as its item id and the action as its group,
    // which onContextItemSelected decodes. An invalid position adds nothing.
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      // Track info is offered only for an existing item; a null item still gets a generic title
      // and the sound and share items.
      menu.setHeaderTitle(item.title);
      menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone item is offered only when hasPhoneService holds, which includes a missing
    // TelephonyManager.
    if (ringtoneMenuEnabled && hasPhoneService()) {
      menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled) {
      menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }
    // The adapter gets whether the cache service is bound and whether this row is the player's
    // current track on the same list.
    AudioListAdapter.addTrackActions(menu, position, item, audioCacheService != null, audioService != null
      && playlist.hasSameKey(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row position set in onCreateItemContextMenu; -1 means the item did not
    // come from a row.
    int menuId = item.getItemId();
    if (menuId != -1) {
      switch (item.getGroupId()) {
        case MENU_GROUP_RINGTONE:
          if (ringtoneMenuEnabled) {
            // Sound items first need write-settings access, then storage permission inside
            // setSoundWithPermission; without write access the system settings screen is opened
            // and the request resumes in onActivityResult.
            if (canWriteSettings()) {
              setSoundWithPermission(EXTERNAL_STORAGE_RESULT_RINGTONE, menuId);
            }
            else {
              requestWriteSettingsPermission(EXTERNAL_STORAGE_RESULT_RINGTONE, menuId);
            }
          }
          break;
        case MENU_GROUP_NOTIFICATION_SOUND:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(EXTERNAL_STORAGE_RESULT_NOTIFICATION_SOUND, menuId);
            }
            else {
              requestWriteSettingsPermission(EXTERNAL_STORAGE_RESULT_NOTIFICATION_SOUND, menuId);
            }
          }
          break;
        case MENU_GROUP_ALARM_SOUND:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(EXTERNAL_STORAGE_RESULT_ALARM_SOUND, menuId);
            }
            else {
              requestWriteSettingsPermission(EXTERNAL_STORAGE_RESULT_ALARM_SOUND, menuId);
            }
          }
          break;
        case MENU_GROUP_SHARE:
          if (shareMenuEnabled) {
            Intent shareIntent = null;
            // The share text comes from the row's own fields; an empty result falls back to the
            // app name.
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(menuId);
              if (audioItem != null) {
                String sharedText = buildNowPlayingText(audioItem);
                if (sharedText.length() == 0) {
                  String appName = AppInfo.getAppName(this, defaultAppNameId);
                  sharedText = getString(R.string.listening_to, appName);
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        case MENU_GROUP_TRACK_INFO:
          if (playlist != null) {
            // Only the item is stored here; the fetch itself starts in onPrepareDialog when the
            // progress dialog is shown.
            AudioItem saved = playlist.getItem(menuId);
            if (saved != null) {
              pendingTrackItem = saved;
              showDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
            }
          }
          break;
        case MENU_GROUP_STREAM:
          // Live and non-downloadable items get no action; others are downloaded with a
          // PendingIntent that plays this index once the cache service fires it.
          if (playlist != null) {
            AudioItem saved = playlist.getItem(menuId);
            if (saved != null && saved.isDownloadable() && !saved.source.isLive()) {
              // Each PendingIntent gets its own request code from RequestCodes.next().
              int requestCode = RequestCodes.next();
              Playlist currentList = playlist;
              String selectedTitle = saved.title;
              Intent playIntent = new Intent("com.example.laguenak.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.example.laguenak.extra.TRACK_INDEX", menuId);
              playIntent.putExtra("com.example.laguenak.extra.PLAYER_TYPE", 0);
              if (currentList != null) {
                playIntent.putExtra("com.example.laguenak.extra.PLAYLIST_ID", currentList.id);
              }
              playIntent.putExtra("com.example.laguenak.extra.PLAYLIST_MANAGER_PREFIX",
                Audio503485_PlaylistManager.getActionPrefix());
              if (selectedTitle != null && !selectedTitle.isEmpty()) {
                playIntent.putExtra("com.example.laguenak.extra.TITLE", selectedTitle);
              }
              // The play intent also carries a pending manager load of PLAYLIST_FILE_NAME, passed
              // along as an extra.
              Intent loadFilePlaylistIntent = 
                Audio503485_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
              PendingIntent onPlaylistLoadedIntent =
                PendingIntent.getService(this, RequestCodes.next(), 
                  loadFilePlaylistIntent, 0);
              playIntent.putExtra("com.example.laguenak.extra.PLAYLIST_LOAD_INTENT", onPlaylistLoadedIntent);
              int flags = 0;
              PendingIntent intent = 
                PendingIntent.getService(this, requestCode, playIntent, flags);
              if (intent != null) {
                // The bound cache service is called directly; otherwise the same request goes to
                // AudioCacheService as a DOWNLOAD start intent with autoplay on.
                if (audioCacheService != null) {
                  audioCacheService.download(saved.uri, false, true, intent);
                }
                else {
                  Intent downloadIntent =
                    new Intent("com.example.laguenak.AudioCache.action.DOWNLOAD", null, 
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.example.laguenak.extra.FROM_URI", saved.uri);
                  downloadIntent.putExtra("com.example.laguenak.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.example.laguenak.extra.AUTOPLAY_INTENT", intent);
                  startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case MENU_GROUP_DOWNLOAD:
          if (playlist != null) {
            AudioItem saved = playlist.getItem(menuId);
            if (saved != null && saved.isDownloadable() && !saved.source.isLive()) {
              // A plain download without autoplay, by call when bound and by start intent
              // otherwise.
              if (audioCacheService != null) {
                audioCacheService.downloadFile(saved.uri);
              }
              else {
                Intent intent = 
                  new Intent("com.example.laguenak.AudioCache.action.DOWNLOAD", null, 
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.example.laguenak.extra.FROM_URI", saved.uri);
                intent.putExtra("com.example.laguenak.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case MENU_GROUP_CANCEL_DOWNLOAD:
          // Cancelling needs the bound cache service; without it nothing happens.
          if (playlist != null && audioCacheService != null) {
            AudioItem saved = playlist.getItem(menuId);
            if (saved != null) {
              audioCacheService.cancelDownload(saved.uri);
            }
          }
          break;
        case MENU_GROUP_PLAY_NOW:
        case MENU_GROUP_PLAY:
          playTrackAt(menuId);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case MENU_GROUP_PAUSE:
          // Pause and stop act only when this row is the player's current track on the same list;
          // other rows get no action.
          if (audioService != null && playlist != null && playlist.hasSameKey(audioService.getPlaylist())
            && playlist.isCurrentIndex(menuId)) {
            audioService.startIndex = 0;
            audioService.setStartPending(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case MENU_GROUP_STOP:
          if (audioService != null && playlist != null && playlist.hasSameKey(audioService.getPlaylist())
            && playlist.isCurrentIndex(menuId)) {
            audioService.startIndex = 0;
            audioService.setStartPending(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case MENU_GROUP_RELOAD:
          // The current track seeks to zero and, like any other row when the cache is bound, has
          // its cached size reset to 0; rows redraw only when something changed.
          if (audioService != null && playlist != null) {
            boolean needUpdate = false;
            if (playlist.hasSameKey(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
              audioService.startIndex = 0;
              audioService.setStartPending(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                String uri = playlist.getUri(menuId);
                audioCacheService.setItemSize(uri, 0);
              }
              needUpdate = true;
            }
            else if (audioCacheService != null) {
              String uri = playlist.getUri(menuId);
              audioCacheService.setItemSize(uri, 0);
              needUpdate = true;
            }
            if (needUpdate) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case MENU_GROUP_REMOVE_DOWNLOAD:
          if (playlist != null) {
            AudioItem saved = playlist.getItem(menuId);
            if (saved != null) {
              // Deletion goes through the bound service, or a DELETE start intent when it is not
              // bound.
              if (audioCacheService != null) {
                audioCacheService.deleteCache(saved.uri);
              }
              else {
                Intent intent = 
                  new Intent("com.example.laguenak.AudioCache.action.DELETE", null, 
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.example.laguenak.extra.FROM_URI", saved.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
    }
    else {
      return super.onContextItemSelected(item);
    }
    // Every handled group returns true, including those whose conditions left nothing to do.
    return true;
  }

  private boolean hasPhoneService() {
    // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  //---------------------------------------------------------------------------------------------
  //                                   MODULE SPECIFIC CODE
  //---------------------------------------------------------------------------------------------

  private boolean isNewHtml(String html) {
    // True for any non-null value other than lastBadHtml; when lastBadHtml is null every non-null
    // value is new.
    return html != null && !html.equals(lastBadHtml);
  }

  private boolean isCachedFilePresent(String fileName) {
    // A null or empty name, or no cache service, counts as absent; otherwise the file is looked up
    // at the path the cache service gives.
    return audioCacheService != null && fileName != null && fileName.length() > 0
      && new File(audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * Builds the title with album, artist and year in brackets, then wraps it in the listening_to
   * string. Example: title "Song", album "A", year "1999" gives "Song (A, 1999)"; a stream also
   * gets " " plus its URI.
   */
  private String buildNowPlayingText(AudioItem item) {
    String message = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (!hasAlbum && !hasArtist && !hasYear) {
          message = title;
        }
        else {
          message = title + " (";
          if (hasAlbum) {
            message += album;
            if (hasArtist) {
              message += ", " + artist;
            }
            if (hasYear) {
              message += ", " + year;
            }
          }
          else if (hasArtist) {
            message += artist;
            if (hasYear) {
              message += ", " + year;
            }
          }
          else if (hasYear) {
            message += year;
          }
          message += ")";
        }
        if (item.isStream()) {
          if (message.length() > 0) {
            message += " ";
          }
          message += item.uri;
        }
      }
      else {
        // With no title the URI alone is used; a null item or empty URI leaves the message empty.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          message = item.uri;
        }
      }
    }
    String text = getString(R.string.listening_to, message);
    return text;
  }

  /** Clears the pending fetch, as showTrackInfo does first. */
  void clearTrackInfoRequest() {
    infoTask = null;
    pendingTrackItem = null;
  }

  /** New info opens scrolled to the top. */
  void resetTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  /** An info dialog already open takes the new fields now; a closed one takes them when shown. */
  void updateTrackInfo() {
    if (showingTrackInfo && trackInfoView != null) {
      showDialog(DIALOG_TRACK_INFO_ID);
    }
  }

  /**
   * Clears the pending fetch at once and posts the dialog work to the handler, so that work runs
   * on the handler's thread whatever thread calls this.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
    infoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
          String shoutcast = "";
          // TrackInfo.empty() is compared by reference; that value, like null, shows only the item
          // title.
          if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (trackInfo.getStreamTitle().length() > 0) {
              // The stream title follows a blank line. Example: title "Radio" and stream title
              // "Song" give "Radio", an empty line, then "Song", using the platform separator.
              trackInfoTitle = item.title + separator + separator + trackInfo.getStreamTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            // A non-zero status reads online; the listener counts and bitrate follow on separate
            // lines.
            shoutcast = getString(trackInfo.status != 0 
              ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
              + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, 
                trackInfo.uniqueListeners) + separator
              + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator
              + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator
              + getString(R.string.metadata_bitrate, trackInfo.bitrate);
          }
          else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          // showingTrackInfo is set before showDialog so onPrepareDialog fills the sections
          // instead of skipping them.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO_ID);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Sets the mode on this screen's list, reshuffling it whenever SHUFFLE is chosen, then on the
   * player's list, then updates the indicator, the preference and the toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;
      // The service's list is reshuffled only when its order differs from this screen's list,
      // or when this screen has no list. Its mode flag is updated in every case.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
        serviceList.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        // Stored so getShuffleMode returns this mode afterwards; commit writes synchronously.
        editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }
    if (messageText != null && messageText.length() > 0) {
      showToast(messageText);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      // SHUFFLE keeps the current drawable and only switches to the highlight color; other modes
      // reset to the shuffle icon, dimmed.
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The player takes the mode through its setter, this screen's list through its field; both are
   * updated so either list sees the same repeat mode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
    if (audioService != null) { 
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(KEY_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (messageText != null && messageText.length() > 0) {
      showToast(messageText);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      // ONE_TRACK uses the repeat-one icon; OFF and unknown modes show the plain repeat icon
      // dimmed.
      switch (repeatMode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
    DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by the which value.
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener);
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  private void requestWriteSettingsPermission(final int type, final int itemIndex) {
    // Type and row are stored so onActivityResult can resume the request after the settings
    // screen.
    permissionRequestCode = type;
    permissionItemIndex = itemIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        permissionItemIndex = -1;
      }
    };
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: 
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the write-settings page for this app; result code 50 is
            // matched in onActivityResult.
            intent.setData(Uri.parse("package:com.example.laguenak"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE: default:
          permissionRequestCode = -1;
          permissionItemIndex = -1;
          break;
        }
      }
    };
    showConfirmDialog(message, clickListener, cancelListener);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // For request 50, granted access resumes the stored sound request and denial clears it; with
    // no break, the request also reaches the superclass handler.
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && permissionItemIndex != -1) {
            setSoundWithPermission(permissionRequestCode, permissionItemIndex);
          }
        }
        else {
          permissionRequestCode = -1;
          permissionItemIndex = -1;
        }
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
    // The request code is the sound type passed to requestPermissions, for example
    // EXTERNAL_STORAGE_RESULT_RINGTONE (1) gives TYPE_RINGTONE; the row comes from
    // permissionItemIndex.
    switch (requestCode) {
      case EXTERNAL_STORAGE_RESULT_RINGTONE:
        if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case EXTERNAL_STORAGE_RESULT_NOTIFICATION_SOUND:
        if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case EXTERNAL_STORAGE_RESULT_ALARM_SOUND:
        if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
        break;
    }
    // The stored request is cleared after every result, granted or not.
    permissionRequestCode = -1;
    permissionItemIndex = -1;
  }

  private void setTotalTimeText(String text) {
    // Looked up lazily, so the view can be found again after references are dropped.
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void playTrackAt(int position) {
    if (playlist != null) {
      // The local selection moves even without a player.
      playlist.setCurrentIndex(position);
    }
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    // The item comes from the adapter at the same position; without it or without a player nothing
    // is started.
    AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setStartPending(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.example.laguenak.extra.TRACK_INDEX", position);
      startService(intent);
      // Dropping the title view reference makes the next setTrackTitle look it up again.
      trackTitleView = null;
      // The play intent is reused to bind when not yet bound; the connection callback then
      // refreshes the controls. When bound, the controls refresh now.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackUi();
      }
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

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    // Shuffle items leave handled false, so they also reach the superclass handler after being
    // applied.
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before expanding, so restoreListPosition returns to it
        // after the new list arrives.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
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
      case R.id.share:
        String sharedText = "";
        // The player's title is preferred, with a stream URI appended; without a player track the
        // list's current item is used, and an empty result falls back to the app name.
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getTrackTitle();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            sharedText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isStream()) {
            if (sharedText.length() > 0) {
              sharedText += " ";
            }
            sharedText += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.currentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrent();
          sharedText = buildNowPlayingText(currentItem);
        }
        if (sharedText.length() == 0) {
          String appName = AppInfo.getAppName(this, defaultAppNameId);
          sharedText = getString(R.string.listening_to, appName);
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu submenu = shuffleMenu.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The radio item matching the stored shuffle mode is checked; every mode other than
        // SEQUENTIAL checks shuffle on.
        MenuItem item = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu submenu = repeatMenu.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // OFF is the default, so an unknown mode checks the off item.
        int idToFind = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            idToFind = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            idToFind = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = submenu.findItem(idToFind);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  private SharedPreferences getPrefs() {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    return settings;
  }

  private Playlist.RepeatMode getRepeatMode() {
    // The stored mode wins; the fallbacks apply only when getPrefs returns null. An unknown stored
    // name makes valueOf throw.
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else {
        repeatMode = (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
      }
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else {
        shuffleMode = (audioService != null 
          ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode loadRepeatMode() {
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      // Without a stored value the default is OFF.
      String modeName = settings.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      return Playlist.RepeatMode.valueOf(modeName);
    }
    return null;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      // Without a stored value the default is SEQUENTIAL.
      String modeName = settings.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      return Playlist.ShuffleMode.valueOf(modeName);
    }
    return null;
  }

  private void restoreListPosition() {
    SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
    if (preferences != null) {
      // Scrolls to the first fully visible row saved by saveListPosition, or the top when nothing
      // was saved.
      int currentIndex = preferences.getInt(KEY_CURRENT_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(currentIndex);
      }
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    // True only when both exist and the lists share a key; most controls use this to decide
    // whether commands go to the player.
    return (audioService != null && playlist != null && playlist.hasSameKey(audioService.getPlaylist()));
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // The first fully visible row is saved; NO_POSITION, as with an empty list, becomes 0.
      int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (currentIndex == RecyclerView.NO_POSITION) {
        currentIndex = 0;
      }
      SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt(KEY_CURRENT_INDEX, currentIndex);
          if (playlist != null) {
            editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(KEY_CURRENT_TRACK, playlist.currentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle icicle) {
    // Views are wired first, then saved state is restored, then the list source is chosen.
    super.onCreate(icicle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio503485_activity_title);
    boolean wasShowingTrackInfo = false;
    boolean waitingForTrackInfo = false;
    
    // Get control references
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated layout keeps the id from its own layout file.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();  
      if (inflated == null) {
        stub.setVisibility(View.GONE);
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
    // recyclerView is assumed present; later code calls recyclerView.getAdapter without a null
    // check.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (defaultAppNameId == -1) {
      defaultAppNameId = AppInfo.getAppNameId(this);
    }
    if (icicle != null) {
      wasShowingTrackInfo = icicle.getBoolean(STATE_SHOWING_TRACK_INFO);
      // Restored values let onPrepareDialog refill the info dialog and restart a pending fetch
      // after recreation.
      showingTrackInfo = wasShowingTrackInfo;
      lastBadHtml = icicle.getString(STATE_LAST_BAD7_HTML);
      pendingTrackItem = icicle.getParcelable(STATE_GETTING_TRACK_INFO);
      waitingForTrackInfo = (pendingTrackItem != null);
      trackInfoTitle = icicle.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = icicle.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = icicle.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = icicle.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = icicle.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = icicle.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = icicle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = icicle.getString(STATE_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = icicle.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
      refreshActionNeeded = icicle.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = icicle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
    }
    Intent intent = getIntent();
    if (intent != null) {
      // A track index from the starting intent, -1 for none; it is consumed in refreshAdapter or
      // when the player connects.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;
    // When the manager is idle the list source is chosen now; otherwise its pending result will
    // arrive through PlaylistManagerReceiver.
    if (!Audio503485_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio503485_track_types, R.array.Audio503485_track_files);
      if (playlistExpandable) {
        refreshActionNeeded = true;
        // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; a recreation with the info dialog open
        // or pending passes 0 instead.
        final long MILLISECONDS_PER_DAY = 86400000;
        long maxAge = (wasShowingTrackInfo || waitingForTrackInfo ? 0L : MILLISECONDS_PER_DAY);
        schedulePlaylistLoad(maxAge);
      }
      else { // use existing static list of files
        // A list that needs no expansion is built straight from the resource arrays, with the
        // class name as its id and the stored modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PREF_KEY_PLAYLIST;
        Playlist.PlaylistBuilder resourceBuilder = builder
          .fromResources(this, R.array.Audio503485_track_files, R.array.Audio503485_track_titles, 
            R.array.Audio503485_track_descriptions, R.array.Audio503485_track_types);
        resourceBuilder.source = Playlist.Source.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshAdapter();
      }
    }
    else {
      // On a fresh start expandability is recomputed; after recreation the restored values are
      // kept. A running expansion shows the spinner.
      if (icicle == null) {
        playlistExpandable = 
          Playlist.isExpandable(this, R.array.Audio503485_track_types, R.array.Audio503485_track_files);
        refreshActionNeeded = playlistExpandable;
      }
      if (Audio503485_PlaylistManager.isExpanding(this)) {
        expandRefreshAction();
      }
    }
    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adContainer);
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 asks applyToolbarColors to take the highlight color from the toolbar theme.
    applyToolbarColors(-1);
  }

  private void setTrackTitle(String title) {
    // The text is recorded even when the view is missing, so later comparisons and saved state see
    // it.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void expandPlaylist() {
    Intent intent = new Intent(
      "com.example.laguenak.Audio503485.PlaylistManager.action.EXPAND", null, getApplicationContext(),
      Audio503485_PlaylistManager.class);
    // An empty list with this screen's name, id and modes is placed in the manager before the
    // request, and the manager is given the resource array ids to expand from.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = PREF_KEY_PLAYLIST;
    builder.source = Playlist.Source.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Playlist emptyPlaylist = builder.build();
    Audio503485_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
    intent.putExtra("com.example.laguenak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503485_track_files);
    intent.putExtra("com.example.laguenak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503485_track_titles);
    intent.putExtra("com.example.laguenak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503485_track_descriptions);
    intent.putExtra("com.example.laguenak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503485_track_types);
    intent.putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    // The manager is asked to save the expanded list to PLAYLIST_FILE_NAME, so PLAYLIST_EXPANDED
    // does not save again.
    intent.putExtra("com.example.laguenak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    expandRefreshAction();
  }

  private void schedulePlaylistLoad(long maxAge) {
    Intent intent = new Intent(
      "com.example.laguenak.Audio503485.PlaylistManager.action.LOAD", null, this, Audio503485_PlaylistManager.class);
    intent.putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    // maxAge is passed through to the manager with the file name.
    intent.putExtra("com.example.laguenak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    // The adapter is created on the first call; later calls only swap the list into it.
    if (adapter == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio503485));
    }
    else {
      ((AudioListAdapter)adapter).setPlaylist(playlist);
    }
    restoreListPosition();
    startCacheSync();
    // Autoplay runs only when the player is stopped, or paused on a different list. A requested
    // index is tried once and then cleared.
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean isCurrent = playlist.hasSameKey(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
          playTrackAt(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else if (pendingAutoPlay) {
        boolean isCurrent = playlist.hasSameKey(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
          playTrackAt(0);
        }
      }
      else {
        // With no autoplay request the method ends here, skipping the pendingAutoPlay reset.
        return;
      }
      pendingAutoPlay = false;
    }
  }

  int autoPlayTrackIndex = -1;

  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog = null;
    AlertDialog.Builder builder;
    String messageText;
    ProgressDialog progressDialog;
    switch (dialogId) {
      case DIALOG_TRACK_INFO_PROGRESS_ID:
        progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        messageText = getString(R.string.getting_track_info);
        progressDialog.setMessage(messageText);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the running fetch and removes the dialog so
            // the next show creates a fresh one.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
            }
          }
        });
        break;
      case DIALOG_TRACK_INFO_ID:
        LayoutInflater inflater = LayoutInflater.from(this);

        // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        builder = new AlertDialog.Builder(this)
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Both OK and cancel clear the flag, so a later recreation does not reopen the
              // dialog.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          });
        dialog = builder.create();
        break;
      default:
        dialog = super.onCreateDialog(dialogId);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialogToShow) {
    super.onPrepareDialog(dialogId, dialogToShow);
    switch (dialogId) {
      case DIALOG_TRACK_INFO_ID:
        // When the dialog is not meant to be shown, or has no view, the sections are left as they
        // are.
        if (!showingTrackInfo || trackInfoView == null) {
          break;
        }
      {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          String title = trackInfoTitle;
          // An empty title shows the track_has_no_title text instead.
          if (title == null || title.length() == 0) {
            title = getString(R.string.track_has_no_title);
          }
          textView.setText(title);
        }
        String part;
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        part = trackInfoArtist;
        // Each section shows its heading, divider and text only when its value is non-empty and
        // hides all three otherwise.
        if (part != null && part.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(part); textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading); 
        line = trackInfoView.findViewById(R.id.album_line); 
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        part = trackInfoAlbum;
        if (part != null && part.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(part);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else { 
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading); 
        line = trackInfoView.findViewById(R.id.year_line); 
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        part = trackInfoYear;
        if (part != null && part.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(part);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else { 
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading); 
        line = trackInfoView.findViewById(R.id.shoutcast_line); 
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        part = trackInfoShoutcast;
        if (part != null && part.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(part);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else { 
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading); 
        line = trackInfoView.findViewById(R.id.description_line); 
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        part = trackInfoDescription;
        if (part != null && part.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(part);
            textView.setVisibility(View.VISIBLE);
            // The saved offset is applied after layout by posting; it is restored only when the
            // description section is visible.
            final ScrollView view = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
              view.post(new Runnable() {
                @Override
                public void run() {
                  view.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else { 
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
      break;
      case DIALOG_TRACK_INFO_PROGRESS_ID:
        // Each time the progress dialog is shown, a fetch starts for pendingTrackItem; with
        // nothing pending the dialog is removed.
        final AudioItem saved = pendingTrackItem;
        if (saved != null) {
          if (saved.source.isLive()) {
            // A live source is fetched only when isNewHtml holds for its URI; otherwise the dialog
            // shows the title with empty stream info.
            if (isNewHtml(saved.uri)) {
              pendingTrackItem = saved;
              StreamInfoTask.FetchListener streamListener = new Audio503485TrackFetchCallback(this, saved);
              StreamInfoTask task = new StreamInfoTask(streamListener);
              infoTask = task;
              task.execute(saved.uri);
            }
            else {
              showTrackInfo(saved, TrackInfo.empty());
            }
          }
          else {
            pendingTrackItem = saved;
            MetadataListener listener = new Audio503485TrackInfoLoadedListener(this, saved);
            // Asset items are read through an AssetFileDescriptor; other items go to MetadataTask
            // by URI.
            if (saved.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              infoTask = task;
              try {
                String assetName = saved.uri;
                // Assets inside a folder are opened by folder plus name, for example folder
                // "audio" and uri "a.mp3" give "audio/a.mp3". An empty or null folder leaves the
                // name as is. A list still loading after a rotation gives the default folder.
                String audioFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                if (audioFolder != null && !"".equals(audioFolder)) {
                  assetName = (audioFolder + "/" + assetName);
                }
                AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                task.execute(descriptor);
              }
              catch (IOException e) {
                // If the asset cannot be opened the fetch is cleared and the progress dialog
                // removed through a posted task.
                e.printStackTrace();
                infoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                    }
                  });
                }
              }
            }
            else {
              MetadataTask t = new MetadataTask(listener);
              infoTask = t;
              t.execute(saved.uri);
            }
          }
        }
        else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
              }
            });
          }
        }
        break;
      default:
        break;
    }
  }

  private void dismissTrackInfoProgress() {
    // Clears the fetch and removes the progress dialog through the handler.
    pendingTrackItem = null;
    infoTask = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
        }
      });
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Exactly one button is visible: pause only when playing this screen's list, play in every
    // other case.
    boolean showPause = (isPlaying && isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void applyToolbarColors(int backgroundColor) {
    // -1 takes the primary text color of the toolbar theme when one is set, and otherwise keeps
    // the current highlight; any other value is used as is.
    if (backgroundColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) { 
        Context themedContext = ThemeUtils.wrapTheme(this, toolbarTheme);
        highlightColor = ThemeUtils.getPrimaryTextColor(themedContext);
      }
    }
    else {
      highlightColor = backgroundColor;
    }
    // The dim color defaults to the highlight and becomes the theme's secondary color, derived
    // from the highlight, when a toolbar theme exists.
    dimColor = highlightColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) { 
      Context themedContext = ThemeUtils.wrapTheme(this, toolbarTheme);
      dimColor = ThemeUtils.getSecondaryTextColor(themedContext, highlightColor);
    }
    ImageView view = (ImageView)findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(highlightColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(highlightColor);
    }
    view = (ImageView)findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(highlightColor);
    }
  }

  private void setSoundWithPermission(int type, int itemIndex) {
    // Stored first so the permission result and the rationale dialog can resume with this type and
    // row.
    permissionRequestCode = type;
    permissionItemIndex = itemIndex;
    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      // When a rationale should be shown, the system request waits for the user to confirm;
      // otherwise it is made at once with the type as request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionItemIndex = -1;
          }
        };
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio503485.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE: default:
              permissionRequestCode = -1;
              permissionItemIndex = -1;
              break;
            }
          }
        }, cancelListener);
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{permission}, type);
      }
    }
    else {
      // With storage permission already granted the sound is set immediately and the stored
      // request cleared.
      switch (type) {
        case EXTERNAL_STORAGE_RESULT_RINGTONE: startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
        case EXTERNAL_STORAGE_RESULT_NOTIFICATION_SOUND: startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
        case EXTERNAL_STORAGE_RESULT_ALARM_SOUND: startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM); break;
        default: break;
      }
      permissionRequestCode = -1;
      permissionItemIndex = -1;
    }
  }

  private boolean canWriteSettings() {
    // Write-settings access exists on API 23 and later; earlier versions always report true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // The ad is loaded into the same container as in onCreate.
    LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adContainer);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void expandRefreshAction() {
    // Before the menu exists the request is remembered, and onCreateOptionsMenu expands the
    // spinner once it finds the item.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  private void collapseRefreshAction() {
    // Always clears the pending request, even when there is no menu item to collapse.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is always shown as an action with its icon; otherwise it is removed from the menu.
    if (showShareAction) {
      MenuItem shareMenu = menu.findItem(R.id.share);
      if (shareMenu != null) {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenu != null) {
          shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenu.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needed; a spinner requested earlier is expanded now.
    if (refreshActionNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        expandRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    boolean onCreated = super.onCreateOptionsMenu(inflater, menu, false);
    return onCreated;
  }

  /**
   * Group ids returned by MenuItem.getGroupId and switched on in onContextItemSelected.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;

  private static final int MENU_GROUP_STREAM = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY_NOW = 14;
  private static final int MENU_GROUP_PLAY = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RELOAD = 18;
  private static final int MENU_GROUP_REMOVE_DOWNLOAD = 19;

  /**
   * Request codes for the storage permission; they are also the types stored in
   * permissionRequestCode.
   */
  private static final int EXTERNAL_STORAGE_RESULT_RINGTONE = 1;
  private static final int EXTERNAL_STORAGE_RESULT_NOTIFICATION_SOUND = 2;
  private static final int EXTERNAL_STORAGE_RESULT_ALARM_SOUND = 3;
  /**
   * Name given to every playlist this screen builds.
   */
  private static final String PREF_KEY_PLAYLIST = "Audio503485/playlist_4";

  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The service object comes from the binder's serviceRef.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      // The controls refresh first; a paused service on this list restarts the blink timer.
      updatePlaybackUi();
      if (audioService != null && isPlayingCurrentPlaylist()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        // A player with no list or an empty list adopts this screen's list; one with the same key
        // makes this screen adopt the player's list object, so both share one selection.
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setStartPending(false);
        }
        else if (playlist.hasSameKey(serviceList)) {
          playlist = serviceList;
          audioService.startIndex = 0;
          audioService.setStartPending(false);
          AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
          if (audioAdapter != null) {
            audioAdapter.setPlaylist(serviceList);
          }
        }
        // As in refreshAdapter, autoplay starts only when the service is idle, or paused on a
        // different list.
        if (autoPlayTrackIndex >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.hasSameKey(audioService.getPlaylist())))
            playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay) {
          // Unlike an index request, the pending start plays the first track whatever the player
          // is doing.
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }
      // Indicators refresh once the player's modes are reachable through the getters' fallbacks.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName compName) {
      // Only the flag changes; audioService stays set until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheServiceBound = true;
      // The cache file is selected before the screen's own cache file is merged into it.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio503485_cache.dat");
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName compName) {
      cacheServiceBound = false;
      pendingCacheTask = null;
    }
  };

  // Toggles the current time text while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // Each tick flips between visible and invisible; with no view nothing happens.
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Stops quietly without a player; without a seek bar it also stops rescheduling.
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int position = audioService.getPosition();
        // A position of -1 shows 0:00 in the text.
        if (position != -1) {
          seekBar.setProgress(position);
          String positionText = TimeFormatter.format(position);
          setCurrentTimeText(positionText);
        }
        else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        // Reschedules itself every 1000 ms only while the player is playing, so a pause or stop
        // ends the polling.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  private void updatePlaybackUi() {
    // The seek bar is looked up on every call, since onStop drops the reference.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    // Without a player on this list every control resets to zero and the placeholder title, and
    // the rows redraw.
    if (audioService == null || !isPlayingCurrentPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }
    seekBar.setEnabled(true);
    if (audioService.hasTrack()) {
      int seekMax = audioService.getDuration();
      seekBar.setMax(seekMax);
      // The service's title is used only when nothing meaningful is shown yet, so a broadcast
      // title is not overwritten.
      if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getTrackTitle());
      }
      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        String positionText = TimeFormatter.format(position);
        setCurrentTimeText(positionText);
      }
      else {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }
      // A duration of -1 shows 0:00.
      int totalTime = audioService.getDuration();
      String totalTimeText = "0:00";
      if (totalTime != -1) {
        totalTimeText = TimeFormatter.format(totalTime);
      }
      setTotalTimeText(totalTimeText); 
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
    else {
      seekBar.setProgress(0);
    }
    // The listener is set on each call; touch seeks only reach the player when it is on this list,
    // though the time text always follows the thumb.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onStartTrackingTouch(SeekBar seekBar) { }
      public void onStopTrackingTouch(SeekBar seekBar) { }
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        if (fromTouch && audioService != null) { 
          if (isPlayingCurrentPlaylist()) {
            audioService.seekTo(progress);
          }
          setCurrentTimeText(TimeFormatter.format(progress));
        }
      }
    });
    updatePlayPauseButtons(audioService.isPlaying());
  }

  // Hands a newly loaded playlist to the audio service, keeping the playing track selected.
  private void setPlaylistFromSaved(Playlist loadedList) {
    // Nothing happens without a player or a loaded list.
    if (audioService != null && loadedList != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.clearShuffleState();
        // When the player's list differs from this screen's list, a loaded list with another key
        // is not handed over at all.
        if (!serviceList.isIdentical(playlist)) {
          if (!serviceList.hasSameKey(loadedList)) {
            return;
          }
          int index = serviceList.currentIndex();
          // If the player's selection does not match its current item, the item is looked up in
          // the loaded list by item and then by URI. Example: found at 5 selects row 5; not found
          // leaves the selection as loaded.
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = loadedList.indexOf(currentItem);
              if (index == -1) {
                index = loadedList.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (loadedList.isValidIndex(index)) {
            loadedList.setCurrentIndex(index);
          }
        }
        // The loaded list takes the player's playback state so rows show the right status.
        loadedList.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loadedList);
      audioService.startIndex = 0;
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent(
      "com.example.laguenak.Audio503485.PlaylistManager.action.SAVE", null, this, Audio503485_PlaylistManager.class);
    intent.putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    // The manager reads the list from its current slot, so it is placed there before the save
    // request.
    Audio503485_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void stopBlinking() {
    // The text is made visible again, so a blink stopped mid-cycle does not leave it hidden.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Read on every start so a changed preference applies when the screen returns.
    playerType = PodcastPreferences.getPlayerType(this);
    Intent intent;
    IntentFilter filter;
    // Both services are bound together once per start; the request flag stops a second bind before
    // the connection arrives.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      intent = new Intent("com.example.laguenak.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.example.laguenak.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when null; onStop unregisters and nulls it, so each start
    // registers once.
    if (cacheReceiver == null) {
      cacheReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(cacheReceiver, AudioCacheService.getBroadcastFilter());
    }
    if (audioServiceReceiver == null) {
      filter = new IntentFilter("com.example.laguenak.broadcast.STATE_CHANGED");
      filter.addAction("com.example.laguenak.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.example.laguenak.broadcast.POSITION_CHANGED");
      filter.addAction("com.example.laguenak.broadcast.TRACK_CHANGED");
      filter.addAction("com.example.laguenak.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (setRingtoneReceiver == null) {
      filter = new IntentFilter("com.example.laguenak.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.example.laguenak.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }
    if (playlistManagerReceiver == null) {
      filter = new IntentFilter("com.example.laguenak.Audio503485.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.example.laguenak.Audio503485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.example.laguenak.Audio503485.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.example.laguenak.Audio503485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.example.laguenak.Audio503485.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
    // Runs before the player connects, so the controls show the placeholder until
    // onServiceConnected refreshes them.
    updatePlaybackUi();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

	@Override 
	public void onPause() {
		super.onPause();
    // The scroll position is saved on every pause, so restoreListPosition finds it later.
    saveListPosition();
    configChanging = false;
	}
	
	@Override 
	public void onStop() {
		super.onStop();
    // An expandable list is saved unless the manager is already saving or expanding it.
    if (playlistExpandable) {
      if (!Audio503485_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    // The sync is cancelled and cleared so the next start runs a fresh one.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinds when a bind was only requested, since bindService was already called.
    if (serviceBound || serviceBindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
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
    // View references are dropped here and looked up again on later use.
    trackTitleView = null;
    seekBar = null;
    collapseRefreshAction();
  }

  private void startSetRingtone(int itemIndex, int type) {
    // Checks run in order: mounted storage, a list, a valid row, not a live stream, and for
    // ringtones a phone; each failure shows its own toast.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(itemIndex)) {
          audioItem = playlist.getItem(itemIndex);
        }
        if (audioItem != null) {
          if (audioItem.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The service gets the item, the list's asset folder and the sound type.
          Intent ringtoneService = new Intent(this, SetRingtoneService.class);
          ringtoneService.putExtra("com.example.laguenak.SetRingtoneService.AUDIO_ITEM", audioItem);
          ringtoneService.putExtra("com.example.laguenak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          ringtoneService.putExtra("com.example.laguenak.SetRingtoneService.RINGTONE_TYPE", type);
          startService(ringtoneService);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return, an expanded status expands again from the resource arrays and a saved status
    // reloads the file with a one-day age limit.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio503485_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        schedulePlaylistLoad(86400000L);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the screen is being rebuilt for a configuration change; onPause resets the flag.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
    // -1 means no background color; the primary color is still applied to the controls.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(primaryColor);
  }

  @Override 
  public void onDestroy() {
    // The fetch is cancelled and the player reference dropped before the superclass tears the
    // screen down; the blink timer is stopped too.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    if (blinkTimer != null) blinkTimer.stop();
    super.onDestroy();
  }

  private int lastRotation = -1;
}
