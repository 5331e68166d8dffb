/*
 * Parses a stream server's comma-separated status reply into listener counts, status, bitrate and
 * the current title. A shared empty instance, with zeros and an empty title, stands for any reply
 * that cannot be parsed.
 */
package com.music.BadshahSongs;

import android.text.Html;

/**
 * Status of a live stream as its server reports it.
 */
final class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    private String songTitle = "";

    static TrackInfo empty() {
        return EMPTY;
    }

    /** The song now playing, "" when none. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a /7.html reply, whose text is "currentListeners,streamStatus,peakListeners,
     * maxListeners,uniqueListeners,bitrate,songTitle" (the title may hold commas); empty() when
     * the reply is not of that form.
     */
    static TrackInfo parse(final String html) {
        // Html.fromHtml strips the page markup first. The limit of 7 keeps commas inside the
        // title: "3,1,5,100,4,128,Song, Live" splits into six numbers and "Song, Live".
        final String[] values = Html.fromHtml(html).toString().trim().split(",", 7);
        if (values.length < 7) {
            return EMPTY;
        }
        final int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        final TrackInfo info = new TrackInfo();
        info.currentListeners = numbers[0];
        info.status = numbers[1];
        info.peakListeners = numbers[2];
        info.maxListeners = numbers[3];
        info.uniqueListeners = numbers[4];
        info.bitrate = numbers[5];
        info.songTitle = values[6].trim();
        return info;
    }
}
