/*
 * Opens the launcher's first entry through AppRunner and checks that the toolbar shows that
 * entry's text as its title, with Up enabled. It then taps Up and checks that this starts the
 * launcher's activity and finishes the screen.
 */
package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A screen opened from the launcher shows its title and Up in the toolbar; Up leads back to the
 * launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    @Test
    public void upLeadsToTheLauncher() throws Exception {
        AppRunner runner = new AppRunner();
        ListView launcher = runner.launcher();
        // Only the first entry is checked here.
        Activity screen = runner.open(launcher, 0).get();

        ActionBar toolbar = ((AppCompatActivity) screen).getSupportActionBar();
        assertEquals(launcher.getItemAtPosition(0).toString(), toolbar.getTitle().toString());
        assertTrue((toolbar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // clickMenuItem reports whether the screen handled the home item.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(launcher.getContext().getClass().getName(),
            shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Destroys the bound services and stops the local server, freeing port 18130 for the next
        // test.
        runner.stop();
    }
}
