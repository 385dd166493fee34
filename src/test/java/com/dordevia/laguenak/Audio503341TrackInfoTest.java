/*
 * Robolectric tests of the Audio503341 track-info dialogs for a live stream, a served song and a
 * bundled tone, including cancelling the fetch and rotating while it runs. setUp adds a
 * status-page handler to the test server. The handler counts requests, can block on a latch and
 * answers with statusPage, so a test can change the page, hold a fetch open and count the fetches
 * each action causes. openInfo picks the info row action and waits for the finished dialog. close
 * removes it, and rotate rebuilds the activity from saved state.
 */
package com.dordevia.laguenak;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio503341TrackInfoTest {
    /**
     * The expected dialog text joins its lines with the platform separator, so the assertions
     * build it the same way.
     */
    private static final String NL = System.getProperty("line.separator");

    private final AndroidHost host = new AndroidHost();
    private final AtomicInteger statusRequests = new AtomicInteger();
    private final java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
    /**
     * hold and statusPage are written on the test thread and read on the server's handler thread,
     * which is why they are volatile.
     */
    private volatile boolean hold;
    /**
     * The expectations read the comma fields in order: 12 as listeners, 30 as peak, 100 as max, 25
     * as unique and 128 as the bitrate in kbps. The last field appears under the title after a
     * blank line.
     */
    private volatile String statusPage = "<html><body>12,1,30,100,25,128,Night Song</body></html>";
    private TestServer server;
    private ActivityController<Audio503341> controller;
    private Audio503341 screen;
    private ScreenDriver user;

    @Before
    public void setUp() throws Exception {
        AudioServiceTest.mediaDevice();
        server = new TestServer(8089).serve("/podcast.xml", "application/rss+xml", PlaylistManagerTest.FEED);
        server.server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            try {
                // While hold is set, each request waits on held until the test or tearDown counts
                // it down.
                if (hold) {
                    held.await();
                }
            } catch (InterruptedException e) {
                // An interrupted wait ends the exchange without sending any response.
                return;
            }
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        controller = host.launch(Audio503341.class);
        screen = controller.get();
        user = new ScreenDriver(host, screen);
        host.await(() -> user.rows().getChildCount() == 5);
    }

    @After
    public void tearDown() {
        // Releases any handler still held before the server closes, so no request thread stays
        // blocked.
        held.countDown();
        server.close();
    }

    private Dialog openInfo(int row) {
        user.chooseRowAction(row, 6);
        // A ProgressDialog is shown first while fetching. The latest dialog being a showing dialog
        // of another kind means the fetch has finished.
        host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Robolectric prepares a managed dialog only when it creates it, where Android prepares it
     * at every showDialog; removing the closed info makes the next one a fresh dialog.
     */
    private void close(Dialog info) {
        info.dismiss();
        screen.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aLiveStreamShowsTheServerStatus() {
        Dialog info = openInfo(2);
        assertTrue(info.isShowing());
        assertEquals("Laguenak Live" + NL + NL + "Night Song", text(info, R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 12 (unique 25)" + NL + "Peak listeners: 30" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("The live stream", text(info, R.id.description_text));
    }

    @Test
    public void aServerWithoutAStatusPageIsRememberedAsBad() {
        statusPage = "<html><body>Not here</body></html>";
        Dialog info = openInfo(2);
        assertEquals("Laguenak Live", text(info, R.id.title_text));
        assertEquals(android.view.View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The stream's URL is recorded as having no usable status page. The second open must reuse
        // that record, so the request count stays at 1.
        assertEquals("http://localhost:8089/live", screen.lastBadHtml);
        close(info);

        openInfo(2);
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void filesAndAssetsShowTheirTrack() {
        // Tags are attached to the song's data source through ScreenDriver before the dialog reads
        // them.
        ScreenDriver.tag(DataSource.toDataSource("http://localhost:8089/song.wav"), "Harbour Band", "Tides", "2001");
        // Every asset descriptor reads as one source, so the bundled tone's tags can be given.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ScreenDriver.tag(DataSource.toDataSource("asset"), "Laguenak", "Tones", "2020");
        Dialog info = openInfo(1);
        assertEquals("Harbour Song", text(info, R.id.title_text));
        assertEquals("Harbour Band", text(info, R.id.artist_text));
        assertEquals("Tides", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        close(info);
        info = openInfo(0);
        assertEquals("A short tone bundled with the app", text(info, R.id.description_text));
        assertEquals("Laguenak", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        close(info);

        host.service(AudioService.class).getPlaylist().getItem(0).uri = "nothing.wav";
        user.chooseRowAction(0, 6);
        host.settle();
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void cancellingTheFetchShowsNothing() throws Exception {
        hold = true;
        user.chooseRowAction(2, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The progress dialog is cancelled while the request is still held, and only then is the
        // handler released.
        progress.cancel();
        held.countDown();
        // The real sleep gives the server thread time to answer before settling. A result arriving
        // after the cancel would then have reached the screen, and the two null checks would catch
        // it.
        Thread.sleep(300);
        host.settle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    /**
     * Android shows the managed dialogs that were showing again after a rotation; Robolectric
     * does not, so the test does it for the dialog that was up.
     */
    private Audio503341 rotate(int showingDialog) {
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio503341.class, screen.getIntent()).setup(state);
        screen = controller.get();
        screen.showDialog(showingDialog);
        host.settle();
        return screen;
    }

    @Test
    public void aRotationFetchesAgainOrReopensTheInfo() {
        hold = true;
        user.chooseRowAction(2, 6);
        // The first request is confirmed to be held before rotating.
        host.await(() -> statusRequests.get() == 1);
        rotate(3);
        // The rotated screen starts its own fetch, so a second request arrives while the first is
        // still held.
        host.await(() -> statusRequests.get() == 2);
        held.countDown();
        host.await(() -> shadowOf(screen).getDialogById(2) != null);

        // With the info showing, a rotation must show it again from saved state without another
        // status request.
        rotate(2);
        Dialog again = shadowOf(screen).getDialogById(2);
        assertTrue(again.isShowing());
        assertEquals("Laguenak Live" + NL + NL + "Night Song", text(again, R.id.title_text));
        assertEquals(2, statusRequests.get());

        // A bundled track's fetch starts again while the rotated screen's list is still loading.
        close(again);
        user = new ScreenDriver(host, screen);
        host.await(() -> user.rows().getChildCount() == 5);
        java.util.List<Runnable> tasks = new java.util.ArrayList<>();
        // AsyncTasks are queued instead of run, so the fetch started before the rotation only
        // executes after it.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        user.chooseRowAction(0, 6);
        rotate(3);
        // Tasks run first-in, first-out, and any task queued while draining also runs.
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
        }
        host.await(() -> shadowOf(screen).getDialogById(2) != null);
        assertEquals("Morning Tone", text(shadowOf(screen).getDialogById(2), R.id.title_text));
    }
}
