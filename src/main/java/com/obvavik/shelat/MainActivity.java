package com.obvavik.shelat;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the audio screens declared in the manifest by their titles and opens the one
 * tapped. The screens name it as their parent in R.array.activity_000_classes.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /* Class names of the listed screens, by position */
    private final List<String> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> titles = new ArrayList<>();
        for (ActivityInfo info : getActivities()) {
            if (info.name.matches(".*\\.Audio\\d+")) {
                this.screens.add(info.name);
                titles.add(info.loadLabel(getPackageManager()));
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    private ActivityInfo[] getActivities() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, this.screens.get(position)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.preferences);
        return true;
    }

    /**
     * The menu's only item opens the preferences screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, PreferencesActivity.class));
        return true;
    }
}
