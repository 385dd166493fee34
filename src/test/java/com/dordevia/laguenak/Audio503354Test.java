/*
 * Robolectric tests that drive the Audio503354 screen against a local TestServer serving one WAV
 * body and one HTML page, acting through ScreenDriver and checking the screen, its dialogs, toasts
 * and the shared AudioService. The first test plays a row, then rebuilds the activity from its
 * saved state and checks that the track and shuffle mode are still there. The second walks the
 * track-info dialog through tagged metadata, a live row, an asset that cannot be opened and a
 * progress dialog with nothing to look up. The third checks that ringtone and cache row actions
 * reach their services. mediaDevice runs before the launch so the shadow player already has its
 * fake durations and its failing source when the screen starts.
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

/** Audio503354's own paths: its renamed listener files, its dialogs, its manager's load intent. */
@RunWith(RobolectricTestRunner.class)
public class Audio503354Test {
    /**
     * Must match the WAV path served in setUp and is the key the download test asks the cache
     * about.
     */
    private static final String SONG = "http://localhost:8089/ballad.wav";

    /**
     * JUnit creates a new instance for each test, so host and the fields below never carry state
     * from one test to the next.
     */
    private final AndroidHost host = new AndroidHost();
    private TestServer server;
    private ActivityController<Audio503354> controller;
    private Audio503354 screen;
    private ScreenDriver user;

    @Before
    public void setUp() throws Exception {
        AudioServiceTest.mediaDevice();
        // The HTML body lacks the content the screen looks for; the info test then expects
        // lastBadHtml to name the live row's address.
        server = new TestServer(8089).serve("/ballad.wav", "audio/wav", "RIFF....WAVEfmt ballad")
                .serve("/7.html", "text/html", "<html><body>not a status page</body></html>");
        // The server is started first so anything the screen fetches while launching already has
        // something to answer it.
        controller = host.launch(Audio503354.class);
        screen = controller.get();
        user = new ScreenDriver(host, screen);
    }

    @After
    public void tearDown() {
        // Closing here frees the fixed port, which the next test binds again.
        server.close();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void theListOpensPlaysAndKeepsItsStateOnRotation() {
        assertEquals("Mountain Playlist", screen.getTitle().toString());
        assertEquals(3, user.rows().getChildCount());
        // Row 1 is the second row, expected to be titled Mountain Ballad.
        user.tapRow(1);
        assertEquals("Mountain Ballad", user.text(R.id.track_title));
        // Shuffle is switched on before the rotation so the checked shuffle item afterwards shows
        // that the mode was restored.
        user.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", user.lastToast());
        user.click(R.id.pause);
        assertTrue(service().isPaused());

        Bundle state = new Bundle();
        // Same order Android uses for a rotation: state is saved first, then the old activity is
        // paused, stopped and destroyed, and a new one is built from the same intent with
        // setup(state).
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio503354.class, screen.getIntent()).setup(state);
        screen = controller.get();
        // The old driver still points at the destroyed activity, so a new one is needed for the
        // rebuilt screen.
        user = new ScreenDriver(host, screen);
        host.settle();
        assertEquals("Mountain Ballad", user.text(R.id.track_title));
        assertTrue(user.options().findItem(R.id.shuffle_mode_on).isChecked());
        // The share item starts an activity whose EXTRA_TEXT begins with the listening line and
        // the song's address.
        user.choose(R.id.share);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Listening to Mountain Ballad http://localhost:8089/ballad.wav"));
    }

    @Test
    public void trackInfoGoesThroughTheListenerFiles() {
        // Tags SONG's data source with artist, album and year, so the info dialog for row 1 shows
        // values that come from the media metadata.
        ScreenDriver.tag(DataSource.toDataSource(SONG), "Harbour Band", "Tides", "2001");
        Dialog info = user.openInfo(1);
        assertEquals("Harbour Band", ScreenDriver.text(info, R.id.artist_text));
        assertEquals("Tides", ScreenDriver.text(info, R.id.album_text));
        assertEquals("2001", ScreenDriver.text(info, R.id.year_text));

        // Row 2 is the live item; its title comes from the list, and the screen records the
        // address whose HTML it could not use.
        info = user.openInfo(2);
        assertEquals("Laguenak Live", ScreenDriver.text(info, R.id.title_text));
        assertEquals("http://localhost:8089/live", screen.lastBadHtml);

        // An asset that cannot be opened shows the item's own info and closes the progress.
        user.tapRow(0);
        // Changed after tapping row 0, so the item the service now holds points at an asset that
        // does not exist.
        service().getPlaylist().getItem(0).uri = "nothing.wav";
        assertEquals("Morning Tone", ScreenDriver.text(user.openInfo(0), R.id.title_text));
        assertEquals(null, shadowOf(screen).getDialogById(3));

        // The progress shown again with no track to look up closes with a message.
        screen.showDialog(3);
        host.settle();
        assertEquals("Unable to get the track info.", user.lastToast());
        assertEquals(null, shadowOf(screen).getDialogById(3));
    }

    @Test
    public void soundsAndDownloadsReachTheirServices() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Permission is denied first so the row action has to request it; the test then grants it
        // and returns the result by hand, with 0 being PackageManager.PERMISSION_GRANTED.
        shadowOf(host.app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        user.chooseRowAction(0, 3);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
        // The alarm ringtone appears only once the granted path has run.
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);

        user.chooseRowAction(1, 11);
        host.await(() -> service().isPlaying());
        AudioCacheService cache = host.service(AudioCacheService.class);
        File file = new File(cache.getCachePath(SONG));
        // The cached file exists and the service is not streaming, so playback comes from the
        // local copy.
        assertTrue(file.exists() && !service().isStreaming());
        user.chooseRowAction(1, 19);
        // The next row action removes that cached file.
        host.await(() -> !file.exists());
    }
}
