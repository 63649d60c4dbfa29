package com.obvavik.shelat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: content view, toolbar, Up navigation, toolbar colours, ads and
 * analytics at their moments.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be navigated to.
     */
    public static class ParentChecker {

        /* True if the first parent class is an activity of this app; every screen asks for the
           "material" style, whose Up arrow all parents support */
        public boolean isReachable(Context context, String style) {
            String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
            return parents.length > 0
                && new Intent().setClassName(context, parents[0]).resolveActivityInfo(context.getPackageManager(), 0) != null;
        }
    }

    //
    // Hooks of the screens
    //

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /* Called with the toolbar colour and the popup (text) colour; -1 = none */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int popupColor);

    /* Called once the screen is up and ads may load */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.context = getApplicationContext();
        setContentView();

        ActionBar toolbar = getSupportActionBar();
        if (!isToolbarEnabled()) {
            toolbar.hide();
        }
        else if (isParentReachable()) {
            toolbar.setDisplayHomeAsUpEnabled(true);
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has the theme's primary colour; its text colour comes from the toolbar theme.
        int toolbarColor = isToolbarEnabled() ? ThemeUtils.resolveColor(this, R.attr.colorPrimary) : -1;
        if (getHandleCustomWindowColor() && toolbarColor != -1) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, -1);

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        getSupportActionBar().setTitle(resId);
    }

    /* The screens fill their menu with the inflater, then hand on whether it is shown */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return show;
    }

    /**
     * Up returns from a detail screen, and starts the parent screen from the others.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        if (!isDetailActivity()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }
}
