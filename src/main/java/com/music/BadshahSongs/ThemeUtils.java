/*
 * Resolves theme attributes of a context into colors and resource ids. Each helper uses a fresh
 * TypedValue and falls back when the theme lacks the attribute. getThemeContext wraps a context so
 * that later lookups use another theme.
 */
package com.music.BadshahSongs;

import android.content.Context;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colors and themes from theme attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttrColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points at another resource is followed to its
        // final value; returns 0, transparent, when the attribute is unresolved.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * The theme resource an attribute points at, or 0 when the theme has none.
     */
    static int getThemeResId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemeContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getAccentColor(final Context context) {
        return getAttrColor(context, R.attr.colorAccent);
    }

    /**
     * The color muted by the theme's disabled alpha, for controls that are off.
     */
    static int getTintColor(final Context context, final int color) {
        final TypedValue value = new TypedValue();
        // Without disabledAlpha in the theme, 0.5 is used; example: 0.5 × 255 = 127.5, which
        // rounds to an alpha of 128.
        final float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ?
                value.getFloat() : 0.5f;
        return ColorUtils.setAlphaComponent(color, Math.round(alpha * 255));
    }
}
