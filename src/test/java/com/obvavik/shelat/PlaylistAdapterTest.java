/*
 * Builds a PlaylistAdapter over three tracks in a RecyclerView laid out at a fixed 480 by 800
 * size. It checks that every track gets a row showing its title and description, and that a tap
 * and a long press pass the row's position to the matching listener.
 */
package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a playlist, and what a tap and a long press on one report.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Both listeners append here, so one string comparison shows which callbacks fired and in what
     * order.
     */
    private final List<String> calls = new ArrayList<String>();

    @Test
    public void rowsShowTracksAndReportTapsAndLongPresses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist playlist = new Playlist.PlaylistBuilder("Test/playlist_1", "Test").addTracks(
            new String[] { "a.wav", "b.wav", "http://127.0.0.1/c.wav" }, new String[] { "A", "B", "C" },
            new String[] { "First", "Second", "Third" }, new String[] { "asset", "asset", "url" }).build();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                calls.add("click " + position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row));
        activity.setContentView(recycler);
        // The RecyclerView creates child rows only during measure and layout; the fixed 480 by 800
        // area must hold all three rows for the child-count check to pass.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(playlist.size(), recycler.getChildCount());
        View row = recycler.getChildAt(1);
        assertEquals(playlist.getItem(1).title, ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals(playlist.getItem(1).description, ((TextView) row.findViewById(R.id.row_description)).getText().toString());

        row.performClick();
        // The long press on row 2 must reach the context-menu listener with position 2, and the
        // tap listener must not fire for it.
        recycler.getChildAt(2).performLongClick();
        assertEquals("[click 1, menu 2]", calls.toString());
    }
}
