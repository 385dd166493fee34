/*
 * Tests for AudioService playing a playlist built from Audio503347's resources, with Robolectric's
 * MediaPlayer shadow standing in for the device. Commands go in as start intents carrying a track
 * index. Every local broadcast the service sends is reduced to a string such as
 * "STATE_CHANGED:Playing", so the exact order of events can be asserted. mediaDevice is static so
 * the screen tests can set up the same fake device. The tests cover play, pause, resume, seek and
 * stop, moving through the list under each repeat mode, unplayable tracks, and a play
 * PendingIntent that loads the list before playing.
 */
package com.dordevia.laguenak;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The broadcast prefix is stripped from each action, and the extra prefix is used for both
     * reading and sending extras.
     */
    private static final String BROADCAST = "com.example.laguenak.broadcast.";
    private static final String EXTRA = "com.example.laguenak.extra.";
    /**
     * mediaDevice registers this address to fail when opened; the unplayable-track test and the
     * screen tests use it.
     */
    static final String BAD_URL = "http://localhost:8089/missing.wav";

    private final AndroidHost host = new AndroidHost();
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    /** Robolectric's MediaPlayer plays every source for five seconds; BAD_URL cannot be opened. */
    static void mediaDevice() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD_URL), new IOException("not found"));
    }

    /**
     * The name and id are the ones the Audio503347 screen uses, and the items come from four of
     * its resource arrays.
     */
    static Playlist screenList(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio503347/playlist_2";
        builder.id = "com.dordevia.laguenak.Audio503347";
        return builder.fromResources(context, R.array.Audio503347_track_files, R.array.Audio503347_track_titles,
                R.array.Audio503347_track_descriptions, R.array.Audio503347_track_types).build();
    }

    @Before
    public void setUp() {
        mediaDevice();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // At most one extra is appended, checked in the order STATE, NOW_PLAYING_TEXT,
                // ERROR_MESSAGE; for example, a state broadcast with STATE "Paused" becomes
                // "STATE_CHANGED:Paused".
                String event = intent.getAction().substring(BROADCAST.length());
                if (intent.hasExtra(EXTRA + "STATE")) {
                    event += ":" + intent.getStringExtra(EXTRA + "STATE");
                } else if (intent.hasExtra(EXTRA + "NOW_PLAYING_TEXT")) {
                    event += ":" + intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                } else if (intent.hasExtra(EXTRA + "ERROR_MESSAGE")) {
                    event += ":" + intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                }
                events.add(event);
            }
        }, filter);
        service = host.service(AudioService.class);
        playlist = screenList(host.app);
        // The list is set before any command, so every TRACK_INDEX sent refers to it.
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Each command is a start intent with the given index, followed by a settle before the
        // test reads any state.
        host.app.startService(new Intent(action, null, host.app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
        host.settle();
    }

    private void elapse(int millis) {
        // Advances the main looper clock so the shadow player's position and end-of-track events
        // move forward by that many milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    @Test
    public void playStartsTheTrackAndReportsIt() {
        send(service.getPlayAction(), 1);
        // The full order: preparing, the title, the track change, playing, then a position update.
        assertEquals("[STATE_CHANGED:Preparing, NOW_PLAYING_TEXT_CHANGED:Harbour Song, TRACK_CHANGED, STATE_CHANGED:Playing, POSITION_CHANGED]", events.toString());
        assertTrue(service.isPlaying() && service.isStreaming() && service.hasTrack());
        assertEquals("Harbour Song", service.getTrackTitle());
        // The 5000 ms duration comes from the media info set in mediaDevice.
        assertEquals(5000, service.getDuration());
        elapse(1000);
        // Positions are compared within 100 ms of the expected value.
        assertTrue(Math.abs(service.getPosition() - 1000) < 100);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // The foreground notification opens Audio503347 marked fromNotification, with no
        // AutoPlayTrack extra.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("com.dordevia.laguenak.Audio503347", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false) && !open.hasExtra("AutoPlayTrack"));

        // -1 is the list's current track: an asset opened from the playlist folder.
        playlist.setCurrentIndex(0);
        send(service.getPlayAction(), -1);
        assertTrue(events.toString(), service.isPlaying() && !service.isStreaming());
        // Row 0 is Evening Tone, played from an asset and so not streaming.
        assertEquals("Evening Tone", service.getTrackTitle());
    }

    @Test
    public void pauseResumeSeekAndStop() {
        send(service.getPlayAction(), 1);
        elapse(1500);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // The position must stay frozen while paused, and playing again resumes within 100 ms of
        // it.
        int pausedAt = service.getPosition();
        elapse(1000);
        assertEquals(pausedAt, service.getPosition());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= pausedAt && service.getPosition() < pausedAt + 100);
        // Seeks to 4000 of the 5000 ms track.
        service.seekTo(4000);
        host.settle();
        assertTrue(Math.abs(service.getPosition() - 4000) < 100);
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped() && !service.hasTrack());
        // Stop clears the track, reports position -1 and takes the service out of the foreground.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheList() {
        send(service.getPlayAction(), 0);
        // Next moves from index 0 to 1, and previous moves back to 0.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.currentIndex());
        send(service.prevAction(), -1);
        assertEquals(0, playlist.currentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 5100 ms passes the 5000 ms end; with ONE_TRACK the same index 0 plays again.
        elapse(5100);
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Ending index 2 under ALL_TRACKS wraps around to index 0, which keeps playing.
        playlist.setCurrentIndex(2);
        send(service.getPlayAction(), 2);
        elapse(5100);
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());

        // Under OFF, the end of index 2 stops the service.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        elapse(5100);
        assertTrue(service.isStopped());
    }

    @Test
    public void anUnplayableTrackStopsWithAnError() {
        // The last two events must be a Stopped state followed by an error naming the bad address.
        playlist.getItem(1).uri = BAD_URL;
        send(service.getPlayAction(), 1);
        String last = events.get(events.size() - 1);
        assertEquals("STATE_CHANGED:Stopped", events.get(events.size() - 2));
        assertTrue(last, last.startsWith("ERROR:" + BAD_URL));

        // An asset that does not exist also ends in an error naming it and leaves the service
        // stopped.
        playlist.getItem(0).uri = "nothing.wav";
        send(service.getPlayAction(), 0);
        assertTrue(events.get(events.size() - 1).startsWith("ERROR:nothing.wav"));
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadAndPlayLoadsTheListFirst() throws Exception {
        Playlist saved = playlist;
        // The service loses its list, so the play intent has to load it; it is first saved through
        // the manager's SAVE.
        service.setPlaylist(null);
        Audio503347_PlaylistManager.setCurrentPlaylist(saved);
        host.app.startService(new Intent("com.example.laguenak.Audio503347.PlaylistManager.action.SAVE", null, host.app, Audio503347_PlaylistManager.class)
                .putExtra("com.example.laguenak.PlaylistManager.extra.FILENAME", "Audio503347_playlist.json"));
        host.await(() -> host.app.getFileStreamPath("Audio503347_playlist.json").exists());

        // The play intent carries track 2, the list's id and a PendingIntent that loads the saved
        // file.
        Intent play = new Intent("com.example.laguenak.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, RequestCodes.next(),
                        Audio503347_PlaylistManager.createLoadIntent(host.app, "Audio503347_playlist.json"), 0));
        PendingIntent.getService(host.app, RequestCodes.next(), play, 0).send();
        host.await(() -> service.isPlaying());
        Playlist loaded = service.getPlaylist();
        // The loaded list is a new object with the same key, and track 2 is Laguenak Live.
        assertTrue(loaded != saved && loaded.hasSameKey(saved));
        assertEquals("Laguenak Live", service.getTrackTitle());

        // A fresh load of the same list replaces the one playing and keeps its track.
        host.app.startService(Audio503347_PlaylistManager.createLoadIntent(host.app, "Audio503347_playlist.json"));
        // The first load has already taken place, so waiting for a different object shows that
        // this second load replaced it, keeping index 2 playing.
        host.await(() -> service.getPlaylist() != loaded);
        assertEquals(2, service.getPlaylist().currentIndex());
        assertTrue(service.isPlaying());
    }
}
