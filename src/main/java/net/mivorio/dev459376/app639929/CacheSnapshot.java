/*
 * Contract for the per-URL cache table, implemented by AudioCacheMap; AudioService reads it
 * through the cache service binding. Every method is keyed by the item URL, and status changes
 * reach one Listener.
 */
package net.mivorio.dev459376.app639929;

import net.mivorio.dev459376.app639929.CacheItem.CacheStatus;

/**
 * The audio cache as its users see it: one entry per episode URL.
 */
interface CacheSnapshot {

    interface Listener {
        /**
         * Called with the URL and its new status.
         */
        void onStatusChanged(String item, CacheStatus status);
    }

    String getCacheDirPath();

    CacheItem getItem(String item);

    void setProgress(String item, int progress);

    void setProgressStatus(String item, int progress, CacheStatus status);

    void setPath(String item, String path);

    void setStatus(String item, CacheStatus status);

    void setDownloaded(String item, boolean downloaded);

    boolean contains(String item);

    boolean isCached(String item);

    int getProgress(String item);

    CacheStatus getStatus(String item);

    String getFilePath(String item);

    String getFileName(String item);

    /**
     * In AudioCacheMap this returns a path inside getCacheDirPath() for storing a download of the
     * URL.
     */
    String createFilePath(String item);

    void setListener(Listener listener);
}
