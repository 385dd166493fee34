/*
 * Robolectric tests of the cached-download row actions on the Audio503341 screen, run against a
 * local test server. Each test launches the screen and waits for the feed's five rows. It then
 * picks row actions through ScreenDriver and checks AudioCacheService's pin flag, cache state and
 * cache file, together with AudioService's playback. The song and episode URLs must match the
 * paths served in setUp, on the same port.
 */
package com.dordevia.laguenak;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio503341DownloadsTest {
    private static final String SONG = "http://localhost:8089/song.wav";
    private static final String EPISODE = "http://localhost:8089/e1.wav";

    private final AndroidHost host = new AndroidHost();
    private TestServer server;
    private ScreenDriver user;
    private AudioCacheService cache;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        AudioServiceTest.mediaDevice();
        // The episode gets an extra true argument. downloadCancelAndDelete waits for it to reach
        // DOWNLOADING and chooses cancel before it counts down server.release.
        server = new TestServer(8089).serve("/podcast.xml", "application/rss+xml", PlaylistManagerTest.FEED)
                .serve("/song.wav", "audio/wav", "RIFF....WAVEfmt song")
                .serve("/e1.wav", "audio/wav", "RIFF....WAVEfmt episode".getBytes(), true);
        user = new ScreenDriver(host, host.launch(Audio503341.class).get());
        // Rows exist only once the feed is loaded, and every row index used below assumes all five
        // are present.
        host.await(() -> user.rows().getChildCount() == 5);
        cache = host.service(AudioCacheService.class);
        player = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() {
        user.chooseRowAction(1, 11);
        host.await(() -> player.isPlaying());
        assertTrue(cache.getCacheItem(SONG).pinned);
        assertTrue(new File(cache.getCachePath(SONG)).exists());
        // The track must play from the downloaded file rather than from a stream.
        assertFalse(player.isStreaming());
        assertEquals("Harbour Song", user.text(R.id.track_title));
    }

    @Test
    public void downloadCancelAndDelete() {
        user.chooseRowAction(1, 12);
        host.await(() -> cache.getCacheItem(SONG).state == CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.getCachePath(SONG));
        assertTrue(file.exists());
        user.chooseRowAction(1, 19);
        // A delete is confirmed only when the file is gone and the pin is also cleared.
        host.await(() -> !file.exists() && !cache.getCacheItem(SONG).pinned);

        user.chooseRowAction(3, 12);
        host.await(() -> cache.getCacheItem(EPISODE).state == CacheItem.CacheState.DOWNLOADING);
        user.chooseRowAction(3, 13);
        server.release.countDown();
        host.await(() -> cache.getCacheItem(EPISODE).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getCachePath(EPISODE)).exists());
    }

    @Test
    public void restartGoesBackToTheBeginning() {
        user.chooseRowAction(1, 14);
        // Two seconds of main-looper time are idled so the position reaches at least 2000 ms
        // before the restart action. Afterwards it must be under 500 ms, with playback still
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        host.settle();
        assertTrue(player.getPosition() >= 2000);
        user.chooseRowAction(1, 18);
        assertTrue(player.getPosition() < 500);
        assertTrue(player.isPlaying());
    }
}
