/*
 * Holds a playlist's descriptive strings and its ordered tracks, and offers two ways to fill one.
 * Loader reads it from, or writes it to, a JSON file in the app's private storage, and Expander
 * assembles it from parallel arrays. Each helper keeps a volatile state that another thread may
 * set to a cancelled value; their loops check it between steps and then stop without a result. A
 * loaded playlist reaches callers through the Playlist(Loader, Context) constructor, which copies
 * the loader's playlist field, and load sets that field only when it ends in DONE.
 */
package net.jalrotra.nandaiuy.omno;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. {@link Loader} keeps it in an app file; {@link Expander} builds it
 * from arrays of track data.
 */
public class Playlist {
    /**
     * Empty-string defaults keep these fields non-null when a playlist is built without them being
     * set.
     */
    public String id = "";
    public String name = "";
    public String description = "";
    public String imageUrl = "";
    public String language = "";
    public String version = "";
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Private so that only Loader and Expander create an empty playlist and then fill it.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist that the loader read.
     */
    public Playlist(Loader loader, Context context) {
        // The track list is copied into this playlist's own list, but the AudioItem objects in it
        // are the same ones the loader's playlist holds.
        Playlist read = loader.playlist;
        id = read.id;
        name = read.name;
        description = read.description;
        imageUrl = read.imageUrl;
        language = read.language;
        version = read.version;
        tracks.addAll(read.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, the app's private files. Another thread may set
     * state to CANCELLED; a load then stops at its next step.
     */
    public static class Loader {
        public enum LoadState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the loops in load;
         * load moves PENDING to RUNNING and then to DONE, ERROR or CANCELLED.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds from System.currentTimeMillis, taken when save runs; load reads it back
         * from the file's "timestamp" key.
         */
        public long timestamp; // When the playlist was saved
        /**
         * Given by the Loader(Playlist) constructor for saving, or set by load only when a load
         * completes without being cancelled.
         */
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        private boolean running() {
            return state == LoadState.RUNNING;
        }

        /**
         * Runs only from PENDING, and state never returns to PENDING, so a Loader loads at most
         * once; a second call, or a call after cancelling, returns at once without reading. A
         * cancel seen between lines or between tracks returns quietly with playlist unchanged and
         * state left CANCELLED. Malformed JSON or a missing key becomes an IOException after state
         * is set to ERROR.
         */
        public void load(Context context, String fileName) throws IOException {
            if (state != LoadState.PENDING) {
                return;
            }
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
                String line;
                // Lines are joined again with '\n' because readLine drops the line terminators.
                while (running() && (line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
                // Reached when cancelled while reading; the partial text is dropped instead of
                // being parsed.
                if (!running()) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                // Values go into a separate object, so a load that fails or is cancelled part-way
                // never exposes a half-filled playlist.
                Playlist read = new Playlist();
                timestamp = json.getLong("timestamp");
                read.id = json.getString("id");
                read.name = json.getString("name");
                read.description = json.getString("description");
                read.imageUrl = json.getString("imageUrl");
                read.language = json.getString("language");
                read.version = json.getString("version");
                JSONArray tracks = json.getJSONArray("tracks");
                // Each track needs all four keys; a track object lacking "type", for example,
                // makes getString throw, and the whole load ends in ERROR.
                for (int i = 0; i < tracks.length() && running(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.getString("title"), track.getString("path"),
                            track.getString("description"), track.getString("type")));
                }
                // A cancel during the track loop leaves state CANCELLED, so the tracks read so far
                // are discarded here.
                if (running()) {
                    playlist = read;
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException("Unreadable playlist " + fileName, e);
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            }
        }

        /**
         * Unlike load, save starts from any state, and it needs the playlist given to the
         * Loader(Playlist) constructor. It writes the keys load expects as one line of JSON,
         * replacing any earlier file of that name.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("language", playlist.language)
                        .put("version", playlist.version).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException("Unwritable playlist " + fileName, e);
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from the arrays of its tracks' files, titles, descriptions and types.
     */
    public static class Expander {
        /**
         * build moves PENDING to RUNNING to DONE, or ends CANCELLED when cancel runs while it
         * works.
         */
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * Optional fields that build copies into the playlist; set them before calling build.
         */
        public String description = "";
        public String imageUrl = "";
        public String language = "";
        public String version = "";
        private final String id;
        private final String name;
        /**
         * Starts as an empty array, so build makes a playlist with no tracks when setTracks was
         * never called and the other arrays are still null.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are parallel: index i of each describes one track, and files gives its
         * path. The track count is files.length, so each of the other arrays needs at least that
         * many entries. Returns this, so the call can be chained after the constructor.
         */
        public Expander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * @return the playlist, or null when cancelled
         */
        public Playlist build() {
            // Only one build per Expander: any later call, or a call after cancel, returns null.
            if (state != ExpandState.PENDING) {
                return null;
            }
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.language = language;
            playlist.version = version;
            // For example, with three files and a cancel after the second add, the loop stops with
            // two tracks and the check below returns null.
            for (int i = 0; i < files.length && state == ExpandState.RUNNING; i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.DONE;
            return playlist;
        }
    }
}
