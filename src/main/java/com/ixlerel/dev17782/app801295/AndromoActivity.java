package com.ixlerel.dev17782.app801295;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens. onCreate asks the screen for its layout and sets up the toolbar;
 * after create the screen gets the toolbar theme's colours and, once, a call to load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Tells whether a screen can go Up: one of the classes its getParentClassNamesArray() names
     * is another activity declared in the manifest.
     */
    static class ParentReachabilityChecker {
        /** The key names the navigation style asking; every style checks the same parents. */
        boolean isReachable(AndromoActivity activity, String key) {
            // The parent is searched again on each call, because the package manager is asked
            // every time.
            return findParentClassName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's layout has to be set before the toolbar can be found in it; a layout
        // without R.id.toolbar simply leaves the screen without an action bar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The Up arrow follows the screen's own isParentReachable(). A tap on it still
                // needs findParentClassName to find a declared parent; otherwise the tap goes to
                // super.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /** After the screen's onCreate (its views are all there): the toolbar colours, then the ads. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int background = ThemeUtils.getThemeColor(this, theme);
            onToolbarSwatchReady(background, ThemeUtils.getTextColorFor(background));
        } else {
            // Both colours are -1 when the toolbar_theme attribute resolves to no theme.
            onToolbarSwatchReady(-1, -1);
        }
        // Posting defers the ad load until the current main-thread message is done. It runs once
        // per onPostCreate, so it runs again for a recreated screen.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = findParentClassName(this);
            if (parent != null) {
                // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance in the task,
                // rather than stacking a new copy on top, before this screen finishes.
                Intent up = new Intent().setClassName(this, parent);
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screens' form of onCreateOptionsMenu, called after they filled the menu.
     *
     * @param show whether the menu is to be shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // super's result is ignored; only show decides whether the menu appears.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called with the toolbar's background and text colours; -1 when the theme has none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called once after onCreate, when the screen may load its ads. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onClick(View view) {
    }

    /** The first class of getParentClassNamesArray() that is another activity of the manifest. */
    private static String findParentClassName(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names == null) return null;
        for (String name : names) {
            // The screen's own class is skipped so that Up can never lead back to the same screen.
            if (name == null || name.equals(activity.getClass().getName())) continue;
            try {
                // getActivityInfo throws for a name that is not an activity of this app. The order
                // of getParentClassNamesArray() therefore decides which declared parent wins.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app
            }
        }
        return null;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();
}
