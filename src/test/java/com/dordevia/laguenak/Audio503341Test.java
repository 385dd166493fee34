package com.dordevia.laguenak;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio503341Test {
    private final AndroidHost host = new AndroidHost();
    private TestServer server;
    private ActivityController<Audio503341> controller;
    private Audio503341 screen;

    @Before
    public void setUp() throws Exception {
        AudioServiceTest.mediaDevice();
        server = new TestServer(8089).serve("/podcast.xml", "application/rss+xml", PlaylistManagerTest.FEED);
        controller = host.launch(Audio503341.class);
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private RecyclerView rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theScreenOpensWithItsList() {
        assertEquals("Morning Playlist", screen.getTitle().toString());
        RecyclerView list = rows();
        assertEquals(5, list.getChildCount());
        assertEquals("Morning Tone", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 2", ((TextView) list.getChildAt(4).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aRowTapPlaysThatTrack() {
        rows().getChildAt(1).performClick();
        host.settle();
        assertEquals("Harbour Song", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(rows().getChildAt(1).isSelected());
    }
}
