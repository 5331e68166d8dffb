package com.music.BadshahSongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the ad layout
 * empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadAd(final Activity activity, final LinearLayout adLayout) {
    }

    static void reload() {
    }
}
