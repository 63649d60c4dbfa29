package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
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
 * Audio137933's track info runs through its own helper classes (Audio137933AssetInfoCallback,
 * TrackInfoMissingRunnable), which fill this screen's fields.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio137933Test {

    private AppRunner runner;
    private ActivityController<Audio137933> controller;
    private Audio137933 screen;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        runner = new AppRunner();
        ListView launcher = runner.launcher();
        int position = 0;
        while (!launcher.getItemAtPosition(position).toString().equals("Audio 137933")) {
            position++;
        }
        controller = (ActivityController<Audio137933>) runner.open(launcher, position);
        screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        runner.stop();
    }

    @Test
    public void trackInfoOfAnAssetIsShownAndAFetchWithoutATrackToasts() {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        AppRunner.row(screen, 0).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals(6, info.getGroupId());
        assertTrue(screen.onContextItemSelected(info));
        runner.runUntil(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone 440 Hz", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // The fetch is over: nothing is left to restart after a restore
        assertNull(screen.trackInfoItem);

        screen.showDialog(3);
        runner.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
