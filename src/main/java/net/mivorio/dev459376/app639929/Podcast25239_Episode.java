package net.mivorio.dev459376.app639929;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import net.mivorio.dev459376.app639929.AudioService.PlaybackState;
import net.mivorio.dev459376.app639929.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Besides its own views, this activity overrides several base-class hooks (toolbar, detail mode,
 * parent navigation, content view, swatch colours) that the base activity calls on its own
 * schedule; the lifecycle methods further down only add binding, receivers and track loading on
 * top of the superclass calls.
 */
public class Podcast25239_Episode extends MivorioActivity
{
    /**
     * Static, so it is shared by every instance. When false, onCreateContextMenu offers no
     * download entries and onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean downloadEnabled = true;
    /**
     * One helper shared by all instances; isParentReachable asks it about the "material" key for
     * this activity.
     */
    private static MivorioActivity.ParentNavigator navigationHelper = new MivorioActivity.ParentNavigator();

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Context menu ids 11 to 19 are matched in onContextItemSelected's switch; any new entry needs
     * an id distinct from these, or the wrong case runs.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Adds an entry only when the id is not in the menu yet, so the several branches of
     * onCreateContextMenu can ask for MENU_PAUSE or MENU_STOP without creating a duplicate. Group
     * and order are Menu.NONE, so entries appear in the order they are added.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResId);
        }
    }

    /**
     * Set by audioConnection.onServiceConnected and cleared on disconnect or in onStop; null means
     * every playback query is skipped.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; while null, status and progress lookups are skipped and download or
     * delete requests go out as intents instead.
     */
    private AudioCacheService audioCache;
    /**
     * -1 means not looked up yet; onCreate fills it once from AppUtils.getActivityId.
     */
    int activityLabelResId = -1;
    private Playlist playlist;
    /**
     * -1 means no track is shown. loadTrack changes it only when the playlist returns an item for
     * the new index, so a bad index leaves the old track in place.
     */
    private int trackIndex = -1;
    /**
     * These four items are taken from the inflated options menu; they stay null until
     * onCreateOptionsMenu runs, which is why every updater checks them.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * When true, the share item is pinned to the action bar; when false it is removed from the
     * menu.
     */
    private boolean showShareAction = true;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop, so
     * startAudioService can tell whether a new bind is needed.
     */
    private boolean audioBound, cacheBound;
    /**
     * Set before each bindService call so onStart does not bind again while a connection is still
     * pending; onStop clears them when it unbinds.
     */
    private boolean audioBindRequested, cacheBindRequested;
    /**
     * View fields are found lazily on first use; statusView and seekBar are cleared in onStop so
     * they are looked up again after a restart.
     */
    private View buttonsView;
    private ImageButton playButton, pauseButton;
    private TextView timeCurrentView, timeTotalView, statusView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * Flipped on every blinker tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * The last swatch colour reported by onToolbarSwatchReady, which also painted the control and
     * header backgrounds with it.
     */
    private int swatchColor;
    
    /**
     * STREAM until onStart reads the user's default from PodcastPreferences; used by the play
     * button and by MENU_PLAY, while MENU_STREAM always passes STREAM.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so each is registered at most once.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    /**
     * Created with the activity, so it posts to the main thread; used to put back the status text
     * some time after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Starting tint for icons and time texts; applyToolbarColor replaces it, and keeps it when the
     * toolbar theme has no usable attribute.
     */
    private int iconColor = ~0x20000000;
    
    /**
     * Single listener instances that updateControlButtons swaps on the buttons container, so a tap
     * there plays when paused and pauses when playing.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is allowed only when the shared helper reports the "material" target
        // as reachable for this activity.
        return navigationHelper.isReachable(this, "material");
    }
    
    private SeekBar getSeekBar() {
        // Cached after the first lookup; onStop nulls the field, so the bar is found again on the
        // next use.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }
    
    private boolean isCurrentPlaylistActive() {
        // True when the service holds this same playlist, whatever track it is on; false while
        // either side is missing.
        if (audioService != null && (playlist != null)) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }
    
    private boolean isOnCurrentTrack() {
        if (audioService != null && (playlist != null)) {
            // Stricter than isCurrentPlaylistActive: the service's current index must also be the
            // shown trackIndex.
            return (playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex));
        }
        return false;
    }
    
    private boolean isDownloadable(String url) {
        // Without a bound cache nothing counts as downloadable, so download menu entries stay
        // hidden until the connection reports.
        if (audioCache == null) return false;
        CacheStatus status = audioCache.getStatus(url);
        // Busy or finished states block a new download; every other status, including NONE, PAUSED
        // or an error, allows one. For example a file marked QUEUED returns false, while one
        // marked CANCELLED returns true.
        if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING)
                || (status == CacheStatus.DOWNLOADED) || (status == CacheStatus.PLAYING)) {
            return false;
        }
        return true;
    }
    
    private boolean isQueuedOrDownloading(String url) {
        // Cancel is offered only for these two states; DOWNLOADED or PLAYING return false.
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(url);
            if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING)) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isCurrentFile(String url) {
        // A null or empty url never matches, so broadcasts without a file name are ignored even
        // when no track is loaded and getCurrentFileUrl returns "".
        return (url != null) && (url.length() > 0) && url.equals(getCurrentFileUrl());
    }
    
    /**
     * -1 means the title color of the toolbar theme is used. If the theme has no such attribute,
     * the previous iconColor stays. SRC_IN tints the play and pause icons in place of their own
     * colors.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                iconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            iconColor = color;
        }
        // Views missing from the layout are skipped, so the same method works for layouts without
        // some of these widgets.
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(iconColor);
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(iconColor);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(iconColor);
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(iconColor);
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(iconColor);
     }

    /**
     * Chooses how to play the shown track. Local files and assets are played directly.
     * Downloadable remote items play their cached copy if there is one, otherwise stream when mode
     * is STREAM, otherwise start a download that plays when done. Nothing happens without a valid
     * trackIndex or when the item is null.
     */
    private void startPlayback(PlaybackMode mode) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service is handed this playlist and made active before the PLAY intent goes
                // out, since that intent carries only an index into the playlist.
                audioService.setPlaylist(playlist);
                // The same value 2 is sent as PLAYER_TYPE below and is what AudioServiceReceiver
                // and the audio connection check before treating the service as playing for this
                // screen.
                audioService.playerMode = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
                    if (!audioItem.source.isStream() && audioItem.isDownloadable()) {
                        if (audioCache != null) {
                            // A cached copy is played whatever the mode, so a downloaded file is
                            // never streamed again from here.
                            if (audioCache.isCached(audioItem.url)) {
                                // Play the cached copy
                                Intent serviceIntent = new Intent("net.mivorio.dev459376.app639929.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", 2);
                                // The seek bar works in milliseconds; its position becomes SEEK_TO
                                // and is also stored as the cache progress, so for example a bar
                                // at 90000 starts playback 90 seconds in and is remembered for
                                // later.
                                int progress = getSeekPosition();
                                serviceIntent.putExtra("net.mivorio.dev459376.app639929.extra.SEEK_TO", progress);
                                audioCache.setProgress(audioItem.url, progress);
                                // If the service is already streaming this same file the label
                                // stays STREAMING, since the running stream keeps playing rather
                                // than switching to the cached copy.
                                if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().url)
                                        && audioService.isStreaming()) {
                                    setStatusState(CacheStatus.STREAMING);
                                } else {
                                    setStatusState(CacheStatus.PLAYING);
                                }
                                startAudioService(serviceIntent);
                            } else if (mode == PlaybackMode.STREAM) {
                                Intent serviceIntent = new Intent("net.mivorio.dev459376.app639929.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", 2);
                                int progress = getSeekPosition();
                                serviceIntent.putExtra("net.mivorio.dev459376.app639929.extra.SEEK_TO", progress);
                                audioCache.setProgress(audioItem.url, progress);
                                // Mirror of the cached branch: if the service is already playing
                                // this file from cache the label says PLAYING rather than
                                // STREAMING.
                                if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().url)
                                        && audioService.isPlayingCached()) {
                                    setStatusState(CacheStatus.PLAYING);
                                } else {
                                    setStatusState(CacheStatus.STREAMING);
                                }
                                startAudioService(serviceIntent);
                            } else if (isDownloadable(audioItem.url)) {
                                // Download first, then play
                                String url = audioItem.url;
                                if ((url != null) && (url.length() > 0)) {
                                    // Downloads need external storage; without it a toast is shown
                                    // and nothing is queued.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // The current seek position is saved before the download
                                        // so playback started after it finishes can resume from
                                        // there.
                                        audioCache.setProgress(audioItem.url, getSeekPosition());
                                        // The last argument true matches what
                                        // MENU_DOWNLOAD_AND_PLAY passes; when the cache later
                                        // broadcasts DOWNLOADED with AUTOPLAY set,
                                        // AudioCacheServiceReceiver starts playback.
                                        if (!audioCache.download(url, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets skip all cache checks and play at once; their
                    // progress is still stored when a cache is bound so the position survives.
                    Intent serviceIntent = new Intent("net.mivorio.dev459376.app639929.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", 2);
                    int progress = getSeekPosition();
                    serviceIntent.putExtra("net.mivorio.dev459376.app639929.extra.SEEK_TO", progress);
                    if (audioCache != null) {
                        audioCache.setProgress(audioItem.url, progress);
                    }
                    setStatusState(CacheStatus.PLAYING);
                    startAudioService(serviceIntent);
                }
            }
        }
    }
    
    private void pausePlayback() {
        // Acts only when the service is on this playlist and this track, so pausing from this
        // screen cannot pause some other track.
        if (audioService != null && (playlist != null)) {
            if (playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex)) {
                if (audioCache != null) {
                    // The cache status is set to PAUSED before the PAUSE intent is sent, so a
                    // later status lookup shows paused even before the service reports back.
                    audioCache.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
                }
                Intent serviceIntent = new Intent("net.mivorio.dev459376.app639929.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Starts the service first so it keeps running past the bind, then binds if needed; the
     * connection callback calls syncWithService, while an existing binding syncs right away.
     */
    private void startAudioService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Audio service already bound
            syncWithService();
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; callers compare against it
     * with equals, and isCurrentFile rejects the empty value.
     */
    private String getCurrentFileUrl() {
        String url = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                url = audioItem.url;
            }
        }
        return url;
    }

    /**
     * Position in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * The cache's status wins unless it is NONE or no cache is bound. For example, a Playing state
     * whose file the cache lists as DOWNLOADED shows the DOWNLOADED label, while one with no cache
     * entry shows the PLAYING fallback.
     */
    private CacheStatus resolveCacheState(String url, CacheStatus fallback) {
        CacheStatus status = CacheStatus.NONE;
        if (audioCache != null) {
            status = audioCache.getStatus(url);
        }
        if (status == CacheStatus.NONE) {
            status = fallback;
        }
        return status;
    }

    /**
     * Shows the cache's status for the url; with no cache bound the status text is left unchanged.
     */
    private void updateCacheStatus(String url) {
        if (audioCache != null) {
            setStatusState(audioCache.getStatus(url));
        }
    }
    
    private void restoreCachedProgress(String url) {
        if (audioCache != null) {
            // Only a positive stored position moves the bar; 0 leaves whatever the bar already
            // shows.
            int position = audioCache.getProgress(url);
            if (position > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatMillis(position));
                }
            }
        }
    }

    /**
     * Saves the status together with the service's position when a service is bound; otherwise the
     * position stays -1 and only the status is written.
     */
    private void saveCacheStatus(String url, CacheStatus status) {
        if ((url != null) && (audioCache != null) && (playlist != null)) {
            int progress = -1;
            if (audioService != null) {
                progress = audioService.getPosition();
            }
            if (progress != -1) {
                audioCache.setProgressStatus(url, progress, status);
            } else {
                audioCache.setStatus(url, status);
            }
        }
    }

    /**
     * The bar hides itself once progress reaches max. For example 40 of 100 is visible, and 100 of
     * 100 sets it GONE.
     */
    private void setDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the item at index: sets trackIndex, fills title, track number, date and description,
     * reads cache status and saved position, sets the duration, refreshes menu items, and then
     * mirrors the service's playback state. A null playlist or an index with no item changes
     * nothing.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String artistName = "";
                String dateString = "";
    
                String pubDateText = item.date;
                if ((pubDateText != null) && (pubDateText.length() > 0)) {
                    // A parsable date becomes a relative span at minute resolution, with
                    // abbreviated units and month; if parsing fails the raw text is shown as is.
                    Date pubDate = DateParser.parse(pubDateText);
                    Date now = new Date();
                    if (pubDate != null) {
                        CharSequence timeSpan = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateString = timeSpan.toString();
                    } else {
                        dateString = pubDateText;
                    }
                }
                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null) titleText.setText(title);
                
                String trackSummary = null;
                TextView trackText = (TextView)findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // The index is zero-based, so trackIndex 2 in a 10-item playlist passes 3 and
                    // 10 to the x_of_y string.
                    trackSummary = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackSummary);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) trackText.setVisibility(View.GONE);
                }
                TextView dateText = (TextView)findViewById(R.id.date_text);
                if ((dateString != null) && (dateString.length() > 0)) {
                    if (dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) dateText.setVisibility(View.GONE);
                }
                TextView detailText = (TextView)findViewById(R.id.description_text);
                // A null description shows the no_description text instead of leaving the previous
                // episode's text behind.
                if (detailText != null) {
                    if (description != null) detailText.setText(description);
                    else detailText.setText(getString(R.string.no_description));
                }
                TextView artistLabelText = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if (artistName.length() > 0) {
                    if (artistLabelText != null) artistLabelText.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabelText != null) artistLabelText.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                // Status and saved position are read before the duration is set; the position
                // restore is skipped for 0, so a new track with no saved progress keeps whatever
                // the bar showed.
                updateCacheStatus(item.url);
                restoreCachedProgress(item.url);
                if (item.duration > 0) {
                    setTotalTime(TimeFormat.formatSeconds(item.duration));
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        // The item duration is in seconds and the seek bar in milliseconds, so
                        // 1800 seconds gives a max of 1800000; items without a positive duration
                        // keep the old max.
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                updateGotoItem();
                updateMenuItems();
                if (audioService != null) {
                    // Same state handling as updatePlaybackState, except the buttons come from
                    // isPlaying and the state is read straight from the service rather than from a
                    // broadcast.
                    updateControlButtons(audioService.isPlaying());
                    PlaybackState state = audioService.playbackState;
                    if (state == PlaybackState.Playing) {
                        syncWithService();
                        stopBlinking();
                        setStatusState(resolveCacheState(getCurrentFileUrl(), CacheStatus.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        startBlinking();
                        setStatusState(CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusState(resolveCacheState(getCurrentFileUrl(), CacheStatus.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable()) {
                                    boolean cached = false;
                                    if (audioCache != null) {
                                        cached = audioCache.isCached(audioItem.url);
                                    }
                                    if (!cached) {
                                        setStatusMessage(Podcast25239_Episode.this.getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }

                StringBuilder analyticsCategory = new StringBuilder();
                analyticsCategory.append("Podcast");
                analyticsCategory.append(" (").append(AppUtils.getName(this, activityLabelResId)).append(")");
            }
        }
    }
    
    /**
     * The jump-to-current item is wanted only when a service is bound, a track is shown, the
     * service uses this playlist, and the playlist's current index is another track; the menu is
     * invalidated only when visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible(); 
            boolean enable = (audioService != null) && (trackIndex != -1)
                    && isCurrentPlaylistActive() && ((playlist == null) ||
                    (playlist.getCurrentIndex() != trackIndex));
            if (visible != enable) {
                gotoTrackItem.setVisible(enable);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Recomputes download, cancel and delete visibility and invalidates the options menu only if
     * one of them changed, which avoids needless menu rebuilds on every progress broadcast.
     */
    private void updateMenuItems() {
        boolean changed = false;

        if (audioCache != null && (playlist != null)) {
            String filename = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Only downloadable items not yet cached can show download or cancel; delete depends
            // only on whether the file is cached.
            boolean downloadableFile = (audioItem != null) && audioItem.isDownloadable()
                    && !audioCache.isCached(filename);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible(); 
                boolean enable = downloadableFile && isDownloadable(filename);
                if (visible != enable) {
                    downloadItem.setVisible(enable);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible(); 
                // Cancel is shown here only while DOWNLOADING, whereas onPrepareOptionsMenu also
                // shows it for QUEUED; the menu rebuild triggered below applies the latter rule.
                boolean enable = downloadableFile
                        && (audioCache.getStatus(filename) == CacheStatus.DOWNLOADING);
                if (visible != enable) {
                    cancelDownloadItem.setVisible(enable);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible(); 
                boolean enable = audioCache.isCached(getCurrentFileUrl());
                if (visible != enable) {
                    deleteItem.setVisible(enable);
                    changed = true;
                }
            }
        } else {
            // No proper item selected?
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies a playback state from the service: buttons show pause only for Playing, Playing
     * syncs and starts the position updates, Paused blinks the elapsed time, Stopped resets it to
     * 0:00, and Preparing may show buffering.
     */
    private void updatePlaybackState(PlaybackState state) {
        updateControlButtons(state == PlaybackState.Playing);
        if (state == PlaybackState.Playing) {
            syncWithService();
            stopBlinking();
            setStatusState(resolveCacheState(getCurrentFileUrl(), CacheStatus.PLAYING));
        } else if (state == PlaybackState.Paused) {
            startBlinking();
            setStatusState(CacheStatus.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            setStatusState(resolveCacheState(getCurrentFileUrl(), CacheStatus.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable()
                        && (audioCache == null || !audioCache.isCached(audioItem.url))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    private void setStatusState(CacheStatus status) {
        if (statusView == null) statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) {
            // STOPPED and READY clear the status line; every other status shows its own label.
            if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusView == null) statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Exactly one of play and pause is visible, and the container's click listener does the
     * opposite of the current state: pause while playing, play otherwise.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTime(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }
    
    private void setTotalTime(String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    /**
     * Moves the bar to 0 and shows 0:00; the bar's max is left alone.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Brings the bar, times and buttons in line with the service. When the service is prepared on
     * this track, the live duration and position are used; otherwise the cache's saved position is
     * shown. It does nothing without a seek bar or a bound service.
     */
    private void syncWithService() {
        // Looked up again on every call, which also refreshes the cached field after onStop
        // cleared it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            
            boolean isCurrent = false;
            if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())
                    && (audioService.currentIndex == trackIndex)) {
                isCurrent = true;
            }
            if (audioService.isPrepared() && isCurrent) {
                // Here the max comes from the service's duration in milliseconds, replacing the
                // value loadTrack derived from the item's seconds.
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormat.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // The position updater is started only while playing; it reschedules itself
                    // each second from then on.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if ((audioCache != null) && (audioItem != null)) {
                    int position = audioCache.getProgress(audioItem.url);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is reinstalled on every sync. User drags seek the service only when
            // this track is current, but the position is always stored in the cache, so
            // startPlayback later reads it from the bar as the start point.
            SeekBar.OnSeekBarChangeListener seekBarChangeListener =
                    new SeekBar.OnSeekBarChangeListener() {
    
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && (audioService != null)) {
                                boolean isPlaylistSelected = (playlist != null)
                                        && playlist.isSameAs(audioService.getPlaylist());
                                if (isPlaylistSelected && (audioService.currentIndex == trackIndex)) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.formatMillis(progress));
                                if (audioCache != null) {
                                    audioCache.setProgress(getCurrentFileUrl(), progress);
                                }
                            }
                        }
    
                        public void onStartTrackingTouch(SeekBar seekBar) { }
    
                        public void onStopTrackingTouch(SeekBar seekBar) { }
                    };

            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
            
            // Shows pause only when this track is the one the service is playing.
            updateControlButtons(isCurrent && audioService.isPlaying());
        }
    }
    
    /**
     * Runs once a second while the service plays. It updates the bar only when this track is
     * current, and stops rescheduling once playback is paused or stopped, so a paused player gets
     * a single final update.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if ((seekBar != null) && (audioService != null)
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrent = false;
                if (playlist != null) {
                    Playlist currPlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(currPlaylist) && (audioService.currentIndex == trackIndex)) {
                        isCurrent = true;
                    }
                }
                if (isCurrent) {
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    
    /**
     * Each blinker tick toggles the elapsed-time view between visible and invisible, which marks a
     * paused track; nothing happens until that view has been found.
     */
    private Blinker blinker = new Blinker(new Runnable() {
                public void run() {
                    if (timeCurrentView != null) {
                        if (blinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Started when the service reports Paused for this track.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs timeCurrentView already found, or it does nothing. The view is left visible, since the
     * blinker may stop in its hidden phase.
     */
    private void stopBlinking() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Starts playback in the current playMode, which comes from the preferences in onStart.
     */
    private final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            startPlayback(playMode);
        }
    }

    /**
     * Pauses only if the service is on this track; see pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * On connect, this screen and the service agree on one playlist. If the service has none, it
     * gets this one; if it has the same one, its instance replaces the local one so both share
     * state; another playlist that is preparing, playing or paused is left running, otherwise it
     * is replaced.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).service.get();
            if (audioService != null) {
                audioBound = true;
                // Synced right after the bind so the bar and buttons reflect whatever the service
                // is already doing.
                syncWithService();

                if (playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                        // No current playlist, so assign this one
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 2;
                    } else {
                        // There already is a current playlist
                        if (playlist.isSameAs(currentPlaylist)) {
                            // Same playlist: use the service's instance
                            playlist = currentPlaylist;
                        } else {
                            // Different playlist was active
                            if ((currentPlaylist.state == PlaybackState.Preparing)
                                    || (currentPlaylist.state == PlaybackState.Playing)
                                    || (currentPlaylist.state == PlaybackState.Paused)) {
                                ; // Ignore
                            } else {
                                // Switch to the new playlist
                                audioService.setPlaylist(playlist);
                                audioService.playerMode = 2;
                            }
                        }
                    }
                    // The jump-to-current and download items depend on the service, so the menu is
                    // rebuilt once it is known.
                    supportInvalidateOptionsMenu();
                    
                    if (audioService != null) {
                        // The time starts blinking right away if the service is paused on this
                        // very item, since no state broadcast arrives for a state that does not
                        // change.
                        if ((playlist.getCurrentIndex() == trackIndex)
                                && (audioService.playbackState == PlaybackState.Paused)) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                if (audioItem.isSameAs(audioService.getCurrentItem())) {
                                    startBlinking();
                                }
                            }
                        }
                    }
                } else {
                    // Check if an audio file is currently streaming
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null) {
                        int trackCount = currentPlaylist.size();
                        if ((trackCount > 0) && (audioService.playerMode == 2)) {
                            String className = getClass().getName();
                            if (className.equals(currentPlaylist.ownerClassName)
                                    || className.contains(currentPlaylist.ownerName)) {
                                playlist = currentPlaylist;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        // Called when the service process goes away; clearing both fields makes the next play
        // action bind again.
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // The cache is switched to this screen's own file before any query, so the status and
        // saved progress come from it. Saved progress is not restored when the service is already
        // on this track, since the live position from the service takes precedence.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheService)((ServiceBinder)binder).service.get();
            // Set even when the binder yields no cache instance, so onStop still unbinds.
            cacheBound = true;
            if (audioCache != null) {
                String cacheFilename = "Podcast25239_cache.dat";
                audioCache.switchCacheFile(cacheFilename);
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.url);
                        boolean skipRestoreProgress = false;
                        if ((audioService != null)) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            boolean sharedPlaylist = playlist.isSameAs(currentPlaylist);
                            boolean currentTrack = (audioService.currentIndex == trackIndex);
                            if (sharedPlaylist && currentTrack) {
                                skipRestoreProgress = true;
                            }
                        }
                        if (!skipRestoreProgress) {
                            restoreCachedProgress(audioItem.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        // Clearing audioCache makes the menus and actions fall back to intents until the cache
        // connects again.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Registered in onStart for playback broadcasts from the audio service. State changes apply
     * only when the player type is 2 and the item is the playlist's current one at the shown
     * index; any other state broadcast resets the controls to a stopped look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app639929.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("net.mivorio.dev459376.app639929.extra.CURRENT_ITEM");
                if ((playerType == 2) && (playlist != null) && (item != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && item.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackState constant for
                    // valueOf to map it.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    updatePlaybackState(state);
                    if (state == PlaybackState.Playing) {
                        // Playing may follow a track change in the service, so the jump-to-current
                        // item is recomputed.
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updateControlButtons(false);
                    stopBlinking();
                }
            } else if ("net.mivorio.dev459376.app639929.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILE");
                // Position broadcasts for other files are ignored; matching ones move the bar and
                // are saved as cache progress so a later play resumes there.
                if (isCurrentFile(filename)) {
                    int progress = intent.getIntExtra("net.mivorio.dev459376.app639929.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.formatMillis(progress));
                    }
                    if (audioCache != null) {
                        audioCache.setProgress(filename, progress);
                    }
                }
            } else if ("net.mivorio.dev459376.app639929.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignore
            } else if ("net.mivorio.dev459376.app639929.broadcast.TRACK_CHANGED".equals(action)) {
                // A new index from the service is shown only if it differs from the shown track;
                // loadTrack ignores an index with no item.
                int index = intent.getIntExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX", -1);
                if (index != trackIndex) {
                    loadTrack(index);
                }
            } else if ("net.mivorio.dev459376.app639929.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusState(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Registered in onStart for downloader broadcasts; every branch acts only when FROM_URI is the
     * shown track's url, so downloads of other episodes never touch this screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app639929.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
                if (filename != null && (filename.length() > 0) && filename.equals(getCurrentFileUrl())) {
                    long progress = intent.getLongExtra("net.mivorio.dev459376.app639929.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("net.mivorio.dev459376.app639929.extra.TOTAL_BYTES", 0);
                    // With a known total the text shows both sizes and the bar fills; with an
                    // unknown total only the downloaded size is shown and the bar is left as it
                    // was.
                    if (totalSize > 0) {
                        String msg = TimeFormat.formatProgress(context, progress, totalSize,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(msg);
                        // Both values pass through the same conversion to fit the int-based
                        // ProgressBar, and setDownloadProgress hides the bar when they become
                        // equal.
                        setDownloadProgress(TimeFormat.toProgressValue(progress), TimeFormat.toProgressValue(totalSize));
                    } else {
                        String msg = TimeFormat.formatProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(msg);
                    }
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app639929.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
                if (filename != null && (filename.length() > 0) && filename.equals(getCurrentFileUrl())) {
                    setStatusState(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app639929.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
                if (filename != null && (filename.length() > 0) && filename.equals(getCurrentFileUrl())) {
                    String message = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        String msg = context.getString(R.string.error_message, message);
                        setStatusMessage(msg);
                    } else {
                        setStatusState(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Registered in onStart for cache service broadcasts; apart from LOADED, each branch acts only
     * when the file named in the intent is the shown track's url.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILENAME");
                // Only the load of this screen's cache file matters here, since that is the file
                // switched to on connect.
                if ((cacheFilename != null) && cacheFilename.equals("Podcast25239_cache.dat")) {
                    // Audio cache is loaded, so make sure the current item picks this up
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
                if (filename != null && (filename.length() > 0)
                        && filename.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.mivorio.dev459376.app639929.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
                if (filename != null && (filename.length() > 0) && filename.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    // AUTOPLAY comes from the download request, true for download-and-play.
                    // Playing sends PLAY without SEEK_TO, and the status is saved to the cache
                    // before the service is started.
                    boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        Intent playIntent = new Intent("net.mivorio.dev459376.app639929.audio.action.PLAY", null,
                                Podcast25239_Episode.this.getApplicationContext(), AudioService.class);
                        setStatusState(CacheStatus.PLAYING);
                        saveCacheStatus(filename, CacheStatus.PLAYING);
                        playIntent.putExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", 2);
                        startAudioService(playIntent);
                    } else {
                        setStatusState(CacheStatus.DOWNLOADED);
                        saveCacheStatus(filename, CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
                if (filename != null && (filename.length() > 0) && filename.equals(getCurrentFileUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // After showing the deleted message, the normal status is put back 4.5 seconds
                    // later: playing, then paused, then the cache's own status, in that order of
                    // preference.
                    if (handler != null) {
                        // Get back to the previous status after 4.5 seconds
                        Runnable runnable = new Runnable() {

                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheStatus.PAUSED);
                                    } else if (audioCache != null) {
                                        CacheStatus status = audioCache.getStatus(getCurrentFileUrl());
                                        setStatusState(status);
                                    }
                                } else {
                                    if (audioCache != null) {
                                        CacheStatus status = audioCache.getStatus(getCurrentFileUrl());
                                        setStatusState(status);
                                    }
                                }
                                updateMenuItems();
                            }
                        };
                        // The delay is in milliseconds, so the deleted message stays up for 4.5
                        // seconds.
                        handler.postDelayed(runnable, 4500);
                    }
                    Toast.makeText(Podcast25239_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
                if (filename != null && (filename.length() > 0) && filename.equals(getCurrentFileUrl())) {
                    setStatusState(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
                if (filename != null && (filename.length() > 0) && filename.equals(getCurrentFileUrl())) {
                    String message = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        String msg = context.getString(R.string.error_message, message);
                        setStatusMessage(msg);
                    } else {
                        setStatusState(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILE");
                if (filename != null && (filename.length() > 0) && filename.equals(getCurrentFileUrl())) {
                    String statusName = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS extra must be the exact name of a CacheStatus constant for
                        // valueOf to map it.
                        CacheStatus status = CacheStatus.valueOf(statusName);
                        setStatusState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Asks the base activity to show its toolbar.
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a detail screen for the base activity.
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Loads the track from the playlist manager's playlist, binds the audio and cache services
        // if neither is bound or pending, and registers the three receivers. Receivers and
        // bindings are paired with onStop, which undoes each one.
        super.onStart();

        // Playlist could have been assigned in onCreate()
        if (playlist == null) {
            playlist = Podcast25239_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast25239_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A track already shown, for example from the saved state, takes precedence over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                // Track requested from Intent
                Intent startIntent = getIntent();
                if (startIntent != null) {
                    int index = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        // Read on every start, so a preference change made in the settings screen applies on
        // return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Make sure the audio service is available
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startServiceIntent = new Intent("net.mivorio.dev459376.app639929.audio.action.START", null,
                    Podcast25239_Episode.this.getApplicationContext(), AudioService.class);
            startServiceIntent.putExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", 2);
            // The audio service is only bound here, not started, so merely viewing the screen does
            // not begin playback; the START action and player type 2 go with the bind.
            bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Make sure the audio cache service is available
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("net.mivorio.dev459376.app639929.AudioCache.action.START", null,
                    Podcast25239_Episode.this.getApplicationContext(), AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev459376.app639929.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev459376.app639929.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.mivorio.dev459376.app639929.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev459376.app639929.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.ERROR");
            intentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        // Usually does nothing here because audioService is still null until the connection
        // reports; onServiceConnected calls it again.
        syncWithService();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Saves the cache file either directly or through a SAVE_CACHE intent, then unbinds both
        // services and unregisters every receiver, so nothing from this screen reacts to
        // broadcasts while it is stopped.
        super.onStop();
        String cacheFilename = "Podcast25239_cache.dat";

        if (audioCache != null) {
            audioCache.saveCache(cacheFilename);
        } else {
            Intent saveIntent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("net.mivorio.dev459376.app639929.extra.FILENAME", cacheFilename);
            startService(saveIntent);
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cleared so these views are found afresh after the next start.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The shown index is saved under "Track"; onCreate reads it back and loads it when a
        // playlist is present.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the play, pause and container views to their click listeners and to the context
        // menu, looks up the activity label, restores the track index, and applies the theme
        // colours to the controls.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25239_activity_title);

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play, pause or button container opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityLabelResId == -1) {
            activityLabelResId = AppUtils.getActivityId(this, "net.mivorio.dev459376.app639929.Podcast25239");
        }

        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState; -1 falls through to the intent
            // below.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }
        if ((playlist != null) && (trackIndex == -1)) {
            // Track requested from Intent
            Intent startIntent = getIntent();
            if (startIntent != null) {
                int index = startIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25239_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner is attached to the content ad layout found in this screen's layout.
        AdLayoutHelper.attachBanner(this, layout);

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
        
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the playback context menu. Without a bound cache and playlist it has only its
        // header. Downloadable items not yet cached get download, cancel, stream, pause and stop
        // as their state allows; other items get play, pause and stop; rewind and delete are added
        // on their own conditions.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if ((audioCache != null) && (playlist != null)) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioCache.isCached(getCurrentFileUrl())) {
                    if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
                        addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFileUrl())) {
                        addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }
                    String filename = getCurrentFileUrl();
                    boolean streamable = false;
                    if (audioCache != null) {
                        CacheStatus status = audioCache.getStatus(filename);
                        // Streaming is offered only when the file is not already streaming,
                        // downloading, downloaded, playing or paused.
                        streamable = (status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING)
                                && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING)
                                && (status != CacheStatus.PAUSED);
                    }
                    if (streamable) {
                        addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                    }
                    if (isOnCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    // Play is offered unless this exact track is playing now, which includes the
                    // case where the service is on another track.
                    if (!isOnCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isOnCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else if (!isOnCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                // Rewind appears only when the bar is past zero.
                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
                }
                if (audioCache.isCached(getCurrentFileUrl())) {
                    addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles context menu choices. Download and delete call the cache directly when bound and
        // otherwise send an intent with FROM_URI to the cache service; cancel needs a bound cache
        // and does nothing without one.
        boolean handled = true;

        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY :
                if (audioCache != null) {
                    // The last argument is true here and false for MENU_DOWNLOAD, matching the
                    // AUTOPLAY extra used in the intent fallback.
                    audioCache.download(getCurrentFileUrl(), false, true);
                } else {
                    Intent downloadIntent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                break;

            case MENU_DOWNLOAD :
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUrl(), false, false);
                } else {
                    Intent downloadIntent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;

            case MENU_CANCEL_DOWNLOAD :
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUrl());
                }
                break;

            case MENU_STREAM :
                startPlayback(PlaybackMode.STREAM);
                break;

            case MENU_PLAY :
                startPlayback(playMode);
                break;

            case MENU_PAUSE :
                if (isOnCurrentTrack()) {
                    pausePlayback();
                }
                break;

            case MENU_STOP :
                // Stop goes to the service only when it is on this playlist, so another playlist's
                // playback is left alone.
                if (isCurrentPlaylistActive()) {
                    Intent stopIntent = new Intent("net.mivorio.dev459376.app639929.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;

            case MENU_REWIND :
                // Rewinds the service and clears the saved progress of the playlist's current
                // item; the bar is reset only when that item is the shown track.
                if (isCurrentPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCache != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setProgress(audioItem.url, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isOnCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            case MENU_DELETE :
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent deleteIntent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", getCurrentFileUrl());
                    startService(deleteIntent);
                }
                break;

            default :
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the jump-to-current, download, cancel and delete items so
        // updateGotoItem and updateMenuItems can toggle them later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareAction) {
            // Show Share item directly in action bar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove Share item from action bar
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.preferences :
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                handled = true;
                break;
                
            // Shares the episode as plain text through a chooser-free ACTION_SEND; without a
            // playlist only the screen title is shared, and the text is always wrapped in the
            // listening_to string.
            case R.id.share :
                String message = "";
                String titleString = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDateText = audioItem.date;
                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
                        boolean hasAlbum = ((album != null) && (album.length() > 0));
                        boolean hasDate = ((pubDateText != null) && (pubDateText.length() > 0));
                        
                        // Builds "Title (artist, album, date)" from whichever parts exist.
                        // For example "Episode 5 (Ann Lee, Live)", then a space and the item URL. A
                        // date that fails to parse is left out.
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDateText);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDateText);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDateText);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        
                        // The item's url follows the title after a single space, so the recipient
                        // gets a link to the episode.
                        message = title;
                        message += " ";
                        message += audioItem.url;
                    }
                } else {
                    message = titleString;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                startActivity(sendIntent);
                handled = true;
                break;
                
            case R.id.stop :
                if (isCurrentPlaylistActive()) {
                    Intent stopIntent = new Intent("net.mivorio.dev459376.app639929.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.download :
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUrl(), false, false);
                } else {
                    Intent downloadIntent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                handled = true;
                break;
                
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUrl());
                }
                handled = true;
                break;
                
            case R.id.goto_current_track :
                // Jump to the current track if there is one
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, so a toast is shown instead.
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
                
            case R.id.rewind :
                if (isCurrentPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCache != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setProgress(audioItem.url, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isOnCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                handled = true;
                break;
                
            case R.id.delete :
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent deleteIntent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", getCurrentFileUrl());
                    startService(deleteIntent);
                }
                handled = true;
                break;
                
            default :
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                Playlist currPlaylist = audioService.getPlaylist();
                boolean sharedPlaylist = playlist.isSameAs(currPlaylist);
                int index = playlist.getCurrentIndex();
                boolean visible = sharedPlaylist && (index != -1) && (index != trackIndex);
                gotoTrackItem.setVisible(visible);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCache != null && (playlist != null)) {
            String filename = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadableFile = (audioItem != null) && audioItem.isDownloadable()
                    && !audioCache.isCached(filename);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadableFile && isDownloadable(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadableFile && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCache.isCached(getCurrentFileUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast25239_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed label this screen reports to the base activity's analytics.
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Tells the base activity not to apply its own window colour handling to this screen.
        return false;
    }

    @Override
    protected void setContentView() {
        // All view lookups in this class assume this layout.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(titleColor);
    }

}
