/*
 * Builds the preference screen from the one_signal_preferences XML resource, then passes the
 * fragment to OneSignalPreferences.bind once those preferences exist.
 */
package com.obvavik.shelat;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences( Bundle savedInstanceState, String rootKey ) {
        addPreferencesFromResource( R.xml.one_signal_preferences );
        OneSignalPreferences.bind( this );
    }
}
