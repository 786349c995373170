package com.valvinia.laguipankmp3offline;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/**
 * Reads a track's tag on a background thread, from its file in the audio cache or else over HTTP,
 * and reports it, or a negative status: -1 when the track can't be read, -3 when it is no mp3.
 */
class TrackInfoFetcher extends Thread {

    interface Listener {
        void onMetadata(TrackMetadata metadata);

        void onStatus(String url, int code);
    }

    private final String url;

    private final File file;

    private final Listener listener;

    private volatile boolean cancelled;

    /**
     * @param file the track's cached file, or null to read it from its URL
     */
    TrackInfoFetcher(String url, File file, Listener listener) {
        this.url = url;
        this.file = file;
        this.listener = listener;
    }

    /**
     * Stops the reading; nothing is reported after it
     */
    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        byte[] head = new byte[3];
        byte[] window = new byte[8192];
        int kept = 0;
        long total = 0;

        try (InputStream in = file != null ? new FileInputStream(file) : new URL(url).openStream()) {

            // Keep the first bytes, and the last 128 at the start of the window

            for (int count; !cancelled && (count = in.read(window, kept, window.length - kept)) > 0; ) {
                for (int i = 0; i < count && total + i < head.length; i++) {
                    head[(int) total + i] = window[kept + i];
                }
                total += count;
                kept += count;
                if (kept > 128) {
                    System.arraycopy(window, kept - 128, window, 0, 128);
                    kept = 128;
                }
            }
        } catch (IOException e) {
            if (!cancelled) {
                listener.onStatus(url, -1);
            }
            return;
        }

        if (cancelled) {
            return;
        }

        boolean id3 = head[0] == 'I' && head[1] == 'D' && head[2] == '3';
        boolean mpegFrame = (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0;

        if (id3 || mpegFrame) {
            listener.onMetadata(new TrackMetadata(Arrays.copyOf(window, kept)));
        }
        else {
            listener.onStatus(url, -3);
        }
    }
}
