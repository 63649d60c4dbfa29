package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio95896 and Audio96528 run their track info through their own helper classes
 * (LoaderCallback and NoTrackInfoRunnable; Audio96528TrackInfoCallback and ToastErrorRunnable).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio95896Test {

    private AppRunner runner;
    private ActivityController<? extends AndromoActivity> controller;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        runner.stop();
    }

    @SuppressWarnings("unchecked")
    private AndromoActivity open(String title) throws Exception {
        ListView launcher = runner.launcher();
        int position = 0;
        while (!launcher.getItemAtPosition(position).toString().equals(title)) {
            position++;
        }
        controller = (ActivityController<? extends AndromoActivity>) runner.open(launcher, position);
        AndromoActivity screen = controller.get();
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler);
        runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return screen;
    }

    /* Shows the first row's track info, then asks for it again with nothing pending */
    private void trackInfoThenNone(AndromoActivity screen) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        AppRunner.row(screen, 0).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals(6, info.getGroupId());
        assertTrue(screen.onContextItemSelected(info));
        runner.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone 440 Hz", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());

        screen.showDialog(3);
        runner.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio95896ShowsTrackInfoThroughItsPieces() throws Exception {
        Audio95896 screen = (Audio95896) open("Audio 95896");
        trackInfoThenNone(screen);
        assertNull(screen.pendingTrack);
    }

    @Test
    public void audio96528ShowsTrackInfoThroughItsPieces() throws Exception {
        Audio96528 screen = (Audio96528) open("Audio 96528");
        trackInfoThenNone(screen);
        assertNull(screen.pendingTrackItem);
    }
}
