package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens whose track info runs through classes of their own (the 15 rewritten screens'
 * inner-class files, and the named helpers of 76165, 89685, 95398, 95896, 96528, 107513, 132625 and
 * 137933) show the "Unable to get track info" toast through their runnable that closes the fetch
 * dialog, when that dialog finds no track. AllScreensTest opens every screen's track info dialog.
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
    public void aFetchWithoutATrackToasts() throws Exception {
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
            ShadowToast.reset();
            controller.get().showDialog(3);
            runner.runUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(name, "Unable to get track info", ShadowToast.getTextOfLatestToast());
            controller.pause().stop().destroy();
        }
    }
}
