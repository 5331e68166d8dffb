package com.music.BadshahSongs;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Common type of the track info lookups, which the activity cancels as one; reads ID3v2 tags.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Text frames read, in the order title, album, artist, year; TDRC is the ID3v2.4 year. */
    private static final List<String> FRAMES = Arrays.asList("TIT2", "TALB", "TPE1", "TYER", "TDRC");

    /** Charsets of the ID3v2 text encodings 0 to 3. */
    private static final String[] CHARSETS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    /**
     * Reads title, album, artist and year from the ID3v2.3/2.4 tag at the start of the stream and
     * closes it; a missing tag or frame gives "".
     */
    static String[] readTags(final InputStream in) throws IOException {
        final String[] tags = {"", "", "", ""};
        try (DataInputStream data = new DataInputStream(in)) {
            final byte[] header = new byte[10];
            data.readFully(header);
            final boolean v4 = header[3] == 4;
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (header[3] != 3 && !v4)) {
                return tags;
            }
            final byte[] tag = new byte[syncsafe(header, 6)];
            data.readFully(tag);
            // An extended header, when flagged, is skipped.
            int i = (header[5] & 0x40) == 0 ? 0 : (v4 ? syncsafe(tag, 0) : ByteBuffer.wrap(tag).getInt() + 4);
            while (i >= 0 && i + 10 <= tag.length && tag[i] != 0) {
                final int size = v4 ? syncsafe(tag, i + 4) : ByteBuffer.wrap(tag, i + 4, 4).getInt();
                final int frame = FRAMES.indexOf(new String(tag, i, 4, "ISO-8859-1"));
                if (size < 0) {
                    break;
                } else if (frame >= 0 && size > 1) {
                    final String text = new String(tag, i + 11, Math.min(size, tag.length - i - 10) - 1,
                            CHARSETS[tag[i + 10] & 3]).split("\u0000", 2)[0].trim();
                    // A TDRC timestamp such as "2024-05-01" gives its year.
                    tags[Math.min(frame, 3)] = (frame == 4 && text.length() > 4 ? text.substring(0, 4) : text);
                }
                i += 10 + size;
            }
        }
        return tags;
    }

    private static int syncsafe(final byte[] bytes, final int offset) {
        return (bytes[offset] & 0x7f) << 21 | (bytes[offset + 1] & 0x7f) << 14
                | (bytes[offset + 2] & 0x7f) << 7 | (bytes[offset + 3] & 0x7f);
    }
}
