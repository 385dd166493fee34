/*
 * Tests for AudioCacheService, driven by start intents while a local broadcast receiver records
 * every intent the cache sends. setUp serves three paths: a plain file, one flagged true that the
 * cancel test releases through server.release, and one sent with an HTML content type. It then
 * listens for eight cache broadcast actions and obtains the service. The tests cover a download
 * with autoplay and a repeat of it, a cancel and three kinds of failure, a delete that succeeds,
 * one that fails and one that finishes after onDestroy, and saving, loading and merging cache
 * maps. received and last search the recorded broadcasts by action suffix.
 */
package com.dordevia.laguenak;

import android.app.PendingIntent;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The content does not matter; only its length is compared with the file written to disk.
     */
    private static final byte[] AUDIO = "not really audio, but bytes".getBytes(StandardCharsets.UTF_8);

    private final AndroidHost host = new AndroidHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    private TestServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Unlike the screen tests this uses port 0, so every address is built with server.url.
        server = new TestServer(0).serve("/a.mp3", "audio/mpeg", AUDIO, false)
                .serve("/held.mp3", "audio/mpeg", AUDIO, true)
                .serve("/page.mp3", "text/html", AUDIO, false);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction("com.example.laguenak.AudioCache.broadcast." + action);
        }
        // An IntentFilter must list every category an intent carries, so adding CATEGORY_DEFAULT
        // lets intents that carry it match; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Matching on the dot plus the name means "ERROR" matches an action ending in ".ERROR" but not
     * one ending in "XERROR"; returns false when nothing has been recorded.
     */
    private boolean received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the whole list and keeps the final match, so after several errors it returns the
     * newest; returns null when there is none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + action)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * The autoplay flag comes from whether a PendingIntent was given, so null sends false along
     * with a null intent extra.
     */
    private void startDownload(String uri, PendingIntent autoplay) {
        Intent intent = new Intent(AudioCacheService.INTENT_CMD_DOWNLOAD, null, host.app, AudioCacheService.class);
        intent.putExtra(AudioCacheService.INTENT_EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.INTENT_EXTRA_AUTOPLAY, autoplay != null);
        intent.putExtra(AudioCacheService.INTENT_EXTRA_AUTOPLAY_INTENT, autoplay);
        host.app.startService(intent);
    }


    @Test
    public void downloadFetchesTheFileAndFiresAutoplay() throws Exception {
        String uri = server.url("/a.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 1, new Intent("autoplay"), 0);
        startDownload(uri, autoplay);
        host.await(() -> received("DOWNLOADED"));
        // The progress broadcasts must have arrived alongside DOWNLOADED.
        assertTrue(received("DOWNLOADING") && received("STATUS_CHANGE"));
        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // A completed download is pinned.
        assertTrue(item.pinned);
        // The path is built from the item's fileName, and the download is checked by byte count
        // only.
        assertTrue(Files.readAllBytes(new File(cache.getCachePath(item.fileName)).toPath()).length == AUDIO.length);
        // Autoplay is confirmed by the PendingIntent's broadcast being the first one the
        // application recorded.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request for the same address, without autoplay, reports ALREADY_IN_CACHE and
        // leaves the service out of the foreground.
        startDownload(uri, null);
        host.settle();
        assertTrue(received("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelledAndFailedDownloadsEndTheirRequest() {
        // The held path keeps the transfer open, so the download is still running and shows a
        // foreground notification when the cancel arrives.
        String held = server.url("/held.mp3");
        startDownload(held, null);
        host.await(() -> received("DOWNLOADING"));
        assertTrue(shadowOf(cache).getLastForegroundNotification() != null);
        cache.cancelDownload(held);
        host.settle();
        // The release comes only after the cancel has settled, so the transfer ends under the
        // cancel: the state becomes CANCELLED and no file is left behind.
        server.release.countDown();
        host.await(() -> cache.getCacheItem(held).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getCachePath(held)).exists());

        // Three failures: a path the server does not serve, a path sent as HTML, and a loopback
        // port with no server on it.
        for (String uri : new String[]{server.url("/missing.mp3"), server.url("/page.mp3"), "http://127.0.0.1:1/a.mp3"}) {
            // Clearing before each address ensures the ERROR found belongs to that address.
            broadcasts.clear();
            startDownload(uri, null);
            host.await(() -> received("ERROR"));
            Intent error = last("ERROR");
            // Each error names the failing address and carries a non-empty message, and the item's
            // state becomes ERROR.
            assertEquals(uri, error.getStringExtra(AudioCacheService.INTENT_EXTRA_FILE));
            assertTrue(error.getStringExtra(AudioCacheService.INTENT_EXTRA_ERROR).length() > 0);
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String uri = server.url("/a.mp3");
        startDownload(uri, null);
        host.await(() -> received("DOWNLOADED"));
        File file = new File(cache.getCachePath(uri));

        // The same delete intent is sent three times below.
        Intent delete = new Intent(AudioCacheService.INTENT_CMD_DELETE, null, host.app, AudioCacheService.class);
        delete.putExtra(AudioCacheService.INTENT_EXTRA_FROM_URI, uri);
        host.app.startService(delete);
        host.await(() -> received("DELETED"));
        assertFalse(file.exists());
        // Deleting also unpins the item.
        assertFalse(cache.getCacheItem(uri).pinned);

        broadcasts.clear();
        startDownload(uri, null);
        host.await(() -> received("DOWNLOADED"));
        // The file is replaced by a non-empty directory so the delete fails; the error text must
        // be unable_to_delete_file formatted with that path.
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
        host.app.startService(delete);
        host.await(() -> received("ERROR"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, file.getPath()),
                last("ERROR").getStringExtra(AudioCacheService.INTENT_EXTRA_ERROR));

        // A delete that ends after the service is gone still ends.
        assertTrue(new File(file, "inside").delete());
        // The override collects AsyncTask runnables instead of running them, so the delete's
        // background work runs only after onDestroy, and DELETED must still arrive.
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        host.app.startService(delete);
        host.settle();
        cache.onDestroy();
        tasks.forEach(Runnable::run);
        host.await(() -> received("DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void cacheMapsAreSavedLoadedAndMerged() {
        String uri = server.url("/a.mp3");
        // What the unnamed cache gathered before a name is chosen is kept.
        cache.setItemComplete(server.url("/kept.mp3"), true);
        // Naming the cache must keep the item that was pinned before the name was chosen.
        cache.selectCache("audio_cache.dat");
        host.settle();
        assertTrue(cache.getCacheItem(server.url("/kept.mp3")).pinned);
        startDownload(uri, null);
        host.await(() -> received("DOWNLOADED"));

        // With no filename extra, SAVE writes the selected name, audio_cache.dat.
        Intent save = new Intent(AudioCacheService.INTENT_CMD_SAVE_CACHE, null, host.app, AudioCacheService.class);
        host.app.startService(save);
        host.await(() -> received("SAVED"));
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // Another screen's cache file is folded into the current one and then removed.
        AudioCacheService.registerCache("other.dat", AudioCacheService.getCache("audio_cache.dat"));
        host.app.startService(save.putExtra(AudioCacheService.INTENT_EXTRA_FILENAME, "other.dat"));
        host.await(() -> host.app.getFileStreamPath("other.dat").exists());
        // It is unregistered before the merge, so loadAndMerge has only the file to read.
        AudioCacheService.registerCache("other.dat", null);
        broadcasts.clear();
        cache.loadAndMerge("other.dat");
        host.await(() -> received("LOADED"));
        // The merged file is deleted afterwards, and the downloaded item stays pinned in the
        // current map.
        host.await(() -> !host.app.getFileStreamPath("other.dat").exists());
        assertTrue(cache.getCacheItem(uri).pinned);

        // A merged or missing name is not asked for again.
        broadcasts.clear();
        cache.loadAndMerge("other.dat");
        cache.loadAndMerge("none.dat");
        host.settle();
        // No service was started for either name.
        assertTrue(shadowOf(host.app).peekNextStartedService() == null);

        // A plain LOAD restores the DOWNLOADED state of the item saved earlier.
        Intent load = new Intent(AudioCacheService.INTENT_CMD_LOAD_CACHE, null, host.app, AudioCacheService.class);
        host.app.startService(load);
        host.await(() -> received("LOADED"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
    }
}
