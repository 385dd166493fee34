/*
 * Checks Playlist under Robolectric: index bounds and lookups, stepping under each repeat mode,
 * shuffling, and which lists and items count as the same. Each test builds fresh lists with
 * list(), so nothing carries over between tests.
 */
package com.dordevia.laguenak;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds count FILE items with URIs ending 0.wav, 1.wav and so on and titles T0, T1 and so on.
     * Count 0 gives an empty list, and the distinct URIs let indexOfUri find each item.
     */
    private static Playlist list(String key, int count) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new AudioItem("http://localhost:8089/" + i + ".wav", "T" + i, "", AudioItem.TrackType.FILE));
        }
        return new Playlist("Owner", key, items);
    }

    @Test
    public void indexRules() {
        Playlist playlist = list("k", 3);
        assertEquals(0, playlist.currentIndex());
        // An empty list has no current item, so its index is -1.
        assertEquals(-1, list("k", 0).currentIndex());
        // 5 is past the end of three items and -1 is below zero, and after both calls the index is
        // expected to be 0.
        playlist.setCurrentIndex(5);
        playlist.setCurrentIndex(-1);
        assertEquals(0, playlist.currentIndex());
        assertFalse(playlist.isValidIndex(3));
        assertNull(playlist.getItem(3));
        // Out of range, getItem gives null but getUri gives an empty string.
        assertEquals("", playlist.getUri(-1));
        assertTrue(playlist.isCurrentIndex(0) && !playlist.isCurrentIndex(1));
        assertEquals(2, playlist.indexOfUri("http://localhost:8089/2.wav"));
        assertEquals(-1, playlist.indexOfUri("other"));
        assertEquals(1, playlist.indexOf(playlist.getItem(1)));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = list("k", 2);
        // With the default repeat mode, stepping back from the first item and forward from the
        // last both return false and leave the index where it was.
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(1);
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.currentIndex());

        // ONE_TRACK replays the current item when it completes, but a manual skip from the last
        // item still returns false.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.currentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));

        // ALL_TRACKS wraps both ways: 1 steps forward to 0, and 0 steps back to 1.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.currentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.currentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItem() {
        // Forty items make it too unlikely for a shuffle to keep the original order, which the
        // hasSameOrder check relies on. The current item must stay the same object, so the index
        // follows it.
        Playlist playlist = list("k", 40);
        Playlist same = list("k", 40);
        playlist.setCurrentIndex(7);
        AudioItem current = playlist.getCurrent();
        playlist.shuffle();
        assertSame(current, playlist.getCurrent());
        assertFalse(playlist.hasSameOrder(same));
        assertTrue(playlist.hasSameOrder(playlist));
        assertEquals(40, playlist.size());
    }

    @Test
    public void keysNotItemsMakeTheSameList() {
        Playlist playlist = list("Audio503341/playlist_1", 3);
        assertTrue(playlist.hasSameKey(list("Audio503341/playlist_1", 0)));
        assertFalse(playlist.hasSameKey(list("Audio503347/playlist_2", 3)));
        assertFalse(playlist.hasSameKey(null));
        // A list built the same way with the same key is still not identical, so isIdentical asks
        // more than hasSameKey.
        assertFalse(playlist.isIdentical(list("Audio503341/playlist_1", 3)));
        assertFalse(AudioItem.areSame(AudioItem.empty(), playlist.getItem(0)));
        assertFalse(playlist.getItem(0).isSameTrack(null));
    }
}
