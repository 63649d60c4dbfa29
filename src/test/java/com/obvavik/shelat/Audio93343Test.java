/*
 * Opens Audio93343 from the launcher list through AppRunner and waits for its first rows. It then
 * shares row 0 through its long-press menu and checks the send intent. tearDown closes the screen
 * and stops the runner.
 */
package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Audio93343's context menu works on the first track too: its item id, the row position, is 0.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93343Test {

    private AppRunner runner;
    private ActivityController<Audio93343> controller;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        runner.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void contextMenuSharesTheFirstTrack() throws Exception {
        ListView launcher = runner.launcher();
        int position = 0;
        // Walks the launcher rows to the Audio 93343 label, which must be in the list.
        while (!launcher.getItemAtPosition(position).toString().equals("Audio 93343")) {
            position++;
        }
        controller = (ActivityController<Audio93343>) runner.open(launcher, position);
        Audio93343 screen = controller.get();
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler);
        // The adapter is null until the playlist loads, so both checks are needed before rows are
        // read.
        runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        AppRunner.row(screen, 0).createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            // Share is group 4; the last matching item is kept, and null would reach the screen if
            // none matched.
            if (menu.getItem(i).getGroupId() == 4) {
                share = menu.getItem(i);
            }
        }
        assertTrue(screen.onContextItemSelected(share));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A track shared by this screen reads Listening to and its title, with no URL after it.
        assertEquals("Listening to Tone 440 Hz", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
