/*
 * Holds a screen's tracks with a current index and modes, and provides three helpers that produce
 * or store such lists. PlaylistBuilder makes a list from resource arrays. PlaylistExpander does
 * the same on a worker thread but replaces each feed entry with its episodes. PlaylistLoader
 * writes a list to a JSON file in private storage and reads it back. Item order and the current
 * index are guarded by the list's own monitor, and PlaylistLoader.toJson locks that same monitor.
 * AudioService writes the volatile mode and state fields directly.
 */
package com.dordevia.laguenak;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index and modes. id is the owning screen's class
 * name and name the list key (e.g. "Audio503341/playlist_1"): every copy of one screen's list,
 * seed, expanded, loaded or held by the service, has the same key.
 */
public class Playlist {
    public enum Source { AUTOMATIC }

    /**
     * Read by previous() and advance() to decide whether the ends of the list wrap or hold.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * The two reasons behave differently only under ONE_TRACK, where a COMPLETED advance stays on
     * the current track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Asset tracks are read from this folder of the app's assets. */
    static final String ASSET_FOLDER = "audio";

    /**
     * Together with name, this forms the key that hasSameKey compares.
     */
    public String id;
    public String name;
    public Source source = Source.AUTOMATIC;
    /**
     * AudioService prefixes asset URIs with this folder. A list read from a file without a folder
     * gets null.
     */
    public String folder = ASSET_FOLDER;
    /**
     * These are volatile because AudioService assigns them without taking the list's lock.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * A copy of the service's state, written by AudioService.setState and setPlaylist.
     */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String album;
    public String artist;
    public String genre;
    public String imageUrl;
    public String author;
    public String link;
    public String type;
    /**
     * Only PlaylistExpander.build sets these arrays. PlaylistLoader does not save them, so a list
     * read from a file has them null.
     */
    public String[] tracks;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * Its size never changes after construction: shuffle only reorders it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 exactly when the list is empty, otherwise a valid index. setCurrentIndex, previous,
     * advance and shuffle all keep this.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // The items are copied, so the caller's list can change afterwards without affecting this
        // one.
        this.items.addAll(items);
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized int currentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves the current index as it is. */
    public synchronized void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized AudioItem getCurrent() {
        return getItem(currentIndex);
    }

    public synchronized boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** "" for an index outside the list. */
    public synchronized String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null && item.uri != null ? item.uri : "";
    }

    public synchronized int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Steps back; the first track wraps to the last only when all tracks repeat. */
    public synchronized boolean previous() {
        // For example, index 2 steps back to 1.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // At index 0 of a three-item list under ALL_TRACKS, the index becomes 2. Under OFF or
        // ONE_TRACK it stays at 0 and the result is false.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Steps forward. A completed track stays current when one track repeats; after the last
     * track the list wraps only when all tracks repeat. False when the index did not move on.
     */
    public synchronized boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Returns true without moving, so the caller replays the same index.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // With three items at index 2, ALL_TRACKS wraps to 0. OFF, or a MANUAL advance under
        // ONE_TRACK, returns false.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Reorders the items in place; the current item stays current. */
    public synchronized void shuffle() {
        AudioItem current = getCurrent();
        Collections.shuffle(items);
        if (current != null) {
            // The current item is looked up again in its new position.
            currentIndex = items.indexOf(current);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        List<AudioItem> theirs;
        // The other list's items are copied under its lock and compared under this list's lock.
        // The two locks are never held together, so two lists comparing each other at once cannot
        // deadlock.
        synchronized (other) {
            theirs = new ArrayList<>(other.items);
        }
        synchronized (this) {
            if (theirs.size() != items.size()) {
                return false;
            }
            for (int i = 0; i < items.size(); i++) {
                // Items are compared position by position, so the same items in another order give
                // false.
                if (!AudioItem.areSame(items.get(i), theirs.get(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Compares keys, not items: false for null. */
    public boolean hasSameKey(Playlist other) {
        // Two null ids, or two null names, count as equal.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean isIdentical(Object other) {
        // Compares references only.
        return this == other;
    }

    /** True when any entry is a feed, which only the playlist manager can expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Only the types array is read.
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Shuffling keeps no state outside the lists, so there is nothing to clear. */
    public static void clearShuffleState() {
    }

    private static List<AudioItem> itemsOf(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> result = new ArrayList<>();
        // The files array sets the count and shorter arrays are padded: with three files and two
        // titles, the third title is "".
        for (int i = 0; i < files.length; i++) {
            result.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.parse(at(types, i))));
        }
        return result;
    }

    private static String at(String[] values, int i) {
        // A null array or an index past its end gives "".
        return values != null && i < values.length ? values[i] : "";
    }

    /**
     * Builds a screen's list from its resource arrays, or without them the item-less seed that
     * the playlist manager expands.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            // Appends to the items, so a second call adds another block after the first.
            items.addAll(itemsOf(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId)));
            return this;
        }

        public Playlist build() {
            // id and name are read when build() runs, so they can be set before or after
            // fromResources.
            Playlist playlist = new Playlist(id, name, items);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Turns the resource arrays into a list on the manager's worker thread: a feed entry is
     * fetched and becomes one item per episode enclosure. build() gives null after a failure
     * or a cancel.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, FAILED }

        private final String id;
        private final String name;
        public Source source = Source.AUTOMATIC;
        public String description;
        public String album;
        public String artist;
        public String genre;
        public String imageUrl;
        public String author;
        public String link;
        public String type;
        public String[] tracks;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Both fields are volatile because cancel() and the state queries can come from a thread
         * other than the one running expand.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            try {
                for (AudioItem item : itemsOf(files, titles, descriptions, types)) {
                    // Cancellation is checked between entries, so a feed already being read
                    // completes first.
                    if (cancelled) {
                        break;
                    }
                    if (item.source == AudioItem.TrackType.FEED) {
                        // The feed entry itself is dropped and replaced by its episodes.
                        items.addAll(readFeed(item.uri));
                    } else {
                        items.add(item);
                    }
                }
                // DONE is also set when a cancel broke the loop; build still returns null because
                // it checks cancelled as well.
                state = State.DONE;
            } catch (IOException | XmlPullParserException e) {
                // A single failing feed fails the whole expansion. Items already collected stay in
                // the list, but build returns null.
                state = State.FAILED;
            }
            return this;
        }

        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read give up after 15 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the document.
                parser.setInput(in, null);
                List<AudioItem> episodes = new ArrayList<>();
                String title = "";
                // Holds the trimmed text of the latest TEXT event; the closing title or
                // description tag takes it.
                String text = "";
                String summary = "";
                String enclosure = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                        // Resetting at each item start keeps the channel's title and the previous
                        // item's fields out of the next item.
                        title = "";
                        summary = "";
                        enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(parser.getName())) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG && "title".equals(parser.getName())) {
                        title = text;
                    } else if (event == XmlPullParser.END_TAG && "description".equals(parser.getName())) {
                        summary = text;
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && enclosure != null) {
                        // <item><title>Ep 1</title><enclosure url="u"/></item> gives an AudioItem
                        // with URI u, title "Ep 1", an empty description and type FILE. An item
                        // without an enclosure is skipped.
                        episodes.add(new AudioItem(enclosure, title, summary, AudioItem.TrackType.FILE));
                    }
                }
                return episodes;
            } finally {
                // Runs after try-with-resources has already closed the stream.
                connection.disconnect();
            }
        }

        public Playlist build() {
            if (state != State.DONE || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.source = source;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.type = type;
            playlist.tracks = tracks;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's private files. A file that cannot be
     * parsed fails without an exception; the manager sets state to CANCELLED from other threads.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because the manager sets CANCELLED from other threads; enter and leave make
         * their check and their write under the loader's lock.
         */
        public volatile LoadState state = LoadState.IDLE;
        /**
         * Copied from the file by open; write stores the current time in it.
         */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Refuses to start once the loader is cancelled; otherwise moves into the given state.
         */
        private boolean enter(LoadState next) {
            synchronized (this) {
                if (state == LoadState.CANCELLED) {
                    return false;
                }
                state = next;
                return true;
            }
        }

        /**
         * Never overwrites CANCELLED, so a cancel during reading or writing keeps its state.
         */
        private void leave(LoadState next) {
            synchronized (this) {
                if (state != LoadState.CANCELLED) {
                    state = next;
                }
            }
        }

        public void open(Context context, String filename) throws IOException {
            // A cancelled loader returns without reading anything, leaving json unset.
            if (!enter(LoadState.READING)) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                leave(LoadState.FAILED);
                throw e;
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing timestamp or bad JSON sets FAILED without throwing.
                timestamp = json.getLong("timestamp");
                leave(LoadState.DONE);
            } catch (JSONException e) {
                leave(LoadState.FAILED);
            }
        }

        /**
         * Uses the JSON that open parsed, so open must have reached DONE first.
         */
        public Playlist read(Context context) {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("uri"), entry.optString("title"),
                            entry.optString("description"), AudioItem.TrackType.valueOf(entry.getString("source")));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), items);
                // An unknown enum name makes valueOf throw IllegalArgumentException, which the
                // catch below turns into a null result.
                result.source = Source.valueOf(json.getString("source"));
                // If the file has no folder, this is null and AudioService uses asset URIs as they
                // stand.
                result.folder = json.optString("folder", null);
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // An index that is out of range is ignored, leaving 0, or -1 for an empty list.
                result.setCurrentIndex(json.getInt("currentIndex"));
                result.description = json.optString("description", null);
                result.album = json.optString("album", null);
                result.artist = json.optString("artist", null);
                result.genre = json.optString("genre", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.author = json.optString("author", null);
                result.link = json.optString("link", null);
                result.type = json.optString("type", null);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                // Sets FAILED unless the loader was cancelled meanwhile.
                leave(LoadState.FAILED);
                return null;
            }
        }

        public void write(Context context, String filename) throws IOException {
            // Requires the loader to have been constructed with a playlist.
            if (!enter(LoadState.WRITING)) {
                return;
            }
            File file = context.getFileStreamPath(filename);
            // The JSON goes to a ".tmp" file and is renamed over the target, so the target always
            // holds either the old content or the complete new content.
            File temporary = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temporary)) {
                out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // A JSON build error becomes an IOException after the state has been set to
                // FAILED.
                leave(LoadState.FAILED);
                throw new IOException(e);
            }
            if (!temporary.renameTo(file)) {
                leave(LoadState.FAILED);
                throw new IOException("Unable to write " + file);
            }
            leave(LoadState.DONE);
        }

        private JSONObject toJson() throws JSONException {
            JSONObject result = new JSONObject();
            // Locks the same monitor as the list's synchronized methods, so the items and
            // currentIndex are read as one consistent snapshot.
            synchronized (playlist) {
                // open later reads this value back into the timestamp field.
                result.put("timestamp", System.currentTimeMillis());
                // org.json's put with a null value leaves the key out, and read restores such
                // fields as null through optString(name, null).
                result.put("id", playlist.id).put("name", playlist.name).put("source", playlist.source.name());
                result.put("folder", playlist.folder).put("repeatMode", playlist.repeatMode.name());
                result.put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.currentIndex);
                result.put("description", playlist.description).put("album", playlist.album);
                result.put("artist", playlist.artist).put("genre", playlist.genre);
                result.put("imageUrl", playlist.imageUrl).put("author", playlist.author);
                result.put("link", playlist.link).put("type", playlist.type);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                result.put("items", array);
            }
            return result;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }
    }
}
