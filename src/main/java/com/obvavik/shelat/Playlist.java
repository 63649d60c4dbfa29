/*
 * Holds a playlist's tracks in list order together with a permutation of their indexes that serves
 * as play order under SHUFFLE. The current index always points into the list, and next and
 * previous translate it to a play position and back. PlaylistBuilder gathers tracks from a
 * screen's resource arrays, fetching and parsing an RSS feed for each feed track, and build copies
 * them into a new Playlist, shuffling it under SHUFFLE. PlaylistLoader stores a Playlist as JSON
 * with a save time and reads it back. Both helpers keep a state that another thread can set to
 * CANCELLED, and once it is CANCELLED no later step changes it.
 */
package com.obvavik.shelat;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ordered list of tracks with a current index, repeat and shuffle modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /* Why the playlist moves on: the user asked, or the current track completed */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /* The "AudioNNNN/playlist_M" key */
    public String id;
    public String name;
    /* Folder of the bundled tracks under the assets; empty for the assets' root */
    public String folder = "";
    /**
     * The builder sets this to the package name plus the screen part of the id.
     */
    public String ownerClassName;

    /* Feed metadata */
    public String description;
    public String author;
    public String category;
    public String artwork;

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Tracks in list order; positions here are the indexes used by currentIndex, getItem and
     * order.
     */
    private final List<AudioItem> items = new ArrayList<>();

    /* Play order under SHUFFLE: indexes into items */
    private final List<Integer> order = new ArrayList<>();

    /**
     * An index into items, not a play position; -1 means no current track.
     */
    private int currentIndex = -1;

    /* Called by the screens before they compare their playlist with the service's; nothing to do here */
    public static void prepare() {
    }

    /* True if the screen's track list holds a feed for the PlaylistManager to expand */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Returns true at the first type string that maps to FEED; an empty types array gives
        // false.
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.Type.of(type) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for an out-of-range index rather than throwing, so getCurrentItem gives
        // null while currentIndex is -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        // Unlike getItem, this throws for an index out of range.
        return items.get(index).uri;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked; -1 clears the current track.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match by AudioItem.areSame, or -1.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null uri finds the first track
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A completed track plays again under ONE_TRACK; the
     * end of the list wraps round under ALL_TRACKS. Returns false, and stays put, at the end of
     * the list under the other modes.
     */
    public boolean next(AdvanceReason reason) {
        // Only a completed track repeats: a manual next under ONE_TRACK still moves on. Returning
        // true without moving tells the caller to play the same track again.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1)) {
            return true;
        }
        // With no current track, positionOf(-1) is -1, so this moves to position 0, the first
        // track in play order. Example: SEQUENTIAL with 3 tracks and current index 2 asks for
        // position 3, which wraps to 0 under ALL_TRACKS and returns false otherwise.
        return moveTo(positionOf(currentIndex) + 1);
    }

    /* Moves to the previous track in play order; wraps round only under ALL_TRACKS */
    public boolean previous() {
        // With no current track this starts at the first track, where positionOf(-1) - 1 = -2
        // would wrap to the last under ALL_TRACKS.
        return moveTo((currentIndex == -1) ? 0 : positionOf(currentIndex) - 1);
    }

    private boolean moveTo(int position) {
        // Checked first so the wrap below never picks size() - 1 = -1 on an empty list.
        if (items.isEmpty()) {
            return false;
        }
        if ((position < 0) || (position >= items.size())) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Any position below the range wraps to the last track and any above it to the first;
            // example: with 4 tracks, -1 becomes 3 and 4 becomes 0.
            position = (position < 0) ? items.size() - 1 : 0;
        }
        // Under SHUFFLE the position is looked up in order to get an item index; otherwise the two
        // are the same number.
        currentIndex = (shuffleMode == ShuffleMode.SHUFFLE) ? order.get(position) : position;
        return true;
    }

    private int positionOf(int index) {
        // Linear search; gives -1 when the index is absent, as for currentIndex -1.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.indexOf(index) : index;
    }

    /* New random play order, starting from the current track */
    public void shuffle() {
        // After the random reorder the current track is moved to the front, so the rest of the
        // tracks play once each before the end is reached. Example: shuffled order [2, 0, 1] with
        // current index 1 becomes [1, 2, 0].
        Collections.shuffle(order);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /* Same playlist: same id */
    public boolean matches(Playlist other) {
        // Compares ids alone, so two playlists with null ids also match.
        return (other != null) && TextUtils.equals(id, other.id);
    }

    /* Same playlist with the same tracks in the same list order */
    public boolean isEqualTo(Object other) {
        // Compares list order, not play order: two shuffles of the same tracks are equal here but
        // differ under hasSameOrder.
        return (this == other) || ((other instanceof Playlist) && matches((Playlist)other)
                && sameTracks(items, ((Playlist)other).items));
    }

    /* Same tracks in the same play order */
    public boolean hasSameOrder(Playlist other) {
        return (other != null) && sameTracks(playOrder(), other.playOrder());
    }

    private List<AudioItem> playOrder() {
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Assumes order has an entry for each item, which add and fromJson keep when the saved
            // file is whole.
            list.add(items.get((shuffleMode == ShuffleMode.SHUFFLE) ? order.get(i) : i));
        }
        return list;
    }

    private static boolean sameTracks(List<AudioItem> a, List<AudioItem> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!AudioItem.areSame(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    private void add(AudioItem item) {
        // The index is appended before the item, so it equals the position the item is about to
        // take; example: with 2 tracks, 2 goes into order and the item becomes items[2].
        order.add(items.size());
        items.add(item);
    }

    /**
     * Builds a Playlist from the screens' track arrays. Feed tracks are fetched and expanded into
     * their entries; cancel() may be called from another thread.
     */
    public static class PlaylistBuilder {

        /**
         * Takes the first standalone four-digit run of a pubDate; word boundaries keep it out of
         * longer digit runs, so a five-digit run does not match.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        public String id;
        public String name;
        public String ownerClassName;
        public PlaylistSource source;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /* Feed metadata; a feed's own values replace these */
        public String description;
        public String author;
        public String category;
        public String artwork;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile and shared with cancel on another thread; it reuses the loader's state names.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The open feed connection, kept so cancel can disconnect it from another thread.
         */
        private volatile HttpURLConnection connection;

        /**
         * Sets nothing; callers assign the public fields directly.
         */
        public PlaylistBuilder(Context context) {
        }

        /* The "AudioNNNN/playlist_M" id names the owner screen AudioNNNN */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
            // Example: id "Audio123/playlist_1" gives owner "com.obvavik.shelat.Audio123". An id
            // without '/' makes substring throw.
            this.ownerClassName = "com.obvavik.shelat." + id.substring(0, id.indexOf('/'));
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            Resources resources = context.getResources();
            // The four arrays are read in parallel by the files index, so each must be at least as
            // long as the files array.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /* Adds the tracks of parallel arrays; a feed track is replaced by the feed's entries */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // RUNNING while tracks are added, back to PENDING when all succeed; only build sets
            // DONE.
            setState(PlaylistLoader.LoaderState.RUNNING);
            try {
                // Cancellation is checked before each track; tracks already added stay, but build
                // then returns null.
                for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.of(types[i]);
                    if (type == AudioItem.Type.FEED) {
                        expand(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                setState(PlaylistLoader.LoaderState.PENDING);
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                setState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /**
         * Reads an RSS feed: its channel metadata and one track per item with an enclosure. Tags
         * are matched by local name, so itunes:author is author and itunes:image is image.
         */
        private void expand(String url) throws IOException, XmlPullParserException {
            // Each feed replaces the field, so cancel always reaches the connection being read.
            connection = (HttpURLConnection)new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(in, null);
                String feedTitle = null;
                AudioItem item = null;
                int event;
                // Cancellation is also checked between parse events; a disconnect from cancel
                // makes a blocked read throw, which ends up in addTracks' catch.
                while (((event = parser.next()) != XmlPullParser.END_DOCUMENT) && !isCancelled()) {
                    String tag = parser.getName();
                    // An item ends here and is kept only if it had an enclosure url.
                    if ((event == XmlPullParser.END_TAG) && "item".equals(tag)) {
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        // Text and other end events are skipped; text is read through nextText
                        // where a tag needs it.
                        continue;
                    } else if ("item".equals(tag)) {
                        // A feed track starts with the first channel title as album and the
                        // channel author read so far as artist; its own tags below replace them.
                        item = new AudioItem(null, "", "", AudioItem.Type.URL);
                        item.album = (feedTitle != null) ? feedTitle : "";
                        item.artist = (author != null) ? author : "";
                    } else if ("image".equals(tag) && (item == null) && (parser.getAttributeValue(null, "href") != null)) {
                        artwork = parser.getAttributeValue(null, "href");
                    } else if ("enclosure".equals(tag) && (item != null)) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        // nextText moves past the element's text. Only the first title outside an
                        // item becomes the feed title, so a later channel-level title, such as an
                        // image's title, is ignored.
                        String text = parser.nextText();
                        if (item != null) {
                            item.title = text;
                        } else if (feedTitle == null) {
                            feedTitle = text;
                        }
                    } else if ("description".equals(tag)) {
                        if (item != null) {
                            item.description = parser.nextText();
                        } else {
                            // A channel description replaces the builder's own; with several
                            // feeds, the last one read wins.
                            description = parser.nextText();
                        }
                    } else if ("author".equals(tag)) {
                        if (item != null) {
                            // An item's author replaces the channel author it started with.
                            item.artist = parser.nextText();
                        } else {
                            author = parser.nextText();
                        }
                    } else if ("pubDate".equals(tag) && (item != null)) {
                        Matcher year = YEAR.matcher(parser.nextText());
                        // An empty string when the date text has no four-digit run.
                        item.year = year.find() ? year.group(1) : "";
                    } else if ("category".equals(tag) && (item == null)) {
                        String text = parser.getAttributeValue(null, "text");
                        // A category tag with a text attribute gives that value; otherwise its
                        // element text is used. The last one outside an item wins.
                        category = (text != null) ? text : parser.nextText();
                    } else if ("url".equals(tag) && (item == null)) {
                        // A url tag outside an item, such as an RSS image's url, sets the artwork;
                        // whichever of this and an image href comes last wins.
                        artwork = parser.nextText();
                    }
                }
            } finally {
                // The stream is closed by the try-with-resources before this disconnect runs.
                connection.disconnect();
            }
        }

        /* The Playlist, or null if expanding failed or was cancelled */
        public Playlist build() {
            // Failed or cancelled work gives no playlist; otherwise building proceeds even if
            // addTracks was never called.
            if ((state == PlaylistLoader.LoaderState.FAILED) || isCancelled()) {
                return null;
            }
            // After this the builder reports neither pending nor running.
            setState(PlaylistLoader.LoaderState.DONE);
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            for (AudioItem item : items) {
                // add builds order in list order, ready for the shuffle below.
                playlist.add(item);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // With no current track yet, shuffle only randomizes the order.
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            // Holds the same lock as setState, so a setState that has just checked isCancelled
            // cannot then overwrite CANCELLED.
            synchronized (this) {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
            // Read once into a local, since expand may replace the field meanwhile; disconnecting
            // unblocks a read that is waiting, and the FAILED it leads to is dropped because the
            // state is already CANCELLED.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /* A cancelled job keeps its state */
        private synchronized void setState(PlaylistLoader.LoaderState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }
    }

    /**
     * Reads and writes a Playlist as JSON in a file of the app's files dir, with the time it was
     * saved. Setting state to CANCELLED from another thread cancels a read.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public so other threads can set CANCELLED directly, which is why setState uses
         * compare-and-set.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        /* Time the file was saved, ms */
        public long timestamp;

        /**
         * The playlist to save, or the one that load read.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /* Reads the file; null if cancelled */
        public Playlist load(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks and checks for cancellation between them.
                for (int n; ((n = in.read(buffer)) != -1) && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    // Leaves the state as CANCELLED, with neither DONE nor FAILED.
                    return null;
                }
                // Decoded as UTF-8 to match the bytes that save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp throws JSONException here, which is reported as an
                // IOException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                setState(LoaderState.DONE);
                return playlist;
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                // JSONException is wrapped, so callers only handle IOException.
                throw (e instanceof IOException) ? (IOException)e : new IOException(e);
            }
        }

        /* The playlist that load read */
        public Playlist getPlaylist(Context context) {
            // Null until a load succeeds when the loader was built without a playlist.
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // The save time is taken just before writing and kept in the field as well as the
                // file.
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist).put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
                setState(LoaderState.DONE);
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                throw (e instanceof IOException) ? (IOException)e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /* A cancelled job keeps its state, also when another thread cancels it between check and write */
        private void setState(LoaderState newState) {
            LoaderState old = state;
            // Retries when another thread changes the state between the read and the swap, and
            // stops without writing once it sees CANCELLED. Example: if CANCELLED lands after old
            // is read as RUNNING, the swap fails, the next read sees CANCELLED and the loop ends.
            while ((old != LoaderState.CANCELLED) && !STATE.compareAndSet(this, old, newState)) {
                old = state;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // org.json leaves out a key whose value is null, so null fields are not written;
                // the type goes in by enum name for valueOf in fromJson.
                tracks.put(new JSONObject().put("uri", item.uri).put("type", item.type.name())
                        .put("title", item.title).put("description", item.description)
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("category", playlist.category).put("artwork", playlist.artwork)
                    .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex).put("order", new JSONArray(playlist.order))
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // A null fallback returns keys left out at save as null again.
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.artwork = json.optString("artwork", null);
            // Read by the enum names that toJson writes; a missing key throws JSONException.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // The uri and type keys are required; a missing title or description comes back as
                // an empty string, not null.
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                item.album = track.optString("album");
                item.artist = track.optString("artist");
                item.year = track.optString("year");
                // Added directly rather than through add, since order comes from the file below.
                playlist.items.add(item);
            }
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                playlist.order.add(order.getInt(i));
            }
            // Restored as saved, with no range check against the tracks.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
