/*
 * Plays the tracks of a Playlist through one MediaPlayer at a time and keeps screens informed by
 * local broadcasts. Requests arrive as intents in onStartCommand, through the methods a bound
 * screen calls, and through the static onPlaylistLoaded and onPlaylistExpanded callbacks, which
 * find the running service through the static instance field. play() releases the old player,
 * chooses an asset, a cached file or the network as the source, and prepares asynchronously.
 * onPrepared then starts the track, onCompletion advances or stops, and onError fails. Every state
 * change goes through setState, which copies the state into the playlist, shows or removes the
 * foreground notification and broadcasts STATE_CHANGED. An ACTION_PLAY for a list the service does
 * not hold parks its index in startIndex and pendingPlaylistId until that list's load arrives.
 */
package com.dordevia.laguenak;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it, one MediaPlayer at a time, and reports its
 * state to the screens by local broadcast. It keeps playing while started, shows a notification
 * while a track plays, and answers the download-and-play request that AudioCacheService sends.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from the creation of a new player until onPrepared. Stopped is also the
     * state after a failure. setState and setPlaylist copy the value into Playlist.playbackState.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Intent actions that onStartCommand dispatches on; the get*Action and prevAction methods hand
     * them out.
     */
    static final String ACTION_START = "com.example.laguenak.audio.action.START";
    static final String ACTION_PLAY = "com.example.laguenak.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.example.laguenak.audio.action.PAUSE";
    static final String ACTION_STOP = "com.example.laguenak.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.example.laguenak.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.example.laguenak.audio.action.NEXT";
    /**
     * Read by ACTION_PLAY with a default of -1, which play() turns into the list's current track;
     * the TRACK_CHANGED broadcast also carries it.
     */
    static final String EXTRA_TRACK_INDEX = "com.example.laguenak.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.example.laguenak.extra.PLAYLIST_ID";
    /**
     * PendingIntent that ACTION_PLAY sends when the requested playlist id is not the one the
     * service holds.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.laguenak.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Prefix of every broadcast action; an event name is appended, as in BROADCAST + "ERROR".
     */
    private static final String BROADCAST = "com.example.laguenak.broadcast.";
    private static final String CHANNEL = "audio_playback";
    /**
     * Each showNotification call reuses this id, so the new notification replaces the previous one
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy. The static playlist callbacks read it and do
     * nothing while it is null.
     */
    private static volatile AudioService instance;

    /**
     * Index that a pending start plays once its list has loaded; -1 means the list's current
     * track.
     */
    public int startIndex;
    /**
     * Set only by an ACTION_PLAY that sent a load intent. It is cleared when that list arrives,
     * when the intent was cancelled, or when a later request plays directly.
     */
    private boolean startPending;
    private String pendingPlaylistId;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer. It keeps position, duration and seek calls
     * away from a player that is not prepared.
     */
    private boolean prepared;
    /**
     * Set by play() when the item is neither an asset nor a file found at the cache path.
     */
    private boolean fromNetwork;
    private AudioItem currentItem;
    private String trackTitle;
    private volatile PlaybackState state = PlaybackState.Stopped;

    /**
     * A fresh load of the list that a download-and-play request waits for starts that track;
     * a fresh load of the list being played replaces it, keeping the current track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // A null load is ignored.
        if (loaded == null) {
            return;
        }
        // The work is posted to the main looper, where onStartCommand and the MediaPlayer
        // callbacks also touch these fields.
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = instance;
            if (service == null) {
                return;
            }
            // A pending start matches by id alone, while the branch below matches by the full key
            // of id and name.
            if (service.startPending && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                service.setPlaylist(loaded);
                service.setStartPending(false);
                // With startIndex -1, play() starts the list's current index, for example 0 in a
                // freshly built non-empty list.
                service.play(service.startIndex);
            } else if (loaded.hasSameKey(service.playlist)) {
                service.setPlaylist(loaded);
            }
        });
    }

    /**
     * The expanded list replaces the same list in the service, keeping the current track; a
     * pending start keeps waiting for its load.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = instance;
            // Unlike onPlaylistLoaded, this never plays and never clears a pending start.
            if (service != null && expanded.hasSameKey(service.playlist)) {
                service.setPlaylist(expanded);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Notification channels exist only from API 26; on older versions the channel id given to
        // NotificationCompat has no effect.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW makes the channel post silently.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The field is cleared only if it still points at this service, so a reference to a newer
        // instance is not wiped.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with an unknown action, does nothing and falls through to
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The load path needs three things: a playlist id, a held list that is missing or has
            // another id, and a load intent. Otherwise the index plays in whatever list is held,
            // and play() returns at once when there is none.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
                startIndex = index;
                pendingPlaylistId = playlistId;
                setStartPending(true);
                try {
                    // The loaded list comes back later through onPlaylistLoaded, which plays
                    // startIndex.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load can no longer run, so the wait is dropped and nothing plays.
                    setStartPending(false);
                }
            } else {
                // A direct play clears any earlier wait, so a load that arrives late does not
                // start another track.
                setStartPending(false);
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // play() runs only if previous() actually moved the index.
            if (playlist != null && playlist.previous()) {
                play(playlist.currentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL means a ONE_TRACK repeat does not hold the current track. At the end of the
            // list it wraps only under ALL_TRACKS.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.currentIndex());
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String prevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Cancels a start that waits for its list to load. */
    public void setStartPending(boolean pending) {
        startPending = pending;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean hasTrack() {
        // currentItem stays set after a stop, so the state check is what makes this false once
        // stopped.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    /** Milliseconds, or -1 with no prepared track. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than an asset or a cached file. */
    public boolean isStreaming() {
        // The flag is read only while playing; in any other state this is false even for a network
        // source.
        return isPlaying() && fromNetwork;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // A seek on a player that is not prepared is dropped, and no POSITION_CHANGED is sent.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra("com.example.laguenak.extra.SEEK_POSITION", position));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list as it is, without starting anything; a track playing or paused plays on and
     * stays the list's current one.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The service's repeat mode replaces the list's own, so a list that is swapped in
            // keeps the mode the user chose.
            playlist.repeatMode = repeatMode;
            if (hasTrack()) {
                // If indexOf finds nothing, the URI is tried. If neither matches,
                // setCurrentIndex(-1) leaves the list's index as it was.
                int index = playlist.indexOf(currentItem);
                playlist.setCurrentIndex(index >= 0 ? index : playlist.indexOfUri(currentItem.uri));
            }
            playlist.playbackState = state;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** -1 plays the list's current track; the paused current track resumes. */
    void play(int index) {
        // With no list there is nothing to play.
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // -1 means the current index. When that is also -1, 0 is used, and for an empty list
            // getItem(0) is null and the call returns.
            index = Math.max(playlist.currentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The list's index is updated before resuming or rebuilding, so the list and the service
        // point at the same track.
        playlist.setCurrentIndex(index);
        // Only a paused player showing the same item resumes. Any other case, including the same
        // item while Playing, builds a new player and starts the track from the beginning.
        if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is freed and prepared cleared before currentItem changes.
        releasePlayer();
        currentItem = item;
        // A null or empty title falls back to the URI, so the notification always has text.
        trackTitle = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Preparing is set before the player exists, so the notification already shows the new
        // title.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra("com.example.laguenak.extra.NOW_PLAYING_TEXT", trackTitle));
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The cache path is computed for every item but used only when the item is not an
            // asset.
            File cached = new File(AudioCacheMap.EMPTY.generatePath(item.uri));
            fromNetwork = false;
            if (item.isAsset()) {
                // With folder "audio" and URI "a.mp3" the asset path is "audio/a.mp3". A null or
                // empty folder uses the URI as it is.
                String path = playlist.folder == null || playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
                // The descriptor is closed when the block ends; the start offset and length select
                // the asset's bytes inside the file.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (cached.exists()) {
                player.setDataSource(cached.getPath());
            } else {
                fromNetwork = true;
                player.setDataSource(item.uri);
            }
            // This returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setDataSource or open failure, checked or unchecked, ends in fail: first Stopped,
            // then ERROR with the URI and message.
            fail(item.uri + ": " + e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
        // Sends the start position, so screens reset their progress for the new track.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra("com.example.laguenak.extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Under ONE_TRACK, advance returns true without moving. Because the state is Playing
        // rather than Paused, play() then rebuilds the player and the same track starts over.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.currentIndex());
        } else {
            // This is reached at the last track without ALL_TRACKS, and for an empty or missing
            // list.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail((currentItem != null ? currentItem.uri : "") + ": error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only a playing track pauses; a call while Preparing or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /** Stopped goes out before the error, so the error text is what the screen keeps. */
    private void fail(String message) {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra("com.example.laguenak.extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even when there was no player, keeping it false whenever player is
        // null.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the list so screens holding the same Playlist object can
            // read it.
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Stopped) {
            // Passing true removes the notification together with the foreground status.
            stopForeground(true);
        } else {
            // Every state other than Stopped re-posts the notification under the same id, keeping
            // its title current.
            showNotification();
        }
        // PLAYER_TYPE is always the ordinal of STREAM.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra("com.example.laguenak.extra.STATE", newState.name())
                .putExtra("com.example.laguenak.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    /** Opens the screen that owns the list, without asking it to start a track. */
    private void showNotification() {
        Intent open = new Intent();
        if (playlist != null && playlist.id != null) {
            // The list's id serves as an activity class name. Without an id, the intent names no
            // component.
            open.setClassName(this, playlist.id);
        }
        open.putExtra("fromNotification", true);
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle(trackTitle)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build());
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their IntentFilter, otherwise these broadcasts
        // do not match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
