/*
 * Starts the app from the launch intent the package manager returns, prints the title and list
 * rows, then drives the launcher's list and options menu. The expected row count comes from the
 * manifest's activities. Each clicked row's started activity is matched against its title string.
 * The first menu item must start PreferencesActivity.
 */
package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app as a launcher does (its MAIN/LAUNCHER intent) and prints what the screen shows;
 * checks that it lists the manifest's audio screens and opens the one tapped, and that its menu
 * opens the preferences screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherListsAndOpensTheScreensInTheManifest() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = pm.getLaunchIntentForPackage(pkg);
        Activity activity = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The list is taken as the first child of the content frame; any other first view fails
        // the cast.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        System.out.println(activity.getTitle());
        for (int i = 0; i < list.getCount(); i++)
            System.out.println("  " + list.getItemAtPosition(i));

        int screens = 0;
        // Only names ending in .Audio and digits count, e.g. com.obvavik.shelat.Audio76130, so the
        // list must hold one row per such screen.
        for (ActivityInfo info : pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities)
            if (info.name.matches(".*\\.Audio\\d+"))
                screens++;
        assertEquals(screens, list.getCount());
        Resources res = activity.getResources();
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            // getNextStartedActivity removes the intent it returns, so each pass reads the one its
            // own click started.
            String screen = shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
            // For Audio76130 the short name is .Audio76130; dropping the dot gives the resource
            // Audio76130_activity_title, whose text must equal the row.
            int title = res.getIdentifier(screen.substring(1) + "_activity_title", "string", pkg);
            assertEquals(res.getString(title), list.getItemAtPosition(i).toString());
        }

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals(PreferencesActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
