/*
 * Robolectric tests of the Audio503341 playlist screen, fed by a feed served on a local port. They
 * cover the list, the transport buttons, the seek bar and time labels, the repeat and shuffle
 * modes, sharing, row actions, and state kept across relaunch and rotation. Each test works
 * through ScreenDriver as a user would and reads AudioService for the resulting playback state.
 * open() launches the screen and waits for all five rows. It is reused to relaunch after the
 * previous controller is destroyed, which is how saved list and mode state are exercised.
 */
package com.dordevia.laguenak;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio503341Test {
    private final AndroidHost host = new AndroidHost();
    private TestServer server;
    private ActivityController<Audio503341> controller;
    private Audio503341 screen;
    private ScreenDriver user;

    @Before
    public void setUp() throws Exception {
        AudioServiceTest.mediaDevice();
        server = new TestServer(8089).serve("/podcast.xml", "application/rss+xml", PlaylistManagerTest.FEED);
        open();
    }

    private void open() {
        controller = host.launch(Audio503341.class);
        screen = controller.get();
        user = new ScreenDriver(host, screen);
        // The tests assume the feed's five rows, and the row indexes below rely on this.
        host.await(() -> user.rows().getChildCount() == 5);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Reads which drawable resource the ImageView was created from, so the repeat icon can be
     * compared with resource ids.
     */
    private int resourceOf(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theScreenOpensWithItsList() {
        assertEquals("Morning Playlist", screen.getTitle().toString());
        assertEquals("Morning Tone", user.rowTitle(0));
        assertEquals("Episode 2", user.rowTitle(4));
        assertTrue(user.shown(R.id.play) && !user.shown(R.id.pause));
        assertEquals("0:00", user.text(R.id.time_current));
        assertTrue(service().isStopped());
    }

    @Test
    public void rowsAndButtonsDrivePlayback() {
        user.tapRow(1);
        assertEquals("Harbour Song", user.text(R.id.track_title));
        assertTrue(user.shown(R.id.pause) && !user.shown(R.id.play));
        assertEquals("0:05", user.text(R.id.time_total));
        assertTrue(user.rows().getChildAt(1).isSelected());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The bar's max is the track length in ms, 5000, matching the 0:05 total. Progress 3000,
        // sent as from the user, must move playback to within 500 ms of 3000 and show 0:03.
        assertEquals(5000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertTrue(Math.abs(service().getPosition() - 3000) < 500);
        assertEquals("0:03", user.text(R.id.time_current));

        user.click(R.id.pause);
        assertTrue(service().isPaused() && user.shown(R.id.play));
        int pausedAt = service().getPosition();
        user.click(R.id.play);
        assertTrue(service().isPlaying());
        // Resuming must continue from the paused position, within 500 ms of drift, rather than
        // restart. The message prints both positions on failure.
        assertTrue(pausedAt + " " + service().getPosition(), service().getPosition() >= pausedAt && service().getPosition() < pausedAt + 500);

        user.click(R.id.next);
        assertEquals("Laguenak Live", user.text(R.id.track_title));
        user.click(R.id.prev);
        assertEquals("Harbour Song", user.text(R.id.track_title));
        user.choose(R.id.stop);
        assertTrue(service().isStopped() && user.shown(R.id.play));
        assertEquals("0:00", user.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() {
        // Each tap on the repeat indicator moves to the next mode, from off to one track to all.
        // The toast, the icon and the options menu each confirm the step.
        user.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", user.lastToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, resourceOf(R.id.indicator_repeat));
        user.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", user.lastToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, resourceOf(R.id.indicator_repeat));
        assertTrue(user.options().findItem(R.id.repeat_mode_all).isChecked());

        user.tapRow(3);
        AudioItem current = service().getCurrentItem();
        user.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", user.lastToast());
        assertTrue(user.options().findItem(R.id.shuffle_mode_on).isChecked());
        // Turning shuffle on keeps the track that was playing as the playlist's current item.
        assertEquals(current.uri, service().getPlaylist().getCurrent().uri);

        user.choose(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        user.choose(R.id.repeat_mode_single);

        // Destroying and relaunching the screen checks that the repeat and shuffle modes outlive
        // the activity.
        controller.pause().stop().destroy();
        open();
        assertTrue(user.options().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(user.options().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void theListIsExpandedOnceThenLoadedAndRefreshedOnRequest() {
        // The first launch expands the feed and writes the list to this app file.
        assertTrue(host.app.getFileStreamPath("Audio503341_playlist.json").exists());
        controller.pause().stop().destroy();
        // With the server closed, the relaunch can only show rows from the saved file, and the
        // later refresh cannot reach the feed.
        server.close();

        // The saved list is loaded, so the feed is not needed now.
        open();
        assertEquals("Episode 1", user.rowTitle(3));

        Menu menu = user.options();
        assertNotNull(menu.findItem(R.id.refresh));
        menu.performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded while the refresh runs and collapses when
        // it ends. The stored status then records that expanding failed.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.await(() -> !menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio503341_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        user.choose(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the text before the first " (" is compared, since the rest of the bundled tone's
        // share text is not fixed here.
        assertEquals("Listening to Morning Tone", send.getStringExtra(Intent.EXTRA_TEXT).split(" \\(")[0]);

        user.tapRow(2);
        user.choose(R.id.share);
        assertEquals("Listening to Laguenak Live http://localhost:8089/live",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsAndRowActionsControlPlayback() {
        user.choose(R.id.goto_current_track);
        assertEquals("No track is playing", user.lastToast());

        user.chooseRowAction(1, 14);
        assertTrue(service().isPlaying());
        // Row 0 is not the playing row, so it must not offer the action that is used on row 1
        // next.
        assertFalse(user.offers(0, 16));
        user.chooseRowAction(1, 16);
        assertTrue(service().isPaused());
        user.chooseRowAction(1, 14);
        user.chooseRowAction(1, 17);
        assertTrue(service().isStopped());
    }

    @Test
    public void rotationKeepsTheListAndThePausedTrack() {
        user.tapRow(4);
        user.click(R.id.pause);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // The activity is rebuilt from the saved Bundle with the same intent, as a rotation would
        // do, so a new driver is needed for the new activity.
        controller = org.robolectric.Robolectric.buildActivity(Audio503341.class, screen.getIntent()).setup(state);
        screen = controller.get();
        user = new ScreenDriver(host, screen);
        host.await(() -> user.rows().getChildCount() == 5);
        assertTrue(user.rows().getChildAt(4).isSelected());
        assertEquals("Episode 2", user.text(R.id.track_title));
        assertTrue(user.shown(R.id.play) && service().isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After 600 ms of main-looper time with the track paused, the current-time label is
        // expected to be INVISIBLE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }
}
