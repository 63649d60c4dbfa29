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
 * The fetch dialog shown with no track pending toasts through the screen's R19 runnable. The
 * screens whose track info runs through classes of their own take this path alike (a posted
 * runnable removes dialog 3 and toasts), so one stands for them; AllScreensTest opens every
 * screen's track info dialog.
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
        int position = 0;
        while (!launcher.getItemAtPosition(position).toString().equals("Audio 76131")) {
            position++;
        }
        ActivityController<? extends Activity> controller = runner.open(launcher, position);
        controller.get().showDialog(3);
        runner.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }
}
