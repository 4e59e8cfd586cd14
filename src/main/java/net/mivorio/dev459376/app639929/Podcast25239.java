/*
 * Shows one podcast's episode list in a RecyclerView and drives playback and downloads through a
 * bound AudioService and AudioCacheService. The playlist is built either directly from resource
 * arrays or, when it is expandable, by starting Podcast25239_PlaylistManager to load a saved JSON
 * file or expand it, and the result comes back as a broadcast that replaces the shared playlist
 * field. That field is handed by reference to the adapter, to the audio service and, through the
 * manager's static current playlist, to the manager and the episode screen, so they all see one
 * object. onStart binds both services and registers four receivers, and onStop saves, unbinds and
 * unregisters them in the reverse direction. Long-press actions encode the action in the menu
 * group id and the row in the item id. Track info runs through two managed dialogs: a progress
 * dialog whose preparation starts a loader, then an info dialog filled from fields that survive
 * rotation.
 */
package net.mivorio.dev459376.app639929;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the player buttons, and the PlaylistAdapter calls openEpisode and
 * populateContextMenu for its rows. recyclerView and layoutManager are set in onCreate, and the
 * receivers and several methods read recyclerView.getAdapter() directly.
 */
public class Podcast25239 extends MivorioActivity implements
    android.view.View.OnClickListener,
    PlaylistAdapter.EpisodeClickListener,
    PlaylistAdapter.ContextMenuListener {
    /**
     * A flag indicating whether to offer download options in the item context menu.
     */
    private static boolean showDownloadOptions = true;

    /**
     * Dialog ids.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Shown first when context menu group 6 is chosen. Its onPrepareDialog starts the loader, and
     * applyTrackInfo removes it before showing TRACK_INFO_DIALOG_ID with the results, so the two
     * ids are never meant to be up together.
     */
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Saved track info data. Used to save/restore state when screen is rotated.
     */
    private View trackInfoView;
    /**
     * Set true by applyTrackInfo and false by the info dialog's OK button or cancel. It is saved
     * in the Bundle, onPrepareDialog fills nothing while it is false, and onCreate passes a zero
     * max age to loadPlaylist while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Read from the live ScrollView only in onSaveInstanceState and only while the info dialog is
     * showing. onPrepareDialog scrolls back to it once the description is laid out, and
     * applyTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Built by applyTrackInfo as the item title, followed by two line separators and the stream
     * subtitle when the loaded info has one. onPrepareDialog shows a track_has_no_title string
     * instead when it is null or empty.
     */
    String trackInfoTitle;
    /**
     * applyTrackInfo sets album, artist and year to empty strings, so onPrepareDialog hides their
     * heading, line and text views. They still travel through the Bundle with the other fields.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line status text (online state, listeners, peak, maximum, bitrate) built by
     * applyTrackInfo from a loaded TrackInfo, or an empty string when the info is missing, which
     * hides that section.
     */
    String trackInfoShoutcast;
    /**
     * Copied from the item's description. When non-empty it is the section whose layout triggers
     * the posted scroll restore in onPrepareDialog.
     */
    String trackInfoDescription;

    /**
     * Data related to getting track info on a separate thread.
     */
    AudioItem pendingTrackItem;
    /**
     * pendingTrackItem is the item the progress dialog should load. It is saved as
     * "GettingTrackInfo" so onCreate can see that a load was under way across rotation.
     * trackInfoTask is the running loader: it is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared by applyTrackInfo.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Used to reduce repeated loading.
     */
    volatile String lastBadHtml;

    /**
     * Key used to store track info screen scroll position in Bundle.
     */
    private static final String KEY_TRACK_INFO_Y = "TrackInfoScrollY";

    /**
     * Playlist name used to identify this playlist.
     */
    private static final String PLAYLIST_NAME = "Podcast25239/podcast_playlist_639929_459376_25239";

    /*
     * Passed to AppInfo to build the default share text.
     */
    int appNameResId = -1;

    /**
     * Key in getPreferences under which savePlaybackState writes the enum name of playlist.state,
     * next to the list scroll index.
     */
    private static final String KEY_EPISODE_STATE = "playerState";

    /**
     * Key for the playlist's current index, written by savePlaybackState; it is -1 when no track
     * is current.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Keeps the request code for which permissions were last requested and the
     * track it was requested for, so the operation can be completed in the case
     * they are granted and so the operation is not tried again if they are not granted.
     */
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds the mode (1 ringtone, 2 notification sound, 3 alarm sound), which is
     * also the permission request code. pendingItemId holds the track index. Both are -1 when
     * nothing is pending, and they are always set and cleared together.
     */
    private int pendingItemId = -1;

    /**
     * Keeps track of the {@link AudioService} instance. It will be null if
     * no connection has been made.
     */
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected or onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * Set before bindService in startAudioService and playTrack. startAudioService binds only
     * while both this flag and audioServiceBound are false, so a second bind does not start while
     * one is pending. onStop clears it only on the bound path.
     */
    private boolean audioServiceBinding = false;

    /**
     * Keeps track of the {@link AudioCacheService} instance. It will be null if
     * no connection has been made.
     */
    private AudioCacheService audioCacheService;
    /**
     * Mirrors audioServiceBound for the cache service; set on connect, cleared on disconnect and
     * in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Set before bindService in onStart so a repeated onStart does not bind twice while the first
     * connection is pending.
     */
    private boolean cacheServiceBinding;

    /**
     * Receivers to receive event notifications from various components.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Keeps track of {@link AsyncTask} that synchronizes the cache status with the
     * playlist.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Retains a reference to the playlist.
     */
    private Playlist playlist;

    /**
     * Holds a reference to the cached data for the current playlist.
     */
    private CacheSnapshot cachedPlaylistItems;

    /**
     * A flag indicating if the ringtone change feature is enabled.
     */
    private boolean ringtoneEnabled = false;

    /**
     * A flag indicating if the notification sound change feature is enabled.
     */
    private boolean notificationSoundEnabled = false;

    /**
     * A flag indicating if the alarm sound change feature is enabled.
     */
    private boolean alarmSoundEnabled = false;

    /**
     * A flag indicating if the share feature is enabled.
     */
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false
     * it removes the item from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Cleared in onCreate. While true, the first of onServiceConnected or refreshAdapter that sees
     * it plays track 0 and then clears it.
     */
    private boolean refreshPending;
    /**
     * Set true when the activity hands over a non-configuration instance during a configuration
     * change and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Records that showProgress ran before the refresh menu item existed. onCreateOptionsMenu
     * calls showProgress again when it is set, and it is saved in the Bundle so a spinner started
     * before rotation is shown again after it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable
     * and is saved in the Bundle.
     */
    private boolean needRefreshAction;
    /**
     * Computed by Playlist.isExpandable from the track types and files arrays. It gates the save
     * in onStop and the reload in onRestart, and chooses between manager loading and direct
     * building in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Contains a reference to the menu item that forces a refresh. We keep this
     * so it can be updated to include a progress icon while the playlist is being
     * expanded.
     */
    private MenuItem refreshMenuItem;

    /**
     * A short toast, created once, that is reused for all repeat mode notifications.
     */
    private Toast toast = null;

    /**
     * Refreshed from PodcastPreferences on every onStart; STREAM only holds until the first
     * onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Both the POSITION_CHANGED broadcast and seekBarUpdater skip their work while this is null,
     * and onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; the blinker toggles its visibility only once it has
     * been found.
     */
    private TextView timeCurrentView;
    /**
     * Found lazily by setStatusText. onStop and playTrack reset it to null so the next status
     * update looks the view up again.
     */
    private TextView trackTitleView;
    /**
     * Last text passed to setStatusText. It is saved as "StatusText" and shown again in onCreate
     * after rotation.
     */
    private String statusText;

    /**
     * Receives notifications from {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev459376.app639929.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev459376.app639929.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives broadcasts from {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for seven cache actions. Every branch reads only the intent's
         * extras and the current playlist, and nothing runs when the URL does not belong to this
         * playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries no row information that is read here, so every row is
                // rebound to show the latest cache status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.mivorio.dev459376.app639929.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The source URL is matched with indexOfUrl. A download for a URL not in this
                // playlist gives -1 and is ignored, as is an empty or missing URL.
                String uri = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // find in playlist and start play if requested
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUrl(uri);
                    }
                    if (index != -1) {
                        // AUTOPLAY is true when the download was started through the
                        // download-and-play context action's service intent; a plain download
                        // passes false and only the row status changes.
                        boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // When bound, the service gets this playlist before the PLAY intent so
                            // the TRACK_INDEX extra refers to this list and not to whatever the
                            // service held before.
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerMode = 2;
                                audioService.setPlayOnReady(true);

                            }
                            // The PLAY intent is started even while unbound. startAudioService
                            // then binds only if no bind is already done or pending.
                            Intent i = new Intent("net.mivorio.dev459376.app639929.audio.action.PLAY", null,
                                    Podcast25239.this, AudioService.class);
                            i.putExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX", index);
                            i.putExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", 2);
                            startService(i);
                            startAudioService();
                        }
                    }
                }
            } else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion is reported with a toast only when the URL is in this playlist;
                // deletions from other screens pass silently.
                final String uri = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean inPlaylist = false;
                    if (playlist != null) {
                        inPlaylist = playlist.indexOfUrl(uri) != -1;
                    }
                    if (inPlaylist) {
                        Toast.makeText(Podcast25239.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILENAME");
                // LOADED is reported per cache file. Only this activity's file, the one passed to
                // switchCacheFile when the cache service connects, triggers a resync.
                if (filename != null && filename.equals("Podcast25239_cache.dat")) {
                    // clear status for any items that are no longer cached
                    startCacheSync();
                    // The sync runs in the background, so this redraw shows the freshly loaded
                    // cache at once, and the task redraws again only if it changes a status.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            } else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.CANCELLED".equals(action)) {
                // don't do anything here
            } else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.ERROR".equals(action)) {
                // A missing or empty message shows no toast.
                String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast25239.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives state change notifications from {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action after a guard that drops everything not about this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Drops every action, ERROR included, unless the service is bound and holds a playlist
            // that isSameAs this one, so playback on another screen never touches this list or its
            // seek bar.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev459376.app639929.broadcast.STATE_CHANGED".equals(action)) {
                // update the UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Re-runs onPrepareOptionsMenu so goto_current_track follows the new playback
                // state.
                supportInvalidateOptionsMenu();
            } else if ("net.mivorio.dev459376.app639929.broadcast.POSITION_CHANGED".equals(action)) {
                // update the seekbar, if there is one
                if (seekBar != null) {
                    // A missing position extra counts as 0; the same value moves the seek bar and
                    // is formatted by TimeFormat.formatMillis for the time text.
                    int position = intent.getIntExtra("net.mivorio.dev459376.app639929.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatMillis(position));
                }
            } else if ("net.mivorio.dev459376.app639929.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            } else if ("net.mivorio.dev459376.app639929.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("net.mivorio.dev459376.app639929.broadcast.ERROR".equals(action)) {
                // The message goes to the track title view and is kept in statusText so it
                // survives rotation.
                String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // update UI with status text
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives notifications from {@link Podcast25239_PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for five manager actions. LOADED and EXPANDED both replace the
         * playlist with the manager's static current playlist; they differ only in the save after
         * loading and the spinner after expanding.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                /*
                 * Loaded playlist will replace any built playlist.
                 *
                 * Apply current settings (repeat, shuffle) to loaded playlist.
                 */
                final boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // wasPlaying, computed just above before the field is replaced, is true when the
                // service is bound and either has no playlist or holds one that isSameAs the old
                // list. Repeat is forced OFF and shuffle comes from getPlayMode, whatever the
                // loaded file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                // The manager hands the result over through its static slot. When that is null,
                // the current playlist, adapter and menu all stay as they are.
                Playlist loadedPlaylist = Podcast25239_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist; // replace built playlist with loaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshAdapter so the new list already carries the service's
                    // current index and playback state when the rows are rebound.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the loaded list back through the manager with the modes just applied.
                    // The expanded branch below skips this because expandPlaylist already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // nothing could be loaded, let's expand it
                expandPlaylist();
            } else if ("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as PLAYLIST_LOADED, computed against the old list before it is
                // replaced.
                final boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist expandedPlaylist = Podcast25239_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist; // replace built playlist with expanded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when the manager returned null so the refresh spinner cannot stay on.
                hideProgress();
            } else if ("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING stops the spinner; other
                    // errors leave it as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Syncs a newly loaded or expanded playlist with the current position,
     * state and current item of the service playlist, then hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless the service is bound and a new list is given. When the service holds
        // a list, its state is copied over; the new list is handed to the service unless the
        // service holds a different playlist that is not the same as the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service list isEqualTo the current field, the index step is skipped and
                // only the playback state is copied. Otherwise a service list that is not the same
                // as the new one belongs to another screen, and the method returns without
                // touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is used only if its item matches the item the
                    // service is actually playing. Otherwise the playing item is searched in the
                    // new list, first by object and then by URL. For example, with index -1 and a
                    // playing item found at 5 in the new list, 5 becomes current; if it is not
                    // found, the index stays -1 and the new list keeps its own current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        /*
                         * The position of the current item may differ between the playlists,
                         * so look it up in the new one.
                         */
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // always set the playback state in the playlist
                newPlaylist.state = audioService.playbackState;
            }
            // Reached whenever the early return was not taken, including when the service held no
            // playlist at all, so the service always ends up with the newest list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerMode = 2;
        }
    }

    /**
     * Defines callbacks for binding to {@link AudioService}.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance comes through the binder's service reference and may be null,
            // which the block below checks before using it.
            audioService = (AudioService) binder.service.get();
            audioServiceBound = true;

            // If the service already holds a non-empty list that isSameAs this one, the service's
            // instance is adopted so activity, adapter and service share one object and its index
            // and state. A non-empty but different service list is left alone, and an empty or
            // missing one is replaced by this list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerMode = 2;
                        audioService.setPlayOnReady(true);
                        // need to update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerMode = 2;
                    audioService.setPlayOnReady(true);
                }
                // The sync's second pass, which reconciles PLAYING, STREAMING and PAUSED statuses,
                // needs audioService, so it runs again once the service is known.
                startCacheSync();
                // if we need to refresh, play from beginning
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Recomputes goto_current_track visibility now that the service's playlist can be
            // compared.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes here; the reference in audioService stays until
            // onDestroy clears it.
            audioServiceBound = false;
        }
    };

    /**
     * Defines callbacks for binding to {@link AudioCacheService}.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;
            // load the cache
            audioCacheService.switchCacheFile("Podcast25239_cache.dat");
            // If the service is already playing this list, it is told to play as soon as it is
            // ready.
            if (audioService != null) {
                if (playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        audioService.setPlayOnReady(true);
                    }
                }
            }
            // update the adapter, if any
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The cache snapshot is dropped and the adapter detached so rows stop asking a service
            // that is gone.
            cacheServiceBound = false;
            cachedPlaylistItems = null;
            // update the adapter, if any
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * Keeps track of whether the current time view is shown in the next blink.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so its runnables run on the main thread; loader
     * callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Handles blinking the time display.
     */
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run shows the view if the flag was true and hides it if false, then flips the
            // flag. Starting from false, the first run hides the time and the second shows it
            // again.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A runnable for updating the seek bar progress and current time,
     * if present.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Nothing is scheduled while unbound.
            if (audioService == null) {
                // not bound
                return;
            }
            if (seekBar != null) {
                // A position of -1 means the service has no position; the bar is given that value
                // and the text is set to 0:00 instead of formatting it.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatMillis(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The runnable reposts itself every 1000 ms only while playing and while seekBar
                // exists, so the loop ends on pause, stop or once onStop clears seekBar.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks the view up only once per layout and does nothing if the layout has no time_current
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The text is stored before the view lookup, so it is saved for rotation even when the layout
     * has no track_title view.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Each call replaces cacheSyncTask with a new task; an earlier task is not cancelled here, so
     * onStop cancels only the latest one. execute uses AsyncTask's default serial executor, so
     * successive syncs run one after another.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * doInBackground runs on a worker thread and reads the playlist and both service fields
     * directly. Its Boolean result tells onPostExecute whether any cache status changed so the
     * list has to be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean invalidatePlaylist;
            // Without both a playlist and a cache service there is nothing to compare, and the
            // task reports no change.
            if (playlist != null && audioCacheService != null) {
                // loop through tracks and update status fields based on what is actually in the cache
                // and what the service is doing
                boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
                // With the audio service bound, the pass also starts queued downloads and
                // reconciles playing statuses. Without it, it only checks that downloaded files
                // still exist.
                if (audioService != null) {
                    // isCurrentItem is only acted on together with isCurrentPlaylist, so when the
                    // service plays another list every PLAYING or STREAMING row here is reset to
                    // STOPPED.
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentServiceItem;
                    if (isCurrentPlaylist) {
                        currentServiceItem = audioService.getCurrentItem();
                    } else {
                        currentServiceItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    invalidatePlaylist = false;
                    // isCancelled is checked for every item, so onStop's cancel(true) stops the
                    // loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameAs(currentServiceItem);
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // The downloaded flag is checked against the real file. If the
                                // file was removed outside the app, exists() is false, the flag is
                                // cleared and the row is redrawn.
                                if (cacheItem.downloaded) {
                                    // the file may have been deleted outside the app
                                    boolean cacheExists = audioCacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(audioCacheService.getFilePath(uri)).exists();
                                    if (!cacheExists) {
                                        // cache has been deleted, let's forget about it
                                        audioCacheService.setDownloaded(uri, false);
                                        invalidatePlaylist = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, a QUEUED item starts downloading only if
                                // it is downloadable and not a stream; the final false matches the
                                // plain download context action, so nothing plays when it
                                // finishes.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isStream()) {
                                        // start download
                                        audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                           status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // player state has changed
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    invalidatePlaylist = true;
                                }
                            }
                            // This runs for the current row whether or not the cache knows its
                            // URL: playing and streaming gives STREAMING, playing from a file
                            // gives PLAYING, paused gives PAUSED, and any other state leaves the
                            // status as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // sync this one to the current playback state
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        invalidatePlaylist = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        invalidatePlaylist = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    invalidatePlaylist = true;
                                }
                            }
                        }
                    }
                } else {
                    // we don't need to download any new ones, just verify we still have the current ones
                    int count = playlist.size();
                    invalidatePlaylist = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded) {
                                boolean cacheExists = audioCacheService != null &&
                                        uri != null && uri.length() > 0 &&
                                        new File(audioCacheService.getFilePath(uri)).exists();
                                if (!cacheExists) {
                                    // cache has been deleted, let's forget about it
                                    audioCacheService.setDownloaded(uri, false);
                                    invalidatePlaylist = true;
                                }
                            }
                        }
                    }
                }
            } else {
                invalidatePlaylist = false;
            }
            return new Boolean(invalidatePlaylist);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread and redraws only when the pass changed something and the
            // task was not cancelled.
            final Boolean invalidatePlaylist = (Boolean) o;
            if (!isCancelled() && invalidatePlaylist && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static MivorioActivity.ParentNavigator reachabilityChecker = new MivorioActivity.ParentNavigator();

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Color reported when the toolbar swatch is ready.
     */
    private int toolbarColor;

    /**
     * -1 means no color was found, so the last reported color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int levels) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    private int pendingPermissionRequestCode = -536870913;
    private int pendingPermissionRequestCode2 = -536870913;

    /**
     * Handles the return from the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. When the Settings screen
        // grants the right, the saved mode and track resume through checkPermissionAndSetRingtone,
        // which may go on to ask for storage permission; otherwise both pending values are
        // cleared. super runs for every request code.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // permission was granted, try again
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        checkPermissionAndSetRingtone(pendingRequestCode, pendingItemId);
                    }
                } else {
                    // permission denied
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions grant writing system
     * settings with the manifest alone, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // not required for pre-Marshmallow
            return true;
        }
    }

    /**
     * The pending values are stored before the dialog so onActivityResult can resume after the
     * user returns from Settings. Every outcome except the positive button clears them.
     */
    private void requestWriteSettingsPermission(final int mode, final int track) {
        pendingRequestCode = mode;
        pendingItemId = track;
        // Explain to the user why this is needed; the positive button moves the user to Settings.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // forget the permission requested
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen where the user can allow this package, named by
                        // the package URI, to modify system settings; the result returns under
                        // request code 50.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev459376.app639929"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        // forget the permission requested
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // forget the permission requested
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by the button constant. Back or
     * a touch outside reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * The mode (1 ringtone, 2 notification sound, 3 alarm sound) doubles as the storage permission
     * request code. onRequestPermissionsResult maps 1..3 back to a RingtoneManager type. The track
     * index cannot travel in the request code, so it waits in pendingItemId. When
     * the permission is already held, the action runs at once and both pending values are cleared.
     */
    private void checkPermissionAndSetRingtone(int mode, int track) {
        // Stored before the permission check so both the rationale dialog path and the
        // asynchronous request path can find the track later.
        pendingRequestCode = mode;
        pendingItemId = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True when the user denied the permission before without choosing not to be asked
            // again, so an explanation is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why this is needed; the positive button requests the permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // forget the permission requested
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, which still equals mode
                                // unless the request was forgotten in the meantime.
                                ActivityCompat.requestPermissions(Podcast25239.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                // forget the permission requested
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // forget the permission requested
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mode);
            }
        } else {
            // permission already granted
            switch (mode) {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;

                // A mode outside 1 to 3 sets nothing, but the pending values are still cleared
                // below.
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and a ringtone is only set on a device with telephony. Each
     * failure shows a toast; success starts SetRingtoneService with the item, the playlist's
     * folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A device counts as a phone unless TelephonyManager exists and reports
                        // PHONE_TYPE_NONE. On such a device, notification and alarm sounds are
                        // still set, and only TYPE_RINGTONE is refused.
                        boolean isPhone = !(telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev459376.app639929.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.mivorio.dev459376.app639929.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("net.mivorio.dev459376.app639929.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException; every caller in this class passes one of those three constants.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Request codes 1..3 are the modes passed by checkPermissionAndSetRingtone, and the track
     * comes from pendingItemId. An empty grantResults array means the request was
     * cancelled and nothing is set. Pending values are cleared after every result, including codes
     * handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only grantResults[0] is checked because one permission is requested at a time. If
        // pendingItemId was already cleared to -1, setRingtone finds no valid index and shows the
        // could-not-get-item toast.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // forget the permission requested
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Assigned in onCreate; the receivers, onStop and playTrack read its adapter without a null
     * check on the field itself.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Sets up the list, restores the track info and menu flags from the Bundle, then either asks
     * the playlist manager for the playlist or builds it from resources, depending on whether it
     * is expandable and whether the manager is already busy.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25239_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes in content do not
        // change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is resolved once and later used for the fallback share text.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getNameResId(this);
        }

        /*
         * Track info
         */
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The Bundle keys here must match onSaveInstanceState exactly, including
            // "LastBad7Html", or the value is silently lost.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null restored item means a track info load was under way before rotation.
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_Y, 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-applies an error or status message that was on screen before rotation.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // If the manager is already loading or expanding, for example across rotation, no new
        // request is started and the running one's broadcast supplies the playlist.
        if (!Podcast25239_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25239_track_types, R.array.Podcast25239_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the expanded playlist
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // build from R.array
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.fileKey = PLAYLIST_NAME;
                Playlist.Builder resourceBuilder = builder.withResources(this,
                        R.array.Podcast25239_track_files,
                        R.array.Podcast25239_track_titles,
                        R.array.Podcast25239_track_descriptions,
                        R.array.Podcast25239_track_types);
                resourceBuilder.sourceType = Playlist.SourceType.MANUAL;
                resourceBuilder.shuffleMode = getPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClass = "net.mivorio.dev459376.app639929.Podcast25239_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // After rotation these flags came from the Bundle; on a fresh start they are
            // recomputed here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25239_track_types, R.array.Podcast25239_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu does not exist yet, so showProgress only marks the spinner to be shown when
            // the menu is built.
            if (Podcast25239_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // start ads
        AdLayoutHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    private int lastRotation = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Writes the same keys onCreate reads. The scroll position is read from the live view only
     * while the info dialog is showing; otherwise no value is written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_Y, trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the manager to load the saved JSON playlist file with the given maximum age; it answers
     * with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.action.LOAD", null,
                this, Podcast25239_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.FILENAME", "Podcast25239_playlist.json");
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an empty playlist with the same file key, modes and item class, parks it in the
     * manager's static slot, and passes the resource array ids for the manager to fill it. The
     * local variable shadows the field, which stays unchanged until PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast25239_PlaylistManager.class);

        // assign the playlist details
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.fileKey = PLAYLIST_NAME;
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = "net.mivorio.dev459376.app639929.Podcast25239_Episode";

        Playlist playlist = builder.build();
        Podcast25239_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast25239_track_files);
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast25239_track_titles);
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast25239_track_descriptions);
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast25239_track_types);
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.FILENAME", "Podcast25239_playlist.json");
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showProgress();
    }

    /**
     * The first call creates the adapter, possibly with a null cache service that the connection
     * callback sets later. Later calls only swap the playlist in and attach the cache service when
     * it is known.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // this should only be the case when we have just created the activity
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, audioCacheService, R.layout.podcast_list_row_podcast25239));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheService(audioCacheService);
                    }
                }
            }

            // restore the scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Restores the row saved under "listIndex" by savePlaybackState, or row 0 when
                // none was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // A pending refresh plays track 0 only when the service is preparing, or is paused
                // on a different playlist; in every case the flag is cleared.
                if (audioService.isPreparing() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode playMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * Replaces the refresh item's icon with an indeterminate progress layout. Before the menu
     * exists, it only records the request for onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            // show it once the menu item is available
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a spinner requested before the menu existed does not show
     * up after the work is done.
     */
    private void hideProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example in
     * an empty list, and that becomes 0. The current index and state are stored with it, and
     * commit writes synchronously because this runs from onPause.
     */
    private void savePlaybackState() {
        // save the scroll position
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(KEY_EPISODE_STATE, playlist.state.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED expands again and SAVED reloads with a one-day maximum age; any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLayoutHelper.resetInterstitial();
            PlaylistStatus status = Podcast25239_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds both services and registers the four receivers. Every step is guarded by its flag or
     * null check, so a second onStart without onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        startAudioService();

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app639929.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.DELETED");
            filter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app639929.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev459376.app639929.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev459376.app639929.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev459376.app639929.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev459376.app639929.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app639929.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev459376.app639929.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the latest sync, unbinds
     * the audio service, detaches the cache service from the adapter before unbinding it,
     * unregisters all four receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // keep playlist up to date
            if (!Podcast25239_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        hideProgress();
    }

    /**
     * Cancels a running track info loader so its callback does not show dialogs on a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must provide the recycler, contentAdLayout and, for status and
        // time text, track_title and time_current views.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Reset on every menu build so an item from an older menu is never reused; when refresh is
        // kept, a spinner deferred by showProgress is shown now.
        refreshMenuItem = null;
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // state was restored in onCreate()
                showProgress();
            }
        } else {
            // also remove from menu
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service holds this playlist and it has a
        // current index, the same test the item's handler repeats.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                menuItem.setVisible(isPlaying && currentIndex != -1);
            } else {
                menuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.preferences: {
                consumed = true;
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }

            // The share text prefers the service's track title, unless it is empty or equals the
            // no_track string, followed by the item URL. Without a track it describes the
            // playlist's current item, and if everything is empty it names the app.
            case R.id.share: {
                consumed = true;
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String audioName = audioService.getTrackTitle();
                    if (audioName != null && audioName.length() > 0 && !audioName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, audioName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getName(this, appNameResId));
                }
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);
                break;
            }

            case R.id.stop: {
                consumed = true;
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            }

            // The scroll position is saved first so refreshAdapter can restore it once the
            // expanded list arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                consumed = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            // The repeat items are consumed only when a playlist exists; otherwise they fall
            // through to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }

            // The conditions are checked again because playback may have changed since the menu
            // was prepared. The playlist is parked in the manager for the episode screen, and
            // CLEAR_TOP reuses an episode screen already on the stack.
            case R.id.goto_current_track: {
                consumed = true;
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isPlaying && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast25239_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast25239_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in
     * the "SoundBoardActivity" preferences file. One Toast instance is reused and its text
     * replaced; a null or empty message, as from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sprefs = getSharedPreferences("net.mivorio.dev459376.app639929.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (sprefs != null) {
            final SharedPreferences.Editor editor = sprefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Binds without starting playback; the connection callback then hands the playlist over.
     * Nothing happens while a bind is done or pending.
     */
    private void startAudioService() {
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("net.mivorio.dev459376.app639929.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player buttons: play hands this playlist to the service and starts from its current index,
     * or 0 without a playlist. Next and previous go through the service when it is playing this
     * list; otherwise they only move this list's current index and redraw, or show a toast when
     * there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // start a playlist playing
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerMode = 2;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    i.putExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX", index);
                    i.putExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", 2);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.next) {
                // can be used to skip track
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.prev) {
                // can be used to go to previous track
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String message = "";
                Playlist.ShuffleMode playMode = getPlayMode();
                if (playMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    playMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    playMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                String message = "";
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // the new mode. Without a playlist the mode counts as OFF and ONE_TRACK is sent to
                // the service only.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * @param position The position of the view / data index in the recycler view
     */
    @Override
    public void openEpisode(int position) {
        // open the episode screen
        if (position >= 0) {
            // The episode screen reads the playlist from the manager's static slot and the index
            // from TRACK_INDEX. The launch runs through runWithInterstitial, so an ad may appear
            // first.
            Intent intent = new Intent(Podcast25239.this, Podcast25239_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast25239_PlaylistManager.setCurrentPlaylist(playlist);
            OpenEpisodeAction launcher = new OpenEpisodeAction(this, intent);
            AdLayoutHelper.runWithInterstitial(this, launcher);
        }
    }

    /**
     * Builds the long-press menu for one row. The menu group id names the action and the item id
     * carries the playlist position, and onContextItemSelected reads them back the same way. Group
     * numbers in use here: 4 share, 6 track info, 11 download and play, 12 download, 13 cancel
     * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Changing a number
     * means changing the matching case there as well.
     */
    @Override
    public void populateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Remote items that are downloadable and not yet cached get download, cancel,
                // stream and playback actions based on the live service. Every other item gets
                // play, pause, stop and rewind based on playlist.state, plus delete when it is
                // cached.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocal() && !audioCacheService.isCached(audioItem.url)) {
                    // these are for remote files; local files can be played directly
                    if (showDownloadOptions) {
                        if (canDownload(audioItem.url)) {
                            // Download-and-play is hidden while the item is streaming, but a plain
                            // download can still start.
                            if (audioCacheService.getStatus(audioItem.url) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (isDownloading(audioItem.url)) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (canStream(audioItem.url)) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isPlayingPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrent = isPlayingPlaylist && playlist.isCurrent(position);
                    if (isCurrent && audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        // Rewind is offered when the current item's position is past 0, or when
                        // another item has saved progress above 0 in the cache.
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.url) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isPlayingPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrent = isPlayingPlaylist && playlist.isCurrent(position);
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this row is current and already playing, so a paused,
                    // preparing or stopped current row can be played again.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop appears for the current row in any state except Stopped, pause only
                        // while Playing or Preparing.
                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.url) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // show delete only if it is cached
                    if (audioItem != null && audioCacheService.isCached(audioItem.url)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Track info is always added, and share only when sharing is enabled.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids match those added in populateContextMenu, and the item id is the playlist
     * position. Any handled group counts as consumed even if its action was skipped. Unknown
     * groups and item id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean consumed;
        final int id = menuItem.getItemId();
        if (id != -1) {
            String message = null;
            Intent intent = null;
            switch (menuItem.getGroupId()) {
                /*
                 * set ringtone
                 */
                case 1: {
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, id);
                        } else {
                            checkPermissionAndSetRingtone(1, id);
                        }
                    }
                    break;
                }
                /*
                 * set notification sound
                 */
                case 2: {
                    if (notificationSoundEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, id);
                        } else {
                            checkPermissionAndSetRingtone(2, id);
                        }
                    }
                    break;
                }
                /*
                 * set alarm sound
                 */
                case 3: {
                    if (alarmSoundEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, id);
                        } else {
                            checkPermissionAndSetRingtone(3, id);
                        }
                    }
                    break;
                }
                /*
                 * share
                 */
                case 4: {
                    // The share text comes from describeItem, with the app name as a fallback;
                    // getItem failing shows the could-not-get-item toast.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getName(this, appNameResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                /*
                 * show info
                 */
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.source.isStream();
                            // onPrepareDialog reads pendingTrackItem to choose the loader, so it
                            // must be set before showDialog.
                            pendingTrackItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }
                /*
                 * download and play
                 */
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                            // While bound, the service downloads and then plays by itself.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true is sent, and the
                            // receiver's DOWNLOADED branch starts playback when the broadcast
                            // comes back with that extra.
                            if (audioCacheService != null) {
                                // we are attached: this will all be self contained
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                // we're not attached, need to ask the service
                                intent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", audioItem.url);
                                intent.putExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                /*
                 * download
                 */
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                            if (audioCacheService != null) {
                                // we are attached: this will all be self contained
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                // we're not attached, need to ask the service
                                intent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", audioItem.url);
                                intent.putExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                /* cancel download */
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                /* stream */
                case 14: {
                    // Streaming and playing both go through playTrack; the service chooses the
                    // source.
                    playTrack(id);
                    break;
                }
                /* play */
                case 15: {
                    playTrack(id);
                    break;
                }
                /* pause */
                case 16: {
                    // Pause and stop act only when the row is the current item of the service's
                    // playlist; otherwise the choice is consumed without effect.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.playerMode = 2;
                        audioService.setPlayOnReady(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                /* stop */
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.playerMode = 2;
                        audioService.setPlayOnReady(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                /* rewind */
                case 18: {
                    // For the current row the service seeks to 0 and the saved progress is
                    // cleared. For any other row only the saved progress is cleared, so the next
                    // playTrack starts from the beginning; either way the list is redrawn.
                    boolean notifyAdapter = false;
                    if (audioService != null && playlist != null) {
                        boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrent = isPlayingPlaylist && playlist.isCurrent(id);
                        if (isCurrent) {
                            audioService.playerMode = 2;
                            audioService.setPlayOnReady(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(id), 0);
                            }
                            notifyAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(id), 0);
                            notifyAdapter = true;
                        }
                        if (notifyAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                /* delete */
                case 19: {
                    // Deleting goes directly to the bound service or through a DELETE intent; the
                    // DELETED broadcast then shows a toast for items in this list.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // we are attached: this will all be self contained
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                // we're not attached, need to ask the service
                                intent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Returns at once so unknown groups skip the consumed flag below.
                    return super.onContextItemSelected(menuItem);
            }
            consumed = true;
        } else {
            consumed = super.onContextItemSelected(menuItem);
        }

        return consumed;
    }

    /**
     * The manager takes the playlist from its static slot, so it is parked there before the SAVE
     * intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev459376.app639929.Podcast25239.PlaylistManager.action.SAVE", null,
                this, Podcast25239_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.FILENAME", "Podcast25239_playlist.json");
        // the playlist is handed over through the manager
        Podcast25239_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The current index moves even if the adapter cannot supply an item. Playback starts from the
     * saved cache progress when it is 0 or more, and the same PLAY intent is used to bind if the
     * service is not yet bound.
     */
    private void playTrack(int id) {
        if (playlist != null) {
            // change the current track
            playlist.setCurrentIndex(id);
        }
        AudioItem audioItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(id);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerMode = 2;
            audioService.setPlayOnReady(true);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX", id);
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(audioItem.url);
                if (position >= 0) {
                    i.putExtra("net.mivorio.dev459376.app639929.extra.SEEK_TO", position);
                }
            }
            startService(i);
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Stream is offered unless the item is already streaming, downloading, downloaded or playing.
     * A PAUSED, QUEUED or STOPPED row can therefore be streamed.
     */
    private boolean canStream(String uri) {
        return audioCacheService != null &&
                audioCacheService.getStatus(uri) != CacheItem.CacheStatus.STREAMING &&
                audioCacheService.getStatus(uri) != CacheItem.CacheStatus.DOWNLOADING &&
                audioCacheService.getStatus(uri) != CacheItem.CacheStatus.DOWNLOADED &&
                audioCacheService.getStatus(uri) != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Download is offered unless the item is queued, downloading, downloaded or playing; a
     * streaming item can still be downloaded.
     */
    private boolean canDownload(String uri) {
        return audioCacheService != null &&
                audioCacheService.getStatus(uri) != CacheItem.CacheStatus.QUEUED &&
                audioCacheService.getStatus(uri) != CacheItem.CacheStatus.DOWNLOADING &&
                audioCacheService.getStatus(uri) != CacheItem.CacheStatus.DOWNLOADED &&
                audioCacheService.getStatus(uri) != CacheItem.CacheStatus.PLAYING;
    }

    private boolean isDownloading(String uri) {
        return audioCacheService != null &&
                audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Produces "title (artist, album, date) url" with only the present parts, wrapped in the
     * listening_to string. For example, title "Pilot" with album "Talk" and no artist or date
     * gives "Pilot (Talk) " followed by the URL. An empty title gives just the URL, and a null
     * item gives listening_to with an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String extra = title + " (";
                    if (hasArtist) {
                        extra = extra + artist;
                        if (hasAlbum) {
                            extra = extra + ", " + album;
                        }
                        if (hasDate) {
                            // The stored date string is parsed by DateParser and shown as an
                            // abbreviated date in the device's locale.
                            extra = extra + ", " + DateUtils.formatDateTime(Podcast25239.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        extra = extra + album;
                        if (hasDate) {
                            extra = extra + ", " + DateUtils.formatDateTime(Podcast25239.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        extra = extra + DateUtils.formatDateTime(Podcast25239.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    extra = extra + ")";
                    title = extra;
                }
                message = title;
                if (message.length() > 0) {
                    message = message + " ";
                }
                message = message + audioItem.url;
            } else {
                message = audioItem.url;
                if (message == null || message.length() == 0) {
                    message = "";
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }


    /**
     * Managed dialogs are created once per id and kept by the activity until removeDialog, while
     * onPrepareDialog runs on every showDialog. The info view is inflated here once and kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the loader and the pending item, and removeDialog makes
                        // the next showDialog build a fresh progress dialog. It only acts while a
                        // loader is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Podcast25239.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * The info dialog is filled from the saved strings, so the same content returns after
     * rotation. The progress dialog's preparation starts the matching loader.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // Nothing is filled unless applyTrackInfo or a restored Bundle marked the info as
                // showing.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                View label;
                View view;
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                label = trackInfoView.findViewById(R.id.artist_heading);
                view = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, status text and description follow the same rule: a
                // non-empty value shows its heading, divider line and text, and an empty or null
                // value hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                view = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                view = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                view = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                view = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // wait for view to be laid out before scrolling
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Restores the scroll saved before rotation, or 0 for a newly
                                    // loaded track.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                // Streams are loaded by TrackInfoLoader unless their URL is the last one that gave
                // no info, in which case empty info is applied at once. Assets are read through an
                // AssetFileDescriptor, and other files through RemoteTrackInfoLoader.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.source.isStream()) {
                        if (hasNewHtml(trackItem.url)) {
                            pendingTrackItem = trackItem;
                            TrackInfoLoader trackLoader = new TrackInfoLoader(new TrackInfoLoader.Callback() {
                                @Override
                                public void onTrackInfoLoaded(TrackInfo data) {
                                    // A null result or the TrackInfo.empty() instance, compared by
                                    // identity, records the URL so the next request for it skips
                                    // loading.
                                    if (data == null || data == TrackInfo.empty()) lastBadHtml = trackItem.url;
                                    applyTrackInfo(trackItem, data);
                                }
                            });
                            trackInfoTask = trackLoader;
                            trackLoader.execute(new String[]{trackItem.url});
                        } else {
                            applyTrackInfo(trackItem, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo data) {
                                applyTrackInfo(trackItem, data);
                            }
                        };
                        if (trackItem.isAsset()) {
                            AssetTrackInfoLoader trackLoader = new AssetTrackInfoLoader(callback);
                            trackInfoTask = trackLoader;
                            try {
                                String uri = trackItem.url;
                                String folder = playlist.folder;
                                // The playlist folder prefixes the asset path, so folder "audio"
                                // and URL "ep1.mp3" open "audio/ep1.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                trackLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // The removal is posted instead of done at once because this runs
                                // while showDialog is still preparing the dialog.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoLoader trackLoader = new RemoteTrackInfoLoader(callback);
                            trackInfoTask = trackLoader;
                            trackLoader.execute(new String[]{trackItem.url});
                        }
                    }
                } else if (handler != null) {
                    // nothing to load
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Clears the loader state at once, then posts the dialog swap to the main thread so it works
     * from any callback thread. With real info, the title gains the subtitle and a five-line
     * status text is built from the online flag (nonzero means online), listener counts and
     * bitrate. Otherwise only the title and description are shown.
     */
    void applyTrackInfo(final AudioItem trackItem, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    final String lineSeparator = System.getProperty("line.separator");
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        if (trackInfo.getSubtitle().length() > 0) {
                            trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + trackInfo.getSubtitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        String value = (trackInfo.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator;
                        value += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator;
                        value += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator;
                        value += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator;
                        value += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = value;
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewHtml(trackItem.url);
                }
            });
        }
    }

    /**
     * Only the single most recent bad URL is remembered. If A fails and then B fails, A is loaded
     * again on its next request.
     */
    private boolean hasNewHtml(String uriInfo) {
        boolean hasNewHtml;
        // don't try to read known bad data
        if (uriInfo != null && !uriInfo.equals(lastBadHtml)) {
            hasNewHtml = true;
        } else {
            hasNewHtml = false;
        }
        return hasNewHtml;
    }
}
