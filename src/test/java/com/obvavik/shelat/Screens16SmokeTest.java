package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/* TEMPORARY (screens16 helper): deleted before the report */
@RunWith(RobolectricTestRunner.class)
public class Screens16SmokeTest {

    @Test
    public void screens() throws Exception {
        StringBuilder log = new StringBuilder();
        for (String name : new String[] {"Audio 161483", "Audio 161507", "Audio 165126", "Audio 165127", "Audio 166939", "Audio 461472"}) {
            AppRunner runner = new AppRunner();
            try {
                ListView launcher = runner.launcher();
                int position = 0;
                while (!launcher.getItemAtPosition(position).toString().equals(name)) position++;
                ActivityController<? extends Activity> controller = runner.open(launcher, position);
                Activity s = controller.get();
                android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) s.findViewById(R.id.recycler);
                runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
                AppRunner.row(s, 0).performClick();
                runner.runUntil(() -> runner.audio.isPlaying());
                log.append(name).append(": title=").append(((TextView) s.findViewById(R.id.track_title)).getText())
                    .append(" total=").append(((TextView) s.findViewById(R.id.time_total)).getText());
                s.findViewById(R.id.pause).performClick();
                runner.runUntil(() -> runner.audio.isPaused());
                s.findViewById(R.id.play).performClick();
                runner.runUntil(() -> runner.audio.isPlaying());
                s.findViewById(R.id.next).performClick();
                runner.runUntil(() -> runner.audio.isPlaying() && ((TextView) s.findViewById(R.id.track_title)).getText().toString().equals("Tone 660 Hz"));
                s.findViewById(R.id.prev).performClick();
                runner.runUntil(() -> runner.audio.isPlaying() && ((TextView) s.findViewById(R.id.track_title)).getText().toString().equals("Tone 440 Hz"));
                SeekBar seekBar = (SeekBar) s.findViewById(R.id.seekbar);
                shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
                runner.runUntil(() -> seekBar.getProgress() == 1000);
                log.append(" seek=").append(((TextView) s.findViewById(R.id.time_current)).getText());
                s.findViewById(R.id.indicator_shuffle).performClick();
                runner.runUntil(() -> true);
                log.append(" shuffle=").append(ShadowToast.getTextOfLatestToast());
                s.findViewById(R.id.indicator_repeat).performClick();
                runner.runUntil(() -> true);
                log.append(" repeat=").append(ShadowToast.getTextOfLatestToast());
                MenuBuilder options = new MenuBuilder(s);
                s.onCreateOptionsMenu(options);
                assertTrue(s.onOptionsItemSelected(options.findItem(R.id.share)));
                Intent send = shadowOf(s).getNextStartedActivity();
                log.append(" share=").append(send.getStringExtra(Intent.EXTRA_TEXT));
                assertTrue(s.onOptionsItemSelected(options.findItem(R.id.stop)));
                runner.runUntil(() -> runner.audio.isStopped());
                assertTrue(s.onOptionsItemSelected(options.findItem(R.id.goto_current_track)));
                runner.runUntil(() -> true);
                log.append(" goto=").append(ShadowToast.getTextOfLatestToast());
                ContextMenuBuilder menu = new ContextMenuBuilder(s);
                AppRunner.row(s, 0).createContextMenu(menu);
                MenuItem info = null;
                log.append(" ctx=[");
                for (int i = 0; i < menu.size(); i++) {
                    log.append(menu.getItem(i).getGroupId()).append(':').append(menu.getItem(i).getTitle()).append(',');
                    if (menu.getItem(i).getGroupId() == 6) info = menu.getItem(i);
                }
                log.append("]");
                Dialog before = ShadowDialog.getLatestDialog();
                assertTrue(s.onContextItemSelected(info));
                try { runner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before); } catch (AssertionError e) { log.append(" NO-INFO-DIALOG"); }
                Dialog d = ShadowDialog.getLatestDialog();
                if (d instanceof AlertDialog) log.append(" info=").append(((TextView) d.findViewById(R.id.title_text)).getText());
                controller.pause().stop().destroy();
            }
            catch (Exception | AssertionError e) {
                log.append(" FAILED ").append(e);
                e.printStackTrace();
            }
            finally {
                runner.stop();
            }
            log.append('\n');
        }
        System.out.println("S16LOG\n" + log);
    }
}
