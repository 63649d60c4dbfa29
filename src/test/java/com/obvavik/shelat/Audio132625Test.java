package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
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
 * Audio132625 shows a bundled track's info through its own callback class, TrackInfoTaskCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio132625Test {

    @Test
    public void contextMenuShowsTheTrackInfoOfABundledTrack() throws Exception {
        AppRunner runner = new AppRunner();
        try {
            ListView launcher = runner.launcher();
            int position = 0;
            while (!launcher.getItemAtPosition(position).toString().equals("Audio 132625")) {
                position++;
            }
            ActivityController<?> controller = runner.open(launcher, position);
            Audio132625 screen = (Audio132625) controller.get();
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            AppRunner.row(screen, 0).createContextMenu(menu);
            MenuItem info = null;
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getGroupId() == 6) {
                    info = menu.getItem(i);
                }
            }
            assertTrue(screen.onContextItemSelected(info));
            runner.runUntil(() -> screen.showingTrackInfo);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Tone 440 Hz", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            controller.pause().stop().destroy();
        }
        finally {
            runner.stop();
        }
    }
}
