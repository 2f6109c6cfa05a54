/*
 * Moves a playlist between memory and a private JSON file. A PlaylistLoader reads in two steps:
 * load parses the file and stamps its time, then read builds the Playlist. Its save writes a
 * playlist out. A PlaylistExpander builds a playlist by appending tracks taken from parallel
 * arrays. Both share Job's volatile state, which goes from PENDING to RUNNING and ends at DONE,
 * ERROR or CANCELLED. Another thread may set CANCELLED to stop a job between steps.
 */
package com.tellabex.rayyan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist and its tracks. It is kept in the app's private files as JSON; the file's time of
 * last modification is the time it was saved.
 */
final class Playlist {
    final String id;
    final String name;
    /**
     * Text fields start empty rather than null, so a new playlist saves as is and matches what
     * read gives for absent keys.
     */
    String source = "";
    List<AudioItem> tracks = new ArrayList<>();
    String folder = "";
    String extras = "";

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The state that the loader and the expander share. */
    abstract static class Job {
        /**
         * Volatile so that a CANCELLED written from another thread is seen by the running job's
         * next isCancelled check.
         */
        volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        final boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        final boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        final boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Reads a playlist file (load, then read) or writes one (save).
     */
    static final class PlaylistLoader extends Job {
        enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /**
         * Last-modified time of the file, set after each successful load or save; it is 0 until
         * then.
         */
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean hasError() {
            return state == LoaderState.ERROR;
        }

        /**
         * Throws FileNotFoundException when the file is missing. A file that is not a playlist
         * leaves the loader in error and throws IOException.
         */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            try (Scanner scanner = new Scanner(context.openFileInput(filename), "UTF-8")) {
                // The \\A delimiter matches only at the start of input, so the one token is the
                // whole file. An empty file gives an empty string, which the JSON parse below
                // rejects.
                text = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
            timestamp = context.getFileStreamPath(filename).lastModified();
            // If state became CANCELLED while the file was read, it returns before parsing,
            // leaving json unset.
            if (isCancelled()) return;
            try {
                json = new JSONObject(text);
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException(e);
            }
        }

        /** The playlist that load read. */
        Playlist read(Context context) {
            // Needs a load that ended DONE. optString gives an empty string for a missing key, so
            // absent fields become empty instead of failing; a missing tracks array gives no
            // tracks.
            Playlist result = new Playlist(json.optString("id"), json.optString("name"));
            result.source = json.optString("source");
            result.folder = json.optString("folder");
            result.extras = json.optString("extras");
            JSONArray items = json.optJSONArray("tracks");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                result.tracks.add(new AudioItem(item.optString("title"), item.optString("location"),
                        item.optString("description"), item.optString("type")));
            }
            return result;
        }

        /**
         * Needs the loader built with a playlist; the other constructor leaves it null.
         */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            // The whole text is built before the file is opened, so a JSON failure leaves any
            // existing file untouched.
            try {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("title", track.title).put("location", track.location)
                            .put("description", track.description).put("type", track.type));
                }
                text = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("source", playlist.source).put("folder", playlist.folder)
                        .put("extras", playlist.extras).put("tracks", items).toString();
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException(e);
            }
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            // Read back from the file rather than the clock, so it equals what a later load of the
            // same file reports.
            timestamp = context.getFileStreamPath(filename).lastModified();
            state = LoaderState.DONE;
        }
    }

    /**
     * Adds tracks from resource arrays to the tracks it starts from.
     */
    static final class PlaylistExpander extends Job {
        private final String id;
        private final String name;
        String source;
        /**
         * Set by the caller before expand. A starting tracks list is appended to in place and
         * given to the result as the same list.
         */
        List<AudioItem> tracks;
        String folder;
        String extras;
        private Playlist result;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays are read in parallel up to files.length, so the other three must be at least
         * that long. Returns itself so a call can chain to getResult.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoaderState.RUNNING;
            if (tracks == null) tracks = new ArrayList<>();
            // Cancel is checked before each track, so a cancel stops between tracks and keeps
            // those already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // On cancel no playlist is built and the state stays CANCELLED.
            if (!isCancelled()) {
                result = new Playlist(id, name);
                result.source = source;
                result.tracks = tracks;
                result.folder = folder;
                result.extras = extras;
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /** The expanded playlist, or null when expanding was cancelled. */
        Playlist getResult() {
            return result;
        }

        /**
         * Only writes the state; a running expand sees it at its next loop check.
         */
        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
