/*
 * Mutable value holder for one cache entry, with package-visible fields that AudioCacheMap reads
 * and writes under its lock. CacheStatus ties each status to a string resource used for its
 * display label.
 */
package net.mivorio.dev459376.app639929;

import android.content.Context;

/**
 * The cache entry of one episode URL: its status, the playback position in ms (-1 for none), the
 * path of its downloaded file and whether that file is complete.
 */
class CacheItem {

    enum CacheStatus {
        NONE(R.string.status_none), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded), READY(R.string.status_ready), PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming), PAUSED(R.string.status_paused), STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * Shared default instance that AudioCacheMap returns for URLs it does not hold.
     */
    private static final CacheItem EMPTY = new CacheItem();

    CacheStatus status = CacheStatus.NONE;
    int progress = -1;
    String path = "";
    /**
     * False by default, so a new entry counts as not cached.
     */
    boolean downloaded;

    static CacheItem empty() {
        return EMPTY;
    }
}
