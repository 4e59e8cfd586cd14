/*
 * Runs playlist save, load and expand requests on the IntentService worker thread, one request at
 * a time, and reports each result with a broadcast. It also writes a status value into private
 * shared preferences so that other components can read it through the static helpers. One static
 * current playlist is shared between requests: SAVE writes it to a file, and a successful LOAD or
 * EXPAND replaces it. The CANCEL action is handled in onStartCommand on the main thread. It sets a
 * flag and cancels the active storage or builder, and the running request then reports a cancelled
 * status. An EXPAND request can go on to a save when it carries a filename and the save flag.
 */
package net.mivorio.dev459376.app639929;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Podcast25239_PlaylistManager extends IntentService {

    /**
     * Playlist for the whole process, shared across requests and service instances while the
     * process lives. SAVE and EXPAND read it, and only a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Copy of the status most recently passed to setStatus. The worker thread writes it and
     * onDestroy reads it on the main thread, hence volatile. Broadcasts take their STATUS extra
     * from this field, not from preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Storage object of the current save or load, kept in a field so that onStartCommand and
     * onDestroy on the main thread can mark it cancelled.
     */
    private volatile Playlist.Storage loader;
    /**
     * Builder of the current expansion, shared with the main thread for cancelling in the same way
     * as the loader.
     */
    private volatile Playlist.Builder expander;

    /**
     * Set by a CANCEL intent. No shown code clears it, so every later request handled by this
     * service instance sees it as set.
     */
    private volatile boolean cancelled;

    public Podcast25239_PlaylistManager() {
        // The name given to IntentService labels its worker thread.
        super("Podcast25239_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist newCurrent) { currentPlaylist = newCurrent; }

    /**
     * Reads the status from preferences, not from the field, so any component can call it. Returns
     * UNKNOWN when no STATUS key has been written. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each of these predicates does a fresh preference read, so the answer reflects the last
     * status that setStatus committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously, so a receiver that calls getStatus after the broadcast that
     * follows already sees this status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled, so a write in progress is
        // not flagged when the service is destroyed. A load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.Storage.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so a cancel reaches a request that onHandleIntent is
        // still working on. The CANCEL intent is still passed to super and queued, and
        // onHandleIntent then does nothing with it.
        if (intent != null && "net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.Storage.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, and onDestroy cancels any storage or
            // builder still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null playlist or a missing filename ends
                // in ERROR_SAVING inside savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.FILENAME");
                // Defaults to 24 hours when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // For a null filename the error broadcast has no FILENAME extra. For an empty one
                // it carries the empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is dropped and the current playlist is
                    // kept. A cancelled builder left from an earlier expansion in this instance
                    // also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(loadedPlaylist);
                            broadcast.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when no playlist came back without a cancel. The status is then
                        // NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the storage
                        // failed without throwing. The STATUS extra lets receivers tell these
                        // cases apart.
                        final Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Four string-array resource ids supply the track data. An absent extra gives
                    // 0.
                    int filesResid = intent.getIntExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResid = intent.getIntExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResid = intent.getIntExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResid = intent.getIntExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.FILENAME");

                    boolean saveAfterExpanding = false;
                    // The save flag is read only when the filename is not empty. With a null
                    // filename the flag is still read, and savePlaylist then rejects the save with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point skips the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before building, so a cancel from
                            // the main thread can reach it while build runs.
                            expander = new Playlist.Builder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] fileUrls = res.getStringArray(filesResid);
                                String[] titles = res.getStringArray(titlesResid);
                                String[] descriptions = res.getStringArray(descriptionsResid);
                                String[] trackTypes = res.getStringArray(trackTypesResid);

                                Playlist.Builder builder = expander;
                                // Metadata is copied from the current playlist, and the tracks
                                // come from the four resource arrays.
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                builder.author = playlist.author;
                                builder.language = playlist.language;
                                expandedPlaylist = builder
                                        .withArrays(fileUrls, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked before the result, so a builder cancelled during build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save changes the persisted status to SAVING and then to SAVED or
                        // ERROR_SAVING, so EXPANDED is the stored status only briefly.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * On success the status becomes SAVED, PLAYLIST_SAVED is sent and the early return skips the
     * error tail. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the loader field so that cancel and onDestroy can see it. onDestroy does not
            // mark it cancelled while the status is SAVING.
            loader = new Playlist.Storage(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the data is
     * fresh enough. Example: with maxAgeMillis 86,400,000 and a timestamp two hours old, age is
     * 7,200,000, which is within the limit, so the status is FRESH. At 25 hours the status is
     * STALE and null is returned. A maxAgeMillis of 0 or less turns off the age check. A negative
     * age (timestamp in the future) counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.Storage();

        if (loader != null) {
            try {
                // now is taken before the load, so time spent reading the file is not added to the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the status as it was and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The STATUS extra comes from the field, so callers set the status before calling. FILENAME
     * and PLAYLIST_ID are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }
}
