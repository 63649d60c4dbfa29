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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio95398 runs its track info through its own helper classes (Audio95398AssetInfoCallback,
 * and ClearTrackInfo when nothing is pending).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio95398Test {

    private AppRunner runner;
    private ActivityController<Audio95398> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        runner.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void showsTrackInfoThroughItsHelpers() throws Exception {
        runner = new AppRunner();
        ListView launcher = runner.launcher();
        int position = 0;
        while (!launcher.getItemAtPosition(position).toString().equals("Audio 95398")) {
            position++;
        }
        controller = (ActivityController<Audio95398>) runner.open(launcher, position);
        Audio95398 screen = controller.get();
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler);
        runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        AppRunner.row(screen, 0).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals(6, info.getGroupId());
        assertTrue(screen.onContextItemSelected(info));
        runner.runUntil(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone 440 Hz", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertNull(screen.trackInfoItem);

        screen.showDialog(3);
        runner.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
