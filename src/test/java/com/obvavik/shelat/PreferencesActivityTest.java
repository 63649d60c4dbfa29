/*
 * Checks under Robolectric that clicking the push-notifications switch on the preferences screen
 * flips the OneSignal subscription, and that the switch then shows the new state.
 */
package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.TwoStatePreference;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    @Test
    public void pushSwitchSetsTheClientsSubscription() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().visible().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
            activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        TwoStatePreference push = (TwoStatePreference) fragment.findPreference("push_notifications");
        boolean before = OneSignal.isSubscribed();
        // The switch must start out matching the client's subscription, so the later inequality
        // proves that the click changed the subscription.
        assertEquals(before, push.isChecked());

        // The first row of the preference list is taken to be the push switch, and clicking it
        // toggles that switch.
        fragment.getListView().getChildAt(0).performClick();

        assertNotEquals(before, OneSignal.isSubscribed());
        assertEquals(OneSignal.isSubscribed(), push.isChecked());
    }
}
