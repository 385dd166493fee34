/*
 * Robolectric tests of Audio503347, which shows a fixed three-row list with no refresh item. The
 * test server serves a song and a status page whose body is not a listener status. The tests cover
 * playback from rows and buttons, repeat mode, sharing and stopping, and restoring after a
 * rotation. They also cover the track-info dialogs, and the sound and download row actions
 * reaching RingtoneManager, AudioCacheService and AudioService.
 */
package com.dordevia.laguenak;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio503347's own paths: a static list, its prefix, its track-info listener files. */
@RunWith(RobolectricTestRunner.class)
public class Audio503347Test {
    private static final String SONG = "http://localhost:8089/song.wav";

    private final AndroidHost host = new AndroidHost();
    private TestServer server;
    private ActivityController<Audio503347> controller;
    private Audio503347 screen;
    private ScreenDriver user;

    @Before
    public void setUp() throws Exception {
        AudioServiceTest.mediaDevice();
        // The live row's info is expected to mark its URL as bad, because this page does not hold
        // a status.
        server = new TestServer(8089).serve("/song.wav", "audio/wav", "RIFF....WAVEfmt song")
                .serve("/7.html", "text/html", "<html><body>not a status page</body></html>");
        controller = host.launch(Audio503347.class);
        screen = controller.get();
        // No wait for rows follows, since the list is static rather than loaded from a feed.
        user = new ScreenDriver(host, screen);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void theStaticListOpensAndPlays() {
        assertEquals("Evening Playlist", screen.getTitle().toString());
        assertEquals(3, user.rows().getChildCount());
        assertEquals(null, user.options().findItem(R.id.refresh));
        user.tapRow(2);
        assertEquals("Laguenak Live", user.text(R.id.track_title));
        assertTrue(user.shown(R.id.pause));
        user.click(R.id.pause);
        assertTrue(service().isPaused() && user.shown(R.id.play));
        user.click(R.id.prev);
        assertEquals("Harbour Song", user.text(R.id.track_title));
    }

    @Test
    public void modesShareStopAndRotation() {
        user.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", user.lastToast());
        // One tap from the starting mode lands on repeating a single track.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        user.tapRow(0);
        user.choose(R.id.share);
        assertEquals("Listening to Evening Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        user.click(R.id.pause);

        // A rotation does not restart the track that the launching intent asked for.
        screen.getIntent().putExtra("AutoPlayTrack", 0);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio503347.class, screen.getIntent()).setup(state);
        screen = controller.get();
        user = new ScreenDriver(host, screen);
        host.settle();
        // After the restore the service must still be paused, with row 0 still selected.
        assertTrue(service().isPaused());
        assertTrue(user.rows().getChildAt(0).isSelected());
        assertEquals("Evening Tone", user.text(R.id.track_title));
        user.choose(R.id.stop);
        assertTrue(service().isStopped());
    }

    @Test
    public void trackInfoGoesThroughTheListenerFiles() {
        ScreenDriver.tag(DataSource.toDataSource(SONG), "Harbour Band", "Tides", "2001");
        // ScreenDriver.openInfo is used here rather than a local helper, and the tags set above
        // must reach the song's dialog.
        Dialog info = user.openInfo(1);
        assertEquals("Harbour Band", ScreenDriver.text(info, R.id.artist_text));
        assertEquals("Tides", ScreenDriver.text(info, R.id.album_text));
        assertEquals("2001", ScreenDriver.text(info, R.id.year_text));

        info = user.openInfo(2);
        assertEquals("Laguenak Live", ScreenDriver.text(info, R.id.title_text));
        assertEquals("http://localhost:8089/live", screen.lastBadHtml);

        // An asset that cannot be opened still shows the item's own info.
        service().getPlaylist().getItem(0).uri = "nothing.wav";
        assertEquals("Evening Tone", ScreenDriver.text(user.openInfo(0), R.id.title_text));
    }

    @Test
    public void soundsAndDownloadsReachTheirServices() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted and granted up front, so neither storage refusal applies to the alarm
        // action.
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        user.chooseRowAction(0, 3);
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);

        user.chooseRowAction(1, 11);
        host.await(() -> service().isPlaying());
        AudioCacheService cache = host.service(AudioCacheService.class);
        File file = new File(cache.getCachePath(SONG));
        // The downloaded copy must exist and be what plays rather than a stream, and the last
        // action must then delete it.
        assertTrue(file.exists() && !service().isStreaming());
        user.chooseRowAction(1, 19);
        host.await(() -> !file.exists());
    }
}
