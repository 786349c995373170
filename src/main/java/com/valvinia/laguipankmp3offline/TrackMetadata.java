package com.valvinia.laguipankmp3offline;

import java.nio.charset.Charset;

/**
 * A track's ID3v1 tag, read from the last 128 bytes of its mp3: "TAG", title 30, artist 30,
 * album 30, year 4, comment 30, genre 1. A track without the tag has empty fields.
 */
class TrackMetadata extends TrackInfo {

    TrackMetadata(byte[] tail) {
        if (tail.length == 128 && tail[0] == 'T' && tail[1] == 'A' && tail[2] == 'G') {
            title = field(tail, 3, 30);
            artist = field(tail, 33, 30);
            album = field(tail, 63, 30);
            year = field(tail, 93, 4);
        }
    }

    private static String field(byte[] tag, int start, int length) {
        String text = new String(tag, start, length, Charset.forName("ISO-8859-1"));
        int end = text.indexOf('\0');
        return (end < 0 ? text : text.substring(0, end)).trim();
    }
}
