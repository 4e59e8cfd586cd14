/*
 * Lock-guarded map from episode URL to CacheItem, implementing CacheSnapshot. Readers return
 * defaults for URLs they do not know, while every setter goes through entry() and so adds the URL.
 * toJson and fromJson, and writeToParcel and CREATOR, move the same five fields per entry. The
 * Parcel fields must stay in one order on both sides. The listener is kept in memory only.
 */
package net.mivorio.dev459376.app639929;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import net.mivorio.dev459376.app639929.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by URL. It travels between AudioCacheService and its saver and loader as a
 * Parcelable, and is stored as JSON. Every setter creates a missing entry; status changes are told
 * to the listener, which does not travel with the map.
 */
class AudioCacheMap implements CacheSnapshot, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Guarded by this object's lock; every access below is in a synchronized method or block.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private Listener listener;

    public AudioCacheMap() {
    }

    /** Downloads go to the app's folder on external storage. */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.mivorio.dev459376.app639929/files/audio").getPath();
    }

    /**
     * Get-or-create: a URL not yet present first gets a fresh CacheItem (NONE, progress -1, empty
     * path, not downloaded). No lock is taken here, so callers either hold the lock or work on a
     * map no other thread can see yet, as fromJson and createFromParcel do.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An unknown URL gets the shared empty CacheItem, which is not put into the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    @Override
    public void setProgressStatus(String url, int progress, CacheStatus status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    @Override
    public synchronized void setPath(String url, String path) {
        entry(url).path = path;
    }

    @Override
    public void setStatus(String url, CacheStatus status) {
        // The listener is read under the lock but called outside it, so a listener that calls back
        // into the map never runs while this thread holds the lock.
        Listener l;
        synchronized (this) {
            CacheItem item = entry(url);
            // Setting the same status again returns before notifying, so the listener hears only
            // real changes; a new URL still gets its entry even then.
            if (item.status == status) return;
            item.status = status;
            l = listener;
        }
        if (l != null) l.onStatusChanged(url, status);
    }

    @Override
    public synchronized void setDownloaded(String url, boolean downloaded) {
        entry(url).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String url) {
        // True for any URL a setter has touched, even when nothing has been downloaded.
        return items.containsKey(url);
    }

    @Override
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        // Only the downloaded flag counts; a DOWNLOADED status alone does not make an item cached.
        return item != null && item.downloaded;
    }

    @Override
    public synchronized int getProgress(String url) {
        CacheItem item = items.get(url);
        // -1 for an unknown URL, the same value a fresh entry has.
        return item != null ? item.progress : -1;
    }

    @Override
    public synchronized CacheStatus getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : CacheStatus.NONE;
    }

    @Override
    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    @Override
    public String getFileName(String url) {
        // Derives the name from the URL alone, with no content disposition or MIME type; for
        // example a URL ending in /ep12.mp3 gives ep12.mp3.
        return URLUtil.guessFileName(url, null, null);
    }

    /** The URL's hash keeps two episodes with the same file name apart. */
    @Override
    public String createFilePath(String url) {
        // For example, a URL whose hashCode is 255 and whose file name is ep.mp3 becomes ff_ep.mp3
        // in the cache folder. toHexString prints a negative hash as its unsigned two's
        // complement, so no minus sign appears.
        return new File(getCacheDirPath(), Integer.toHexString(url.hashCode()) + "_" + getFileName(url)).getPath();
    }

    @Override
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // Each entry becomes an object with url, status by enum name, progress, path and
            // downloaded; fromJson reads these same keys back.
            array.put(new JSONObject().put("url", e.getKey()).put("status", item.status.name())
                    .put("progress", item.progress).put("path", item.path).put("downloaded", item.downloaded));
        }
        return array.toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // Text that is not a JSON array, or an object missing a key, throws JSONException; an
        // unknown status name throws IllegalArgumentException from valueOf.
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // A URL repeated in the array keeps only its last values, because entry() returns the
            // existing item.
            CacheItem item = map.entry(o.getString("url"));
            item.status = CacheStatus.valueOf(o.getString("status"));
            item.progress = o.getInt("progress");
            item.path = o.getString("path");
            item.downloaded = o.getBoolean("downloaded");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The count goes first so createFromParcel knows how many records follow; each record's
        // fields are read back in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeString(item.path);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Counts down from the written size, so a count of 0 gives an empty map.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.status = CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.path = in.readString();
                // The boolean travels as an int: 0 is false, anything else is true.
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
