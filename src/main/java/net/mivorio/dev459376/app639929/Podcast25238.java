/*
 * Lists podcast episodes in a RecyclerView and controls their playback and downloads through two
 * bound services: an audio service that plays a playlist, and a cache service that downloads files
 * and keeps a status and resume position for each URL. The playlist is either built from resource
 * arrays in onCreate or, when those arrays are expandable, obtained from a playlist manager
 * service that loads a saved JSON file or expands the resources and answers by broadcast. onStart
 * binds both services and registers four receivers, and onStop undoes each step, so the two must
 * stay paired. Context-menu actions become service intents, ringtone requests or asynchronous
 * track-info dialogs.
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
import android.support.v7.app.AlertDialog;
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

public class Podcast25238 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {

    /* Request codes */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /* Permission request codes */
    private static final int REQUEST_SET_AS_RINGTONE = 1;
    /**
     * The three permission codes also select the sound type. setAsSound and
     * onRequestPermissionsResult map codes 1, 2 and 3 to ringtone, notification and alarm, and
     * pendingRequestCode holds one of them while a prompt is open.
     */
    private static final int REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_AS_ALARM_SOUND = 3;

    /**
     * Passed as the FILENAME extra on load, save and expand requests, so all three playlist
     * manager actions work on the same saved file.
     */
    private static final String PLAYLIST_FILENAME = "Podcast25238_playlist.json";
    /**
     * The cache service is switched to this file when it connects, and AudioCacheServiceReceiver
     * ignores LOADED broadcasts that name any other file.
     */
    private static final String CACHE_FILENAME = "Podcast25238_cache.dat";

    /**
     * Context-menu group ids. onContextItemSelected picks the action by group and reads the
     * playlist index from the item id, so each group value must stay distinct.
     */
    private static final int MENU_GROUP_RING_TONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Ids for the managed dialogs. showDialog builds them in onCreateDialog and refills them in
     * onPrepareDialog each time they are shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * When false, populateContextMenu leaves out both download entries. Because the field is
     * static, the setting holds for every instance of this activity.
     */
    private static boolean downloadsEnabled = true;
    private static MivorioActivity.ParentNavigator parentNavigator = new MivorioActivity.ParentNavigator();
    /**
     * Resolved once in onCreate while it is still -1, and used to name the app in fallback share
     * text.
     */
    int appNameResId = -1;
    /**
     * The sound-setting request that is waiting on the write-settings screen or a permission
     * prompt. A value of -1 in either field means nothing is pending, and the completion and
     * cancel paths reset both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    /**
     * refreshAction decides whether onCreateOptionsMenu keeps the refresh entry. refreshItem is
     * that entry, or null when the entry was removed or the menu has not been built yet.
     */
    private boolean refreshAction;
    private MenuItem refreshItem;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Set when showRefreshProgress runs before refreshItem exists. onCreateOptionsMenu then
     * applies the spinner once it finds the item. The flag is saved across recreation.
     */
    private boolean progressPending;

    /**
     * playlistExpandable is true when the playlist manager must expand the resource arrays.
     * needsRefresh asks refreshList or the audio connection to start the first track, and is
     * cleared after that.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;
    /**
     * The list shown in the RecyclerView. It may be replaced by the service's own instance on
     * connect, or by the manager's playlist on a LOADED or EXPANDED broadcast.
     */
    private Playlist playlist;

    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;

    /**
     * audioBinding is set when bindService is called and audioBound when the connection arrives.
     * bindAudioService checks both, so a second call while binding does not bind twice.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    /**
     * Set by audioConnection. Most code checks it for null because clicks and broadcasts can
     * arrive before the service connects.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only between onStart and onStop; null means the receiver is
     * not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Same binding pattern as the audio service, used for the cache service; onStop clears both
     * flags after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private CacheSyncTask cacheSyncTask;
    private CacheSnapshot pendingCacheSnapshot;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;

    /**
     * The ringtone, notification and alarm context groups act only when the matching flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * The item whose track info is being fetched. It is saved as a parcelable, so after recreation
     * onCreate restores it and the progress dialog's prepare step starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Text for the track-info dialog. onPrepareDialog hides each section whose string is null or
     * empty, and onSaveInstanceState saves all of these fields.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's description. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The running metadata loader. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URL of the last stream whose status fetch returned no info. isNewHtml compares against it,
     * so a repeat request shows empty info without fetching again. It is written from a loader
     * callback and saved under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * These views are looked up lazily. onStop and playTrackAt set titleView and seekBar to null,
     * so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    private String statusText;

    /**
     * Created with the activity, so the runnables posted to it run on the main thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation, recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Handles the transport and mode buttons. Play, pause and stop send an action intent to the
     * bound service and do nothing while the service is not connected. Prev and next either drive
     * the service or only move the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands this playlist to the service before the play request, so the
                    // TRACK_INDEX extra refers to this list. With no playlist, the index falls
                    // back to 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerMode = 2;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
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
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves between tracks itself.
                // Otherwise only the playlist's current index changes and the list is redrawn,
                // with no playback started.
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
            } else if (id == R.id.next) {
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
            } else if (id == R.id.indicator_shuffle) {
                // Computes the opposite shuffle mode and its message. getShuffleMode returns
                // SEQUENTIAL, so this branch picks SHUFFLE and the shuffle-on text.
                String text = "";
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the cycle
                // starts from OFF, so the first tap selects ONE_TRACK. setRepeatMode applies,
                // stores and announces the new mode.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * A color of -1 is ignored, so a missing swatch keeps the toolbar color stored earlier.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) toolbarColor = color;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Class names of possible parent activities, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    /**
     * Restores the saved dialog and status fields first, because the playlist source chosen next
     * depends on whether track info is being shown. If the playlist manager is idle, an expandable
     * playlist is requested from it and arrives later as a broadcast, while a plain playlist is
     * built from resources and shown right away. If the manager is already loading, no new request
     * is sent, and the refresh spinner is shown while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast25238_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, so adapter updates can skip relaying
        // out the container.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getNameResId(this);
        }

        boolean showTrackInfo = false;

        // The keys read here must match those written in onSaveInstanceState. A restored
        // pendingItem alone is enough to treat track info as showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the last status or error text to the title view.
            if (statusText != null) setStatusText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;

        // When the manager is idle, expandability is recomputed from the resource arrays, even
        // after recreation, which overrides the restored value.
        if (!Podcast25238_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25238_track_types, R.array.Podcast25238_track_files);

            if (playlistExpandable) {
                // The refresh entry is kept only for expandable playlists, where the manager can
                // rebuild the list.
                refreshAction = true;

                // A saved playlist may be up to a day old unless track info is being shown.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the playlist straight from the resource arrays with repeat set to OFF.
                // fileKey and itemClass match the values expandPlaylist uses, so both paths
                // describe the same list.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.fileKey = "Podcast25238/podcast_playlist_639929_459376_25238";
                builder.withResources(this, R.array.Podcast25238_track_files,
                        R.array.Podcast25238_track_titles, R.array.Podcast25238_track_descriptions,
                        R.array.Podcast25238_track_types);
                builder.sourceType = Playlist.SourceType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClass = "net.mivorio.dev459376.app639929.Podcast25238_Episode";
                playlist = builder.build();

                // The cache service is bound only later in onStart, so the adapter starts without
                // one here and cacheConnection attaches it.
                refreshList();
            }
        } else {
            // On a fresh start the flags come from the resources; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25238_track_types, R.array.Podcast25238_track_files);
                refreshAction = playlistExpandable;
            }

            // If the menu does not exist yet, the spinner request is kept in progressPending until
            // it does.
            if (Podcast25238_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLayoutHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Creates each managed dialog once, and later showDialog calls reuse it until removeDialog
     * discards it. The track-info view is kept in a field because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo. A later
                            // onSaveInstanceState then stores false and no longer captures the
                            // dialog's scroll position.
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, drops pendingItem so it is not restored, and removes
                // the dialog so the next request builds a fresh one. If no task is running, cancel
                // does none of this.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the track-info dialog from the trackInfo fields; for the progress dialog, it starts
     * the matching metadata loader instead. Each info section (artist, album, year, stream status,
     * description) has a heading, a divider and a text view that are shown or hidden together, so
     * an empty value leaves no heading behind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out. trackInfoScrollY is 0 for a fresh dialog and the saved offset
                        // after recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Runs each time the progress dialog is shown, including when it is restored after
            // recreation, so pendingItem decides which fetch starts.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isStream()) {
                    // Only fetch the stream's status page again if it did not fail before.
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo trackInfo) {
                                // A null or empty result records this URL in lastBadHtml, so the
                                // next request for the same stream skips the network.
                                if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        TrackInfoLoader loader = new TrackInfoLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.url});
                    } else {
                        // For a known-bad or null URL, empty info is shown at once.
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when one is set. With
                    // folder "audio" and url "ep1.mp3" the loader opens "audio/ep1.mp3"; with an
                    // empty folder it opens "ep1.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoLoader loader = new AssetTrackInfoLoader(callback);
                        trackInfoTask = loader;
                        try {
                            String url = item.url;
                            String folder = playlist.folder;
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on a later turn of the main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * When the share entry is visible, it is pinned to the action bar. The refresh entry exists
     * only when refreshAction is set, and a spinner requested before the menu existed is applied
     * here once refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track shows only while the service holds this same playlist and that playlist
     * has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                visible = isCurrentPlaylist && index != -1;
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here, including both shuffle entries, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.share: {
                // Prefers the service's current track. The text is the listening_to string with
                // the track title, unless the title equals the no_track string, followed by a
                // space and the URL. For title "Ep 5" and url "ep5.mp3", that is listening_to("Ep
                // 5") plus " ep5.mp3". Without a service track, buildShareText formats the
                // playlist's current item.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }

                // Empty text means neither source had anything to share, so the app name is used.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getName(this, appNameResId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                break;
            }
            // Saves the scroll position and track state first, because the expanded playlist
            // replaces the current one when the manager's broadcast arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                break;

            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }

            // With no playlist, the repeat entries are left to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // The episode activity receives only the index, so the playlist is published through
            // the manager's static setter before it starts. FLAG_ACTIVITY_CLEAR_TOP reuses an
            // episode activity already in the task.
            case R.id.goto_current_track: {
                boolean isCurrentPlaylist = false;
                int index = -1;
                if (playlist != null && audioService != null) {
                    isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    index = playlist.getCurrentIndex();
                }

                if (isCurrentPlaylist && index != -1) {
                    Intent intent = new Intent(this, Podcast25238_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);

                    Podcast25238_PlaylistManager.setPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.preferences:
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the long-press menu for one row; each entry's item id is the playlist index and its
     * group id is the action. Downloadable remote items not yet cached get download, cancel,
     * stream and transport entries. Every other item gets play, pause, stop, rewind and delete as
     * its state allows. Without a bound cache service, only the header, track info and share
     * appear.
     */
    @Override
    public void populateContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isCached(item.url)) {
                    if (downloadsEnabled) {
                        boolean showDownload = false;
                        String url = item.url;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(url);
                            // Download entries appear unless the URL is QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING. Download-and-play is also hidden while
                            // STREAMING, so a streaming item offers only plain download.
                            if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
                                showDownload = true;
                            }
                        }

                        if (showDownload) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(item.url);
                            if (status != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(MENU_GROUP_DOWNLOAD_ONLY, index, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    boolean showStop = false;
                    String url = item.url;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
                        if (status == CacheItem.CacheStatus.DOWNLOADING) {
                            showStop = true;
                        }
                    }

                    if (showStop) {
                        contextMenu.add(MENU_GROUP_STOP_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered in the same states as download, except that QUEUED still
                    // allows it and STREAMING does not.
                    boolean showStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
                        if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
                            showStream = true;
                        }
                    }

                    if (showStream) {
                        contextMenu.add(MENU_GROUP_STREAM, index, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    boolean isCurrentPlaylist = false;
                    if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
                        isCurrentPlaylist = true;
                    }

                    // A row counts as current only when the service holds this playlist and this
                    // index is its current track.
                    boolean isCurrentIndex = false;
                    if (isCurrentPlaylist && playlist.isCurrent(index)) isCurrentIndex = true;

                    if (isCurrentIndex && audioService.isPlaying()) {
                        contextMenu.add(MENU_GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }

                    // For the current track, stop is offered while playing or paused, and rewind
                    // when the service position is past 0. Any other row offers rewind when the
                    // cache service holds a saved position above 0.
                    if (isCurrentIndex && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(MENU_GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.url) > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean isCurrentPlaylist = false;
                    if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
                        isCurrentPlaylist = true;
                    }

                    boolean isCurrentIndex = false;
                    if (isCurrentPlaylist && playlist.isCurrent(index)) isCurrentIndex = true;

                    // This branch reads the playlist's own state, which syncWithService copies
                    // from the service, instead of asking the service. Play is offered unless this
                    // row is current and Playing, pause while Playing or Preparing, and stop
                    // unless Stopped.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrentIndex || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(MENU_GROUP_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
                    }

                    if (isCurrentIndex) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(MENU_GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(MENU_GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.url) > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only for files the cache service reports as cached.
                    if (item != null && audioCacheService.isCached(item.url)) {
                        contextMenu.add(MENU_GROUP_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            contextMenu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id holds the playlist index set in populateContextMenu; -1 and unknown groups go to
     * the superclass. Every handled group returns true, even when its preconditions fail and
     * nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                // Setting a sound first needs write-settings access, which is granted by default
                // below API 23. Without it, the request is parked and the user is sent to the
                // system settings page.
                case MENU_GROUP_RING_TONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_SET_AS_RINGTONE, id);
                        } else {
                            requestWriteSettings(REQUEST_SET_AS_RINGTONE, id);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_SET_AS_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettings(REQUEST_SET_AS_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_SET_AS_ALARM_SOUND, id);
                        } else {
                            requestWriteSettings(REQUEST_SET_AS_ALARM_SOUND, id);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String text = buildShareText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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

                // pendingItem must be set before showDialog, because the dialog's prepare step
                // reads it to choose and start the loader; a null there removes the dialog.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Stream sources cannot be downloaded. With the cache service bound, the download
                // starts directly and the last argument is autoplay; otherwise a DOWNLOAD intent
                // starts the service with the AUTOPLAY extra. Playback starts in
                // AudioCacheServiceReceiver when a DOWNLOADED or ALREADY_IN_CACHE broadcast
                // carries AUTOPLAY set to true.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", audioItem.url);
                                intent.putExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Same as download-and-play, with autoplay set to false.
                case MENU_GROUP_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", audioItem.url);
                                intent.putExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_STOP_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Stream and play both go through playTrackAt, which sets the current index and
                // sends the play request with any saved resume position.
                case MENU_GROUP_STREAM:
                    playTrackAt(id);
                    break;

                case MENU_GROUP_PLAY:
                    playTrackAt(id);
                    break;

                // Pause and stop act only on the current track of this playlist, so a menu opened
                // on another row does nothing.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.playerMode = 2;
                        audioService.setPlayOnReady(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.playerMode = 2;
                        audioService.setPlayOnReady(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the current track, the service seeks to 0 and the saved position is cleared.
                // For other rows only the saved position is cleared, which needs the cache
                // service. The list is redrawn so the progress indicators reset.
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            audioService.playerMode = 2;
                            audioService.setPlayOnReady(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(id), 0);
                            }

                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(id), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly when the cache service is bound, or starts the
                // service with a DELETE intent. A DELETED broadcast for a URL in this playlist
                // then shows a toast.
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Formats one item as its title, an optional "(artist, album, date)" and its URL, wrapped in
     * the listening_to string. With title "Ep 5", artist "Crew", no album and a parseable date,
     * the inner text is "Ep 5 (Crew, <short date>) ep5.mp3". Without a title only the URL is used,
     * and without either the inner text is empty.
     */
    private String buildShareText(AudioItem item) {
        String itemText;

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                if (hasArtist || hasAlbum || hasDate) {
                    // Shows the date alone, with abbreviated month and weekday names.
                    int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            long dateInMillisecs = DateParser.parse(date).getTime();
                            title += ", " + DateUtils.formatDateTime(this, dateInMillisecs, flags);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            long dateInMillisecs = DateParser.parse(date).getTime();
                            title += ", " + DateUtils.formatDateTime(this, dateInMillisecs, flags);
                        }
                    } else if (hasDate) {
                        long dateInMillisecs = DateParser.parse(date).getTime();
                        title += DateUtils.formatDateTime(this, dateInMillisecs, flags);
                    }
                    title += ")";
                }

                // The title is non-empty on this path, so a space always separates it from the
                // URL.
                itemText = (title.length() > 0 ? title + " " : title) + item.url;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    itemText = item.url;
                } else {
                    itemText = "";
                }
            }
        } else {
            itemText = "";
        }

        return getString(R.string.listening_to, itemText);
    }

    /* Action handlers */

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and current track for refreshList to
        // restore when the activity returns.
        savePlaybackState();
        configRetained = false;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed through the manager.
     * An EXPANDED status re-expands the resources, and a SAVED status reloads the file if it is at
     * most a day old; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLayoutHelper.resetInterstitial();
            PlaylistStatus status = Podcast25238_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The description scroll is captured only while the
     * info dialog is marked as showing and its view exists; otherwise no offset is written and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers. Each step is guarded by a flag or a
     * null check so a repeat call does not duplicate it, and onStop reverses each one. Receivers
     * are registered only while the activity is started, so broadcasts sent while it is stopped do
     * not reach it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Reads the default play mode on each start, so a change made in PodcastPreferences
        // applies when the user returns.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();

        // Bind to cache service.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // BIND_AUTO_CREATE creates the service if needed, and the connection result arrives in
            // cacheConnection.
            Intent intent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register cache broadcast receiver.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev459376.app639929.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) registerReceiver(audioCacheReceiver, intentFilter);
        }

        // Register service broadcast receiver.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev459376.app639929.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register set ringtone receiver.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev459376.app639929.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev459376.app639929.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Register playlist manager service receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    /**
     * Saves the playlist unless the manager is already saving, then tears down what onStart set
     * up. The adapter loses its cache service before the unbind, so it does not query a service
     * that is going away. Cached views are dropped and the spinner is hidden, which also clears
     * progressPending.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast25238_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // The cast assumes the adapter created in refreshList.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any metadata fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    /**
     * Storage-permission results for the three sound types. The item comes from pendingItemId
     * because the prompt finishes later, and a denied or cancelled prompt does nothing. Both
     * pending fields are reset afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_AS_RINGTONE: {
                // If request is canceled, result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_AS_NOTIFICATION_SOUND: {
                // If request is canceled, result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_AS_ALARM_SOUND: {
                // If request is canceled, result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Overrides the leave hint with an empty body, so the superclass hook does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On return from the write-settings screen, the result code is ignored and access is checked
     * again. If access was granted and a request is pending, setAsSound continues it; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        setAsSound(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request, then needs external-storage write permission before handing the item to
     * setAsRingtone. Without that permission, a rationale dialog or a direct permission prompt
     * follows, and onRequestPermissionsResult finishes the job using the stored item id. If the
     * permission is already granted, the ringtone request runs at once and the pending fields are
     * cleared.
     */
    private void setAsSound(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingItemId = id;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode because this listener runs
                                        // later. It still equals requestCode unless another
                                        // request has replaced it.
                                        ActivityCompat.requestPermissions(Podcast25238.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Cancel, or any other button, abandons the request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_AS_RINGTONE:
                    setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_AS_NOTIFICATION_SOUND:
                    setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_AS_ALARM_SOUND:
                    setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Parks the request and asks whether to open the system write-settings page for this package.
     * Accepting opens the page with REQUEST_WRITE_SETTINGS, and onActivityResult resumes the
     * request; declining or cancelling clears it.
     */
    private void requestWriteSettings(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingItemId = id;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev459376.app639929"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the item is not a live stream, and shows a toast at the first failure. Devices without a
     * phone radio cannot take a ringtone but can still take notification and alarm sounds. The
     * item, the playlist folder and the sound type go to SetRingtoneService.
     */
    private void setAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing telephony service counts as having a phone; only an explicit
                        // PHONE_TYPE_NONE blocks ringtones.
                        boolean hasPhone = !(telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev459376.app639929.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev459376.app639929.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. setAsRingtone passes only the three
     * handled types, and any other value throws.
     */
    private String getSoundTypeName(int type) {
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
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE with a
     * synchronous commit, and shows the message if one is given. One Toast is reused, so rapid
     * taps replace the text instead of queueing toasts. Menu selections pass null and change the
     * mode without a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev459376.app639929.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Returns OFF, so playlists adopted from the manager start with repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /* Callbacks */

    @Override
    public void openEpisode(int position) {
        // Negative positions are ignored. The episode activity receives only the index, so the
        // playlist is published through the manager's static setter, and the activity starts
        // through the ad helper's interstitial wrapper.
        if (position >= 0) {
            final Intent intent = new Intent(this, Podcast25238_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            Podcast25238_PlaylistManager.setPlaylist(playlist);

            AdLayoutHelper.runWithInterstitial(this, new OpenEpisodeAction(this, intent));
        }
    }

    /* Operations */

    private void bindAudioService() {
        // The binding flags make repeat calls harmless. The START action carries the same player
        // type 2 that every play request here uses.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("net.mivorio.dev459376.app639929.audio.action.START", null, Podcast25238.this, AudioService.class);
            intent.putExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * True when the service holds this same playlist, whether or not it is currently playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 (M) on, write-settings access is a runtime grant; older versions allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Each call starts a new sync task and keeps only the newest one in the field, which onStop
     * cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Checks the actual file at the cache service's path, so a record marked as downloaded whose
     * file was removed counts as not cached.
     */
    private boolean isFileCached(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    // Carries the service's current track and playback state over to a reloaded playlist.
    private void syncWithService(Playlist newPlaylist) {
        // If the service has no playlist, it simply receives the new one. If the service's list
        // equals the current one, only the playback state is copied. Otherwise, a different list
        // identity stops the hand-over. For the same list, the service's index is reused while it
        // still points at the service's current item; else that item is looked up by identity,
        // then by URL. Example: index 3 no longer matches, the URL is found at 5, so the new index
        // is 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                newPlaylist.state = audioService.playbackState;
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerMode = 2;
        }
    }

    /* User Interface */

    private boolean timeVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs make
     * it blink.
     */
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time label, and reposts itself every 1000
     * ms while the service is playing. It stops once playback stops or the seek bar is gone. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static String formatTime(int position) {
        return TimeFormat.formatMillis(position);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is also stored in statusText, so onSaveInstanceState can keep it across recreation.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * On the first call, creates the adapter with whatever cache service is bound at that moment;
     * later calls swap in the current playlist and cache service. It then scrolls to the listIndex
     * stored by savePlaybackState, or 0 if none. When needsRefresh is set and the service is
     * preparing, or paused on another playlist, the first track is started.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, audioCacheService, R.layout.podcast_list_row_podcast25238);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) adapter.setCacheService(audioCacheService);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            if (needsRefresh && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Moves the playlist cursor, then starts playback only when the adapter has an item at that
     * index and the service is bound. The play intent carries the index and, from the cache
     * service, the saved position when it is 0 or more.
     */
    private void playTrackAt(int id) {
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(id) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerMode = 2;
            audioService.setPlayOnReady(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast25238.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX", id);

            // Add a resume position to the play request, if available.
            if (audioCacheService != null) {
                int seekPos = audioCacheService.getProgress(item.url);
                if (seekPos >= 0) {
                    intent.putExtra("net.mivorio.dev459376.app639929.extra.SEEK_TO", seekPos);
                }
            }
            startService(intent);
            // Forces setStatusText to look up the title view again.
            titleView = null;

            // If the service is not bound yet, the same play intent is used for the binding.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button id; the back key
     * or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /* Loaders and adapters */

    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Reconciles cache records with the disk and the audio service off the main thread.
         * Records marked as downloaded whose file is gone are reset. With the service bound,
         * queued items start downloading when auto-download is on, PLAYING or STREAMING items that
         * are not the current track become STOPPED, and the current track gets STREAMING, PLAYING
         * or PAUSED from the service. Returns whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if (playlist != null && audioCacheService != null) {
                boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and no row here is treated as current.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    changed = false;
                    // The loop checks isCancelled for each item, so onStop can end it early.
                    for (int id = 0; id < size && !isCancelled(); id++) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (audioCacheService.contains(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.downloaded && !isFileCached(url)) {
                                    audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isStream()) {
                                        audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isCurrentPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded-flag check against the disk
                    // runs.
                    int size = playlist.size();
                    changed = false;
                    for (int id = 0; id < size && !isCancelled(); id++) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            String url = item.url;
                            if (audioCacheService.contains(url) && audioCacheService.getItem(url).downloaded
                                    && !isFileCached(url)) {
                                audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task finished without being cancelled and reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes a playlist built without track resources, using this list's file key and modes. It
     * then sends the resource array ids and the file name with an EXPAND request that asks for a
     * save afterwards. The spinner stays until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast25238_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.fileKey = "Podcast25238/podcast_playlist_639929_459376_25238";
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = "net.mivorio.dev459376.app639929.Podcast25238_Episode";
        Podcast25238_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25238_track_files);
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25238_track_titles);
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25238_track_descriptions);
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25238_track_types);
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Asks the manager for the saved playlist no older than maxAge. The receiver handles the
     * reply: PLAYLIST_LOADED adopts the result, and PLAYLIST_NOT_LOADED expands the resources
     * instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.action.LOAD", null,
                Podcast25238.this, Podcast25238_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over first through the
     * manager's static setter.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.action.SAVE", null,
                Podcast25238.this, Podcast25238_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast25238_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is), the playlist's state name and its
     * current index, with a synchronous commit.
     */
    private void savePlaybackState() {
        // Save your position in the playlist.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts from SEQUENTIAL, which is not null, so the playlist and service fallbacks do not
     * apply and SEQUENTIAL is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Compares a stream URL with lastBadHtml. A null URL or the last failed one returns false, and
     * the caller then shows empty info without fetching.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * With real info, the title gains the subtitle after a blank line. The stream section then
     * lists online status, current and unique listeners, peak, maximum and bitrate on separate
     * lines, and an onlineStatus of 0 reads as offline. Without info, only the item title is used
     * and the stream section is empty. Artist, album and year are set empty, so onPrepareDialog
     * hides them; the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo trackInfo) {
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String br = System.getProperty("line.separator");
            if (trackInfo.getSubtitle().length() > 0) {
                trackInfoTitle = item.title + br + br + trackInfo.getSubtitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = ((trackInfo.onlineStatus != 0) ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline))
                    + br + getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + br + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + br + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + br + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;

            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and the pending item at once, then posts the dialog switch to the main
     * thread. There the progress dialog is removed, the fields are filled, the scroll is reset to
     * the top and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * If the refresh entry exists, its action view becomes an indeterminate progress bar;
     * otherwise the request waits in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any waiting spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * playlist with repeat OFF and the current shuffle mode, sync it with the service and redraw.
     * LOADED also saves the playlist back, and EXPANDED hides the spinner. NOT_LOADED falls back
     * to expanding the resources, and an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is true when the service has no
                // playlist or holds the old one, and in that case the service receives the new
                // list.
                boolean isCurrentPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist thePlaylist = Podcast25238_PlaylistManager.getPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist thePlaylist = Podcast25238_PlaylistManager.getPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.broadcast.ERROR".equals(action)) {
                String reason = intent.getStringExtra("net.mivorio.dev459376.app639929.PlaylistManager.extra.STATUS");
                if (reason != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(reason);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes redraw the
     * rows and refresh the menu, position changes move the seek bar and time label, and errors
     * show their message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;

            if ("net.mivorio.dev459376.app639929.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // goto_current_track shows only while a track of this playlist is current.
                supportInvalidateOptionsMenu();
            } else if ("net.mivorio.dev459376.app639929.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev459376.app639929.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("net.mivorio.dev459376.app639929.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev459376.app639929.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev459376.app639929.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. Status changes redraw the rows. A finished or
     * already-cached download with AUTOPLAY starts that track. Deleting one of this playlist's
     * files shows a toast, loading this activity's cache file starts a sync, and errors appear as
     * toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.mivorio.dev459376.app639929.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
                if (url != null && url.length() > 0) {

                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUrl(url);
                    }

                    // The URL must belong to this playlist, and its index is sent as TRACK_INDEX.
                    // The PLAY intent is built from the action string, so it works even while
                    // audioService is null, and bindAudioService connects afterwards.
                    if (index != -1 && intent.getBooleanExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerMode = 2;
                            audioService.setPlayOnReady(true);
                        }

                        Intent i = new Intent("net.mivorio.dev459376.app639929.audio.action.PLAY", null, Podcast25238.this, AudioService.class);
                        i.putExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX", index);
                        i.putExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", 2);
                        startService(i);
                        bindAudioService();
                    }
                }
            } else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null && playlist.indexOfUrl(url) != -1) {
                    Toast.makeText(Podcast25238.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILENAME");
                // Loads of other cache files are ignored.
                if (filename != null && filename.equals(CACHE_FILENAME)) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast25238.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Accepts both ringtone-service results without reacting to either here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app639929.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev459376.app639929.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the audio service. A non-empty service playlist that is the same list replaces this
     * one, keeping the service's cursor and state, and is given to the adapter. A different
     * non-empty playlist is left alone, and an empty or missing one is replaced by this playlist.
     * Then the cache sync runs, a pending needsRefresh starts the first track, and the menu is
     * rebuilt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Reuse the service's playlist if it is the same one.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerMode = 2;
                        audioService.setPlayOnReady(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // In case there is no playlist, give the audio service one.
                    audioService.setPlaylist(playlist);
                    audioService.playerMode = 2;
                    audioService.setPlayOnReady(true);
                }

                startCacheSync();

                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            audioBound = false;
        }
    };

    /**
     * Switches the cache service to this activity's cache file and re-arms play-on-ready when the
     * audio service holds this playlist. It then attaches the cache service to the adapter and
     * starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.switchCacheFile(CACHE_FILENAME);

            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setPlayOnReady(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheSnapshot = null;

            // Removes the cache service from the adapter so the rows stop asking it for status.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };
}
