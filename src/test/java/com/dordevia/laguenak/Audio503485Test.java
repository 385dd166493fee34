/*
 * Tests for the Audio503485 screen, whose list comes from a podcast feed that its playlist manager
 * expands. setUp serves the shared FEED, one episode WAV and an HTML page, and every test begins
 * only after the list shows four rows. The tests cover the title and a refresh, a repeat mode and
 * the paused track surviving a rotation, info dialogs for an episode and for a live row's status
 * page, and ringtone and cache actions. The helpers and the rotation steps follow the same pattern
 * as Audio503354Test.
 */
package com.dordevia.laguenak;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio503485's own paths: its feed list through its manager, its listener files, its names. */
@RunWith(RobolectricTestRunner.class)
public class Audio503485Test {
    private static final String EPISODE = "http://localhost:8089/e1.wav";
    /**
     * The info dialog's expected text is built with the platform line separator, so it matches on
     * any host.
     */
    private static final String NL = System.getProperty("line.separator");

    private final AndroidHost host = new AndroidHost();
    private TestServer server;
    private ActivityController<Audio503485> controller;
    private Audio503485 screen;
    private ScreenDriver user;

    @Before
    public void setUp() throws Exception {
        AudioServiceTest.mediaDevice();
        // FEED is shared with PlaylistManagerTest, so both tests work with the same two episodes.
        server = new TestServer(8089).serve("/podcast.xml", "application/rss+xml", PlaylistManagerTest.FEED)
                .serve("/e1.wav", "audio/wav", "RIFF....WAVEfmt episode")
                .serve("/7.html", "text/html", "<html><body>3,0,9,50,7,96,Quiet Hour</body></html>");
        controller = host.launch(Audio503485.class);
        screen = controller.get();
        user = new ScreenDriver(host, screen);
        // The rows fill in only after the feed has been fetched, so each test starts from the
        // complete four-row list.
        host.await(() -> user.rows().getChildCount() == 4);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void theFeedListIsExpandedAndRefreshed() {
        assertEquals("Podcast Playlist", screen.getTitle().toString());
        // Row 0 is the first feed episode, and row 2 is expected to be Evening Tone.
        assertEquals("Episode 1", user.rowTitle(0));
        assertEquals("Evening Tone", user.rowTitle(2));
        // Waiting for the startup save first means the SAVED status checked after the refresh
        // cannot be left over from launch.
        host.await(() -> Audio503485_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        Menu menu = user.options();
        menu.performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded while the refresh runs, and the test waits
        // for it to collapse again.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.await(() -> !menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio503485_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void playbackModesAndRotation() {
        user.tapRow(2);
        assertEquals("Evening Tone", user.text(R.id.track_title));
        // Two presses are needed: the toast after the second press reports repeat-all, and that is
        // the mode checked after the rotation.
        user.click(R.id.indicator_repeat);
        user.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", user.lastToast());
        // Next moves from row 2 to the Laguenak Live track at row 3, which must still be selected
        // after the rotation.
        user.click(R.id.next);
        assertEquals("Laguenak Live", user.text(R.id.track_title));
        user.click(R.id.pause);

        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio503485.class, screen.getIntent()).setup(state);
        screen = controller.get();
        user = new ScreenDriver(host, screen);
        // The rebuilt screen fills its list again, so the test waits for the four rows before
        // checking them.
        host.await(() -> user.rows().getChildCount() == 4);
        // Row 3 selected and the service paused show that the track and the pause both outlived
        // the rotation.
        assertTrue(user.rows().getChildAt(3).isSelected() && service().isPaused());
        assertTrue(user.options().findItem(R.id.repeat_mode_all).isChecked());
        user.choose(R.id.stop);
        assertTrue(service().isStopped());
    }

    @Test
    public void trackInfoGoesThroughTheListenerFiles() {
        Dialog info = user.openInfo(3);
        // The live row's title gets the status page's stream name appended after two separators,
        // and the status field opens with Offline and the listener counts.
        assertEquals("Laguenak Live" + NL + NL + "Quiet Hour", ScreenDriver.text(info, R.id.title_text));
        assertTrue(ScreenDriver.text(info, R.id.shoutcast_text).startsWith("Offline" + NL + "Listeners: 3 (unique 7)"));

        // Adds artist metadata to the episode's data source; the dialog for row 0 shows it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        assertEquals("Host", ScreenDriver.text(user.openInfo(0), R.id.artist_text));

        ((AudioItem) ((AudioListAdapter) user.rows().getAdapter()).getItem(2)).uri = "nothing.wav";
        user.chooseRowAction(2, 6);
        host.settle();
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void soundsAndDownloadsReachTheirServices() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Permission is granted up front here, so no request round trip is needed before the
        // notification ringtone is set.
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        user.chooseRowAction(2, 2);
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);

        user.chooseRowAction(0, 11);
        host.await(() -> service().isPlaying());
        AudioCacheService cache = host.service(AudioCacheService.class);
        File file = new File(cache.getCachePath(EPISODE));
        // As with the other screen, the file exists and the service is not streaming, so playback
        // is from the cached copy.
        assertTrue(file.exists() && !service().isStreaming());
        user.chooseRowAction(0, 19);
        host.await(() -> !file.exists());
    }
}
