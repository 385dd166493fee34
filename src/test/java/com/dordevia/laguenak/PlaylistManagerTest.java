/*
 * Tests for the playlist manager services, chiefly Audio503341_PlaylistManager, driven by start
 * intents whose actions share a per-screen prefix and whose extras share one common prefix. A
 * receiver records the manager's five broadcast kinds plus Audio503347's error action. find and
 * awaitBroadcast return the first recorded intent whose action matches exactly. The tests cover
 * expanding a seed list with a served RSS feed, an unreachable feed, a save followed by loads
 * under two maximum ages, a missing file, a corrupt file, saves with no list, and cancelling an
 * expand while its fetch is held. tearDown clears the manager's current playlist, which is set on
 * the class rather than on an instance.
 */
package com.dordevia.laguenak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Two episodes, each with a WAV enclosure; Audio503485Test serves the same feed.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss><channel><title>Podcast</title>"
            + "<item><title>Episode 1</title><description>The first</description><enclosure url=\"http://localhost:8089/e1.wav\" type=\"audio/wav\"/></item>"
            + "<item><title>Episode 2</title><description>The second</description><enclosure url=\"http://localhost:8089/e2.wav\" type=\"audio/wav\"/></item>"
            + "</channel></rss>";
    /**
     * Action names carry the screen's id, while the extra prefix is the same for every manager, as
     * the Audio503347 SAVE below shows.
     */
    private static final String PREFIX = "com.example.laguenak.Audio503341.PlaylistManager.";
    private static final String EXTRA = "com.example.laguenak.PlaylistManager.extra.";
    private static final String FILE = "Audio503341_playlist.json";
    private static final String ERROR_503347 = "com.example.laguenak.Audio503347.PlaylistManager.broadcast.ERROR";

    private final AndroidHost host = new AndroidHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // The server starts with no paths; each test serves only what it needs, so the
        // unreachable-feed test has no feed at all.
        server = new TestServer(8089);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + event);
        }
        filter.addAction(ERROR_503347);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
        Audio503341_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Waits until a match is recorded, then returns it; because find returns the earliest match,
     * tests clear broadcasts wherever an older intent could get in the way.
     */
    private Intent awaitBroadcast(String event) {
        host.await(() -> find(event) != null);
        return find(event);
    }

    private Intent find(String event) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "broadcast." + event)) {
                return intent;
            }
        }
        return null;
    }

    private Intent command(String action) {
        // Every command names the same FILE.
        return new Intent(PREFIX + "action." + action, null, host.app, Audio503341_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /** The seed the screen hands its manager before EXPAND. */
    static Playlist seed() {
        // Uses the application from RuntimeEnvironment because this helper is static and has no
        // host; repeat mode is ALL_TRACKS.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(org.robolectric.RuntimeEnvironment.getApplication());
        builder.name = "Audio503341/playlist_1";
        builder.id = "com.dordevia.laguenak.Audio503341";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.build();
    }

    private Intent expand() {
        // The seed is made current before the intent is built, because EXPAND works on the
        // manager's current list using the four resource ids and the save flag.
        Audio503341_PlaylistManager.setCurrentPlaylist(seed());
        return command("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio503341_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio503341_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio503341_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio503341_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandFetchesTheFeedAndSaves() {
        server.serve("/podcast.xml", "application/rss+xml", FEED);
        Playlist seed = seed();
        AudioService service = host.service(AudioService.class);
        // The service plays the seed so that the test can check it is handed the expanded list.
        service.setPlaylist(seed);
        host.app.startService(expand());
        awaitBroadcast("PLAYLIST_EXPANDED");
        awaitBroadcast("PLAYLIST_SAVED");

        Playlist expanded = Audio503341_PlaylistManager.getCurrentPlaylist();
        assertTrue(expanded.hasSameKey(seed));
        // Episode 1 lands at index 3 of the five items, with its address, title and description
        // taken from the feed.
        assertEquals(5, expanded.size());
        AudioItem episode = expanded.getItem(3);
        assertEquals("http://localhost:8089/e1.wav", episode.uri);
        assertEquals("Episode 1", episode.title);
        assertEquals("The first", episode.description);
        assertTrue(episode.isDownloadable());
        // Item 2 is a live source.
        assertTrue(expanded.getItem(2).source.isLive());
        assertEquals(PlaylistStatus.SAVED, Audio503341_PlaylistManager.readStatus(host.app));
        // The service playing the list gets the expanded one.
        assertSame(expanded, service.getPlaylist());
    }

    @Test
    public void expandOfAnUnreachableFeedIsAnError() {
        // No feed is served, so the expand fails, and the status extra holds the enum name
        // ERROR_EXPANDING.
        host.app.startService(expand());
        Intent error = awaitBroadcast("ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheListAndLoadReadsItBack() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.name = "Audio503341/playlist_1";
        builder.id = "com.dordevia.laguenak.Audio503341";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = builder.fromResources(host.app, R.array.Audio503341_track_files, R.array.Audio503341_track_titles,
                R.array.Audio503341_track_descriptions, R.array.Audio503341_track_types).build();
        saved.setCurrentIndex(2);
        // Shuffle mode, current index 2 and item 1's year are set so that the load can show each
        // of them survived the save.
        saved.getItem(1).year = "1999";
        Audio503341_PlaylistManager.setCurrentPlaylist(saved);
        host.app.startService(command("SAVE"));
        // SAVED reports the file it wrote.
        assertEquals(FILE, awaitBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Clearing the current list means the list found after LOAD can only have come from the
        // file.
        Audio503341_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is 24 hours, so the file just written is fresh and loads with status FRESH.
        host.app.startService(command("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("com.dordevia.laguenak.Audio503341", awaitBroadcast("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio503341_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.hasSameKey(saved) && loaded.hasSameOrder(saved));
        assertEquals(2, loaded.currentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("1999", loaded.getItem(1).year);
        assertEquals(saved.getItem(0).source, loaded.getItem(0).source);
        assertEquals(PlaylistStatus.FRESH, Audio503341_PlaylistManager.readStatus(host.app));

        // Older than the max age.
        broadcasts.clear();
        // A 1 ms maximum age makes the file stale. The test waits for either outcome first, so a
        // wrong LOADED fails the assertion instead of leaving awaitBroadcast waiting.
        host.app.startService(command("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        host.await(() -> find("PLAYLIST_NOT_LOADED") != null || find("PLAYLIST_LOADED") != null);
        assertEquals(PlaylistStatus.STALE.name(), awaitBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void missingFileAndBadSavesAreReported() throws Exception {
        // With no file written yet, LOAD reports NOT_FOUND and sets no list.
        host.app.startService(command("LOAD"));
        assertEquals(PlaylistStatus.NOT_FOUND.name(), awaitBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio503341_PlaylistManager.getCurrentPlaylist());

        // Truncated JSON makes LOAD fail with ERROR_LOADING, and the loading flag must be cleared
        // afterwards.
        try (java.io.OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("{\"timestamp\":".getBytes());
        }
        broadcasts.clear();
        host.app.startService(command("LOAD"));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), awaitBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertTrue(!Audio503341_PlaylistManager.isLoadingOrExpanding(host.app));

        // No list is current here, so SAVE fails with ERROR_SAVING and clears its saving flag.
        host.app.startService(command("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), awaitBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertTrue(Audio503341_PlaylistManager.isSavingOrExpanding(host.app) == false);

        // Audio503347's manager, SAVE with no list handed over.
        broadcasts.clear();
        Audio503347_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(new Intent("com.example.laguenak.Audio503347.PlaylistManager.action.SAVE", null, host.app,
                Audio503347_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "Audio503347_playlist.json"));
        // Only Audio503347's error action can arrive here, and its status is also what readStatus
        // returns afterwards.
        host.await(() -> !broadcasts.isEmpty());
        assertEquals(ERROR_503347, broadcasts.get(0).getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio503347_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void cancelStopsARunningExpand() {
        // The held feed keeps the expand fetching, so CANCEL arrives mid-fetch; the release comes
        // after the cancel has settled.
        server.serve("/podcast.xml", "application/rss+xml", FEED.getBytes(), true);
        host.app.startService(expand());
        host.await(() -> Audio503341_PlaylistManager.isLoadingOrExpanding(host.app));
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio503341_PlaylistManager.class));
        host.settle();
        server.release.countDown();
        Intent error = awaitBroadcast("ERROR");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
        // After the cancel the manager still has a current list.
        assertNotNull(Audio503341_PlaylistManager.getCurrentPlaylist());
    }
}
