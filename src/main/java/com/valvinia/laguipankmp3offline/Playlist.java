/*
 * Holds an album's header and track list, which Expander builds and Store persists. Expander
 * collects tracks from parallel arrays, can be cancelled from another thread between tracks, and
 * build copies its list into a new Playlist. Store writes a timestamp and then the serialized
 * playlist to an app file, and reads them back in the same order. It tracks its progress in a
 * volatile state that keeps a cancellation.
 */
package com.valvinia.laguipankmp3offline;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its header and its tracks.
 */
public class Playlist implements Serializable {

    public final String id;

    public final String title;

    public final String description;

    public final String category;

    public final String author;

    public final String coverUri;

    public final List<AudioItem> tracks;

    private Playlist(Expander expander) {
        id = expander.id;
        title = expander.title;
        description = expander.description;
        category = expander.category;
        author = expander.author;
        coverUri = expander.coverUri;
        // Copied, so the playlist's list is separate from the expander's.
        tracks = new ArrayList<AudioItem>(expander.tracks);
    }

    /**
     * Reads a playlist from an app file, and writes one to it with the time it was written.
     */
    public static class Store {

        public enum State {
            PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * Public and volatile, so another thread can watch progress or set CANCELLED; load and
         * save overwrite it with LOADING or SAVING when they begin.
         */
        public volatile State state = State.PENDING;

        public long timestamp;

        private Playlist playlist;

        public Store() {
        }

        public Store(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            boolean done = false;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                // Must keep the order that save writes: the long timestamp first, then the
                // playlist.
                timestamp = in.readLong();
                playlist = (Playlist) in.readObject();
                done = true;
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            } finally {
                // Runs on success and on any exception, so after load returns or throws, the state
                // is DONE, FAILED or CANCELLED.
                end(done);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            boolean done = false;
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                // The same time is written to the file and kept in the field.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                out.writeObject(playlist);
                done = true;
            } finally {
                end(done);
            }
        }

        /**
         * Ends a load or a save, unless it has been cancelled
         */
        private void end(boolean done) {
            if (state != State.CANCELLED) {
                state = done ? State.DONE : State.FAILED;
            }
        }

        /**
         * The context isn't used; the playlist stays null until a load succeeds, unless one was
         * passed to the constructor.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }
    }

    /**
     * Builds a playlist from its header and the string arrays of its tracks.
     */
    public static class Expander {

        private enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        private volatile State state = State.PENDING;

        private final String id;

        private final String title;

        public String description;

        public String category;

        public String author;

        public String coverUri;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds a track for each file, with the title, description and track type at its index
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a pending expander starts; after DONE or CANCELLED the loop runs no times, so a
            // second call adds nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Every array must be at least as long as files. The volatile state is read again for
            // each track, so a cancel from another thread stops before the next track, and the
            // tracks already added stay.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancelled run keeps CANCELLED instead of becoming DONE.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public void cancel() {
            state = State.CANCELLED;
        }
    }
}
