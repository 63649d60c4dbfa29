package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Every audio screen in the manifest, opened from the launcher: it lists its tracks, and a tap on
 * the first one plays it. A screen joins this test by being in the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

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
    public void everyScreenPlaysItsFirstTrack() throws Exception {
        List<String> failed = new ArrayList<>();
        ListView launcher = runner.launcher();
        for (int i = 0; i < launcher.getCount(); i++) {
            String screen = launcher.getItemAtPosition(i).toString();
            try {
                ActivityController<? extends Activity> controller = runner.open(launcher, i);
                Activity activity = controller.get();
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
                runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

                String first = ((TextView) AppRunner.row(activity, 0).findViewById(R.id.row_title)).getText().toString();
                AppRunner.row(activity, 0).performClick();
                runner.runUntil(() -> runner.audio.isPlaying());
                assertEquals(first, runner.audio.getCurrentItem().title);
                assertEquals(first, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
                controller.pause().stop().destroy();
            }
            catch (Exception | AssertionError e) {
                failed.add(screen + ": " + e);
            }
            // Stopped, so the next screen's first track (often the same tone) is played anew
            runner.audio.onStartCommand(new Intent(runner.audio.getStopAction()), 0, 0);
        }
        assertEquals("", String.join("\n", failed));
    }
}
