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
 * Audio107513's own track-info branch: its lookup answers through its named helper classes
 * (FinalTrackInfoCallback and the others), not through inline ones.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio107513Test {

    @Test
    public void contextMenuShowsTrackInfoOfAnAssetTrack() throws Exception {
        AppRunner runner = new AppRunner();
        ListView launcher = runner.launcher();
        int position = 0;
        while (!launcher.getItemAtPosition(position).toString().equals("Audio 107513")) {
            position++;
        }
        ActivityController<?> controller = runner.open(launcher, position);
        Audio107513 screen = (Audio107513) controller.get();
        runner.runUntil(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter() != null);

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        AppRunner.row(screen, 1).createContextMenu(menu);
        MenuItem trackInfo = menu.getItem(0);
        assertEquals("Track info", trackInfo.getTitle().toString());
        screen.onContextItemSelected(trackInfo);
        runner.runUntil(() -> screen.showingTrackInfo);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertEquals("Tone 660 Hz", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Two seconds of a 660 Hz tone.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        controller.pause().stop().destroy();
        runner.stop();
    }
}
