/*
 * Static helpers only; the private constructor prevents instances.
 */
package com.music.BadshahSongs;

/**
 * Small helpers over plain objects.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equals: true when both are null or a.equals(b).
     */
    public static boolean equal(Object a, Object b) {
        // The reference check also covers both being null.
        return a == b || (a != null && a.equals(b));
    }
}
