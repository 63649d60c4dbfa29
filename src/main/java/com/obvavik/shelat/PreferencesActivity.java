/*
 * Settings screen that fills its content area with AndromoPreferencesFragment.
 */
package com.obvavik.shelat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The settings screen: hosts AndromoPreferencesFragment. Opened from the launcher's menu.
 */
public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first start: after recreation the fragment manager restores the fragment, and
        // replacing it would throw away that restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new AndromoPreferencesFragment())
                .commit();
        }
    }
}
