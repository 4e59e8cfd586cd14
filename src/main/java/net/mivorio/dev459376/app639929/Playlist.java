/*
 * Holds one podcast's episodes together with the current position, the repeat and shuffle
 * settings, and the playback state that AudioService writes for the screens to read. The nested
 * Builder turns the parallel resource arrays into a playlist, fetching and parsing the RSS of each
 * feed entry in place. Storage saves a finished playlist as JSON in private files and reads it
 * back. Copies are matched by id alone, so isSameAs holds between a built, a saved and a reloaded
 * playlist, while isEqualTo does not.
 */
package net.mivorio.dev459376.app639929;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of episodes with a current index. One instance is shared by a list screen, its
 * episode screen, its PlaylistManager and AudioService. Playlists with the same id describe the
 * same podcast, whether built from the resource arrays, loaded from a file or expanded again.
 */
class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a user's prev/next; COMPLETED is the end of a track. */
    enum AdvanceReason { MANUAL, COMPLETED }

    enum SourceType { MANUAL }

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no track is selected; the navigation methods keep it either -1 or a valid index.
     */
    private volatile int currentIndex = -1;

    String id;
    String title;
    String author;
    String description;
    String imageUrl;
    String language;
    /** Asset folder of the bundled episodes, "" for none. */
    String folder = "";
    String ownerClassName;
    /** The part of the id before its first "/", contained in the owner screens' class names. */
    String ownerName = "";
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /** The playback state of this playlist, written by AudioService. */
    volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    Playlist(String id) {
        this.id = id;
        // indexOf > 0 needs text before the slash: "news/daily" gives "news" for both ownerName
        // and folder, while "/daily" or "daily" leaves both empty.
        if (id != null && id.indexOf('/') > 0) {
            ownerName = id.substring(0, id.indexOf('/'));
            folder = ownerName;
        }
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves the current index as it is. */
    void setCurrentIndex(int index) {
        // -1 clears the selection; with 3 items, an index of 3 or -2 is ignored.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrent(int index) {
        // The -1 guard makes isCurrent(-1) false even when nothing is selected.
        return index != -1 && index == currentIndex;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Items are matched with AudioItem.isSameAs, not by reference, and the first match
            // wins when an item repeats.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // URLs are compared as plain strings; a null argument never matches.
            if (items.get(i).url.equals(url)) return i;
        }
        return -1;
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Moves to the next track and returns whether there is one. A finished track repeats under
     * ONE_TRACK, and the list starts over after its last track under ALL_TRACKS.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // A manual skip under ONE_TRACK still moves on; the index is kept only for a completed
        // track, and only when a track is selected.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With 3 items, index 0 moves to 1; index 2 wraps to 0 under ALL_TRACKS and otherwise
        // stays at 2 and returns false; from -1 the first track is chosen.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track; before the first one only ALL_TRACKS wraps to the last. */
    boolean previous() {
        if (items.isEmpty()) return false;
        if (currentIndex > 0) {
            currentIndex--;
        } else if (currentIndex == -1) {
            currentIndex = 0;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // With 3 items at index 0, ALL_TRACKS moves to 2; other modes stay at 0 and return
            // false.
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /** Same podcast: a built, loaded or expanded copy of this playlist. */
    boolean isSameAs(Playlist other) {
        // Two playlists without an id are never the same, even when all their contents match.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Called before a playlist is compared with the service's. There is no state to check:
     * playlists hold no deferred work.
     */
    static void checkState() {
    }

    /** True when a track type is a feed, which the PlaylistManager must expand. */
    static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        for (String type : context.getResources().getStringArray(trackTypesId)) {
            if (AudioItem.Source.fromType(type) == AudioItem.Source.FEED) return true;
        }
        return false;
    }

    /**
     * Builds a playlist from the parallel track arrays. Feed entries are expanded: the feed is
     * fetched and its episodes take the entry's place. build() gives null when a feed failed.
     * cancel() may come from another thread while withArrays runs.
     */
    static class Builder {
        /**
         * pending stays true until withArrays starts, and running is true while it loops.
         * cancelled is set by cancel() from any thread and is read between entries and between
         * feed events.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set by the first feed that fails; it stops the loop and makes build return null.
         */
        private boolean failed;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        String fileKey;
        String title;
        String description;
        String imageUrl;
        String author;
        String language;
        String itemClass;
        SourceType sourceType;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        Builder(Context context) {
        }

        Builder(String id, String title) {
            this.fileKey = id;
            this.title = title;
        }

        Builder withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return withArrays(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        Builder withArrays(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // running is reset in finally, so an exception from arrays of unequal length still
            // ends the running phase.
            pending = false;
            running = true;
            try {
                // The arrays are parallel and indexed by files, so titles, descriptions and
                // trackTypes must be at least as long. A feed entry's own title and description
                // are not used, because its episodes bring their own.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Source source = AudioItem.Source.fromType(trackTypes[i]);
                    if (source == AudioItem.Source.FEED) {
                        try {
                            readFeed(files[i]);
                        } catch (IOException | XmlPullParserException e) {
                            // The error is only printed; the caller learns of it when build
                            // returns null.
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        // Entries keep their array order and a feed's episodes take the feed's
                        // position: [a, feed, b] becomes [a, e1, e2, b].
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Allows 30 seconds to connect and 60 seconds between reads.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            try {
                // Only 200 is accepted here, so unlike DownloadHelper.openConnection, a 204 or 206
                // also fails.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                // Episodes are appended only after the whole feed has parsed, so a parse error
                // adds nothing from this feed.
                items.addAll(parseFeed(in));
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Reads the episodes of an RSS feed: each item with an enclosure becomes a REMOTE episode,
         * with its pubDate, itunes:duration, itunes:author as artist and the channel title as album.
         */
        List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            XmlPullParser parser = Xml.newPullParser();
            // Android's parser processes namespaces; "itunes:author" is matched by its prefixed name.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work it out from the XML declaration or the byte
            // order mark.
            parser.setInput(in, null);
            String channelTitle = null;
            String itemTitle = null, itemDescription = null, date = null, artist = null, url = null;
            int duration = 0;
            boolean inItem = false;
            // Cancellation is checked on every event and returns the episodes parsed so far;
            // withArrays then stops before the next entry.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                // Read on every event; it is null for text events, which the string comparisons
                // below tolerate.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        // Each item starts from cleared fields, so no value carries over from the
                        // previous episode.
                        itemTitle = itemDescription = date = artist = url = null;
                        duration = 0;
                    } else if ("enclosure".equals(name) && inItem) {
                        // When an item has several enclosures, the last one's url wins.
                        url = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        // Outside an item only the first title seen is kept as the album, so a
                        // later title, such as one inside image, does not replace it.
                        if (inItem) itemTitle = parser.nextText().trim();
                        else if (channelTitle == null) channelTitle = parser.nextText().trim();
                    } else if (inItem && "description".equals(name)) {
                        itemDescription = parser.nextText().trim();
                    } else if (inItem && "pubDate".equals(name)) {
                        date = parser.nextText().trim();
                    } else if (inItem && "itunes:author".equals(name)) {
                        artist = parser.nextText().trim();
                    } else if (inItem && "itunes:duration".equals(name)) {
                        // nextText leaves the parser on the closing tag, so the loop's next()
                        // carries on after the element.
                        duration = parseDuration(parser.nextText());
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    // An item with no enclosure url, or an empty one, produces no episode.
                    if (url != null && url.length() > 0) {
                        AudioItem item = new AudioItem(url, itemTitle, itemDescription, AudioItem.Source.REMOTE);
                        item.date = date;
                        item.artist = artist;
                        item.album = channelTitle;
                        item.duration = duration;
                        episodes.add(item);
                    }
                }
            }
            return episodes;
        }

        /** "3600", "59:59" or "1:00:00" in seconds; 0 when it does not parse. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the total so far by 60: "1:02:03" gives (1*60+2)*60+3 =
                // 3723 and "90" gives 90. An empty or non-numeric part, as in "1:xx", gives 0.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        Playlist build() {
            // A failed feed discards everything, but a cancelled build is not marked failed and
            // returns whatever was collected.
            if (failed) return null;
            Playlist playlist = new Playlist(fileKey);
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.language = language;
            playlist.ownerClassName = itemClass;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The builder's list is copied rather than shared, and the new playlist starts with no
            // current track.
            playlist.items.addAll(items);
            return playlist;
        }

        boolean isPending() {
            return pending;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files. timestamp is the
     * file's modification time after a load. state may be set to CANCELLED from another thread.
     */
    static class Storage {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * PENDING until load or save starts, RUNNING during it, then DONE, FAILED or CANCELLED.
         * Only load checks for CANCELLED, between lines.
         */
        volatile State state = State.PENDING;
        /**
         * The last-modified time, in milliseconds, of the file read by load; it keeps its old
         * value when the file could not be opened.
         */
        long timestamp;
        private Playlist playlist;

        Storage() {
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try {
                File file = context.getFileStreamPath(filename);
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                try {
                    // Taken after the open has succeeded, so a missing file leaves timestamp
                    // unchanged.
                    timestamp = file.lastModified();
                    // Lines are joined without separators; the JSON that save writes is a single
                    // line anyway.
                    for (String line = reader.readLine(); line != null && state != State.CANCELLED; line = reader.readLine()) {
                        text.append(line);
                    }
                } finally {
                    reader.close();
                }
                // A cancelled load keeps the state CANCELLED and leaves the previous playlist in
                // place.
                if (state == State.CANCELLED) return;
                playlist = fromJson(new JSONObject(text.toString()));
                // The state becomes DONE only after parsing succeeds; a JSON error is turned into
                // FAILED by failed().
                state = State.DONE;
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // The whole document is written in one call, and openFileOutput in
                    // MODE_PRIVATE replaces any earlier file.
                    out.write(toJson(playlist).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        /** Marks the load or save failed; a bad file is an IOException too. */
        private IOException failed(Exception e) {
            state = State.FAILED;
            // An IOException passes through unchanged, and a JSONException is wrapped so callers
            // handle a single type.
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, so unset fields are absent from the file,
            // and fromJson's optString(name, null) reads them back as null.
            json.put("id", p.id).put("title", p.title).put("author", p.author)
                    .put("description", p.description).put("imageUrl", p.imageUrl)
                    .put("language", p.language).put("ownerClassName", p.ownerClassName);
            // Shuffle, repeat, the current index and the playback state are not written, so a
            // reloaded playlist starts with their defaults.
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                array.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("source", item.source.name())
                        .put("date", item.date).put("artist", item.artist).put("album", item.album)
                        .put("duration", item.duration));
            }
            return json.put("items", array);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // id, items and each item's url and source are required; a missing one throws
            // JSONException, which load reports as an IOException.
            Playlist p = new Playlist(json.getString("id"));
            p.title = json.optString("title", null);
            p.author = json.optString("author", null);
            p.description = json.optString("description", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.language = json.optString("language", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("url"), o.optString("title", null),
                        o.optString("description", null), AudioItem.Source.valueOf(o.getString("source")));
                item.date = o.optString("date", null);
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                // optInt gives 0 when duration is absent, the same value parseDuration gives for
                // one it cannot read.
                item.duration = o.optInt("duration");
                p.items.add(item);
            }
            return p;
        }
    }
}
