package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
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
 * The screens whose track info runs through classes of their own (the 15 rewritten screens' $17..$19
 * or pieces, and the named helpers of 76165, 89685, 95398, 95896, 96528, 107513, 132625 and 137933)
 * show an asset's track info through their R17 callback, and toast through their R19 runnable when
 * the fetch dialog finds no track.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoHelpersTest {

    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void trackInfoOfAnAssetIsShownAndAFetchWithoutATrackToasts() throws Exception {
        ListView launcher = runner.launcher();
        for (String name : new String[] {"Audio 76131", "Audio 76266", "Audio 93333", "Audio 93339", "Audio 95399",
                "Audio 95406", "Audio 102460", "Audio 129259", "Audio 132631", "Audio 136981",
                "Audio 137077", "Audio 141430", "Audio 153899", "Audio 153924", "Audio 154024",
                "Audio 76165", "Audio 89685", "Audio 95398", "Audio 95896", "Audio 96528", "Audio 107513",
                "Audio 132625", "Audio 137933"}) {
            int position = 0;
            while (!launcher.getItemAtPosition(position).toString().equals(name)) {
                position++;
            }
            ActivityController<? extends Activity> controller = runner.open(launcher, position);
            Activity screen = controller.get();
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

            ShadowDialog.reset();
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            AppRunner.row(screen, 0).createContextMenu(menu);
            MenuItem info = menu.getItem(0);
            assertEquals(6, info.getGroupId());
            assertTrue(screen.onContextItemSelected(info));
            runner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(name, "Tone 440 Hz", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());

            ShadowToast.reset();
            screen.showDialog(3);
            runner.runUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(name, "Unable to get track info", ShadowToast.getTextOfLatestToast());
            controller.pause().stop().destroy();
        }
    }
}
