/*
 * Gives every screen of the app one creation sequence: the subclass supplies its layout, then a
 * Toolbar from that layout becomes the support action bar. This class reads only the toolbar and
 * up-arrow hooks itself, and the other abstract hooks are answers each screen gives to code
 * elsewhere. ThemeChecker lets a screen test its manifest theme by name.
 */
package com.music.BadshahSongs;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView() and, when
 * isToolbarEnabled(), makes the layout's Toolbar the action bar, with the up arrow when
 * isParentReachable(). The other hooks are what each screen tells about itself.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the theme the activity runs with has a name containing a given word.
     */
    static class ThemeChecker {
        /**
         * Looks up the manifest entry of the context's own class, so the context must be an
         * activity declared in this package. A missing entry, a theme id of 0 or an unnamed
         * resource all give false. Case is ignored, so the word Dark matches an entry name
         * containing dark.
         */
        boolean matchesTheme(final Context context, final String word) {
            try {
                final ActivityInfo info = context.getPackageManager().getActivityInfo(
                        new android.content.ComponentName(context, context.getClass()), 0);
                final int theme = info.getThemeResource();
                return theme != 0 && context.getResources().getResourceEntryName(theme)
                        .toLowerCase().contains(word.toLowerCase());
            } catch (PackageManager.NameNotFoundException | android.content.res.Resources.NotFoundException e) {
                return false;
            }
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarBodyTextColor);

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called when a screen's ad may be loaded after its content; nothing to do here.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup, or findViewById finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a view with the id toolbar keeps whatever action bar the theme
            // gives.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Without an action bar, for example with the toolbar disabled and a theme that has none, the
     * window title is set instead.
     */
    protected void setToolbarTitle(final int titleResId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * The screen has inflated its own items into menu; the flag asks for the app's common items,
     * of which this app has none.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
                                          final boolean addCommonItems) {
        // Only menu is passed on, so the result is the framework's default and the inflater and
        // flag have no effect.
        return super.onCreateOptionsMenu(menu);
    }
}
