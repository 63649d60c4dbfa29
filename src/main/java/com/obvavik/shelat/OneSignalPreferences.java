/*
 * Keeps the push notifications switch in step with the OneSignal subscription: bind shows the
 * current subscription state, and each toggle afterwards subscribes or unsubscribes.
 */
package com.obvavik.shelat;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.TwoStatePreference;

import com.onesignal.OneSignal;

/**
 * Binds the push notifications switch of R.xml.one_signal_preferences to the push client's subscription.
 */
public class OneSignalPreferences {

    static final String PUSH_NOTIFICATIONS = "push_notifications";

    public static void bind(PreferenceFragmentCompat fragment) {
        // The preference under this key must exist and be a two-state one; otherwise the cast or
        // the setChecked call throws.
        TwoStatePreference push = (TwoStatePreference) fragment.findPreference(PUSH_NOTIFICATIONS);
        push.setChecked(OneSignal.isSubscribed());
        push.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                OneSignal.setSubscribed((Boolean) newValue);
                // Returning true lets the switch keep the value the user chose.
                return true;
            }
        });
    }
}
