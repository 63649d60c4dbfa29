package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio76165's own track-info branch: it starts its lookup tasks through a field of the base
 * task type.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio76165Test {

    @Test
    public void contextMenuShowsTrackInfoOfAnAssetTrack() throws Exception {
        AppRunner runner = new AppRunner();
        ListView launcher = runner.launcher();
        int position = 0;
        while (!launcher.getItemAtPosition(position).toString().equals("Audio 76165")) {
            position++;
        }
        ActivityController<?> controller = runner.open(launcher, position);
        Audio76165 screen = (Audio76165) controller.get();
        runner.runUntil(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter() != null);

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        AppRunner.row(screen, 0).createContextMenu(menu);
        MenuItem trackInfo = menu.getItem(0);
        assertEquals("Track info", trackInfo.getTitle().toString());
        screen.onContextItemSelected(trackInfo);
        runner.runUntil(() -> screen.showingTrackInfo);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertEquals("Tone 440 Hz", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        controller.pause().stop().destroy();
        runner.stop();
    }
}
