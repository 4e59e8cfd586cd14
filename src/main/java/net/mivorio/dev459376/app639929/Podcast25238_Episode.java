/*
 * Shows one episode from a playlist and controls its playback and its download. In onStart it
 * binds to an audio service and an audio cache service and registers receivers for their
 * broadcasts and for downloader broadcasts; onStop saves the cache and undoes all of this. Binding
 * is asynchronous, so audioService and audioCache may be null almost anywhere, and the connection
 * callbacks repeat the screen update once a service arrives. Each broadcast is matched to the
 * shown episode by comparing its URL with getCurrentFile. The seek bar holds milliseconds, and its
 * position is mirrored into the cache as saved progress so it can be restored later.
 */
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

import java.util.Date;

public class Podcast25238_Episode extends MivorioActivity {

/**
 * Looked up lazily from the layout; updatePlayPauseButtons keeps exactly one of the two buttons
 * visible.
 */
private ImageButton playButton;
private ImageButton pauseButton;
private SeekBar seekBar;
private AudioService audioService;
private Playlist playlist;
/**
 * Index into playlist of the episode on screen; -1 means no episode loaded. loadTrack sets it only
 * when the playlist has an item there, and onSaveInstanceState stores it under "Track".
 */
private int trackIndex = -1;
private TextView statusView;
private TextView currentTimeView;
private TextView totalTimeView;
private View buttonsBar;
private ProgressBar downloadProgress;
private MenuItem downloadItem;
private MenuItem cancelItem;
private MenuItem deleteItem;
private MenuItem gotoItem;
/**
 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
 */
private boolean shareEnabled = true;
/**
 * Mode used by the play button and context item 15; onStart reloads it from preferences. In
 * startPlayback, STREAM plays an uncached episode directly, and any other mode downloads it first
 * with autoplay.
 */
private PlaybackMode playMode = PlaybackMode.STREAM;
/**
 * Static, so the setting is shared by every instance; when false, the download, cancel and delete
 * options are hidden.
 */
private static boolean downloadEnabled = true;

private PlayClickListener playListener = new PlayClickListener();
private PauseClickListener pauseListener = new PauseClickListener();

/**
 * audioBound becomes true only after a non-null service arrives. audioBinding marks a bind request
 * already sent, so a repeated onStart does not bind twice; onStop clears both.
 */
private boolean audioBound;
private boolean audioBinding;
private AudioCacheService audioCache;
/**
 * Same bound/binding pair as for the audio service, but for the cache connection.
 */
private boolean cacheBound;
private boolean cacheBinding;
private AudioServiceReceiver audioReceiver;
private FileDownloaderReceiver downloaderReceiver;
private AudioCacheServiceReceiver cacheReceiver;

/**
 * Flipped on each blinker tick so the current time alternates between shown and hidden.
 */
private boolean blinkVisible;
private static MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();

/**
 * Created with the activity on the main thread, so its delayed runnables run on the UI thread
 * where the views may be touched.
 */
private final Handler handler = new Handler();
/**
 * Starting tint for icons and time text; applyColors replaces it with a theme or swatch color.
 */
private int iconColor = 0xdfffffff;
private int toolbarColor;

/**
 * Re-finds the view when the field is null, which happens after onStop. Callers then use the
 * seekBar field directly once this returns non-null.
 */
private SeekBar getSeekBar() {
	if (seekBar == null)
		seekBar = (SeekBar) findViewById(R.id.seekbar);
	return seekBar;
}

/**
 * Prefers the cache's own status for the URI and falls back only when the cache is unbound or
 * reports NONE. For example, with fallback PLAYING and a cache entry of DOWNLOADED, the result is
 * DOWNLOADED.
 */
private CacheItem.CacheStatus resolveStatus(String uri, CacheItem.CacheStatus fallback) {
	CacheItem.CacheStatus current = CacheItem.CacheStatus.NONE;
	if (audioCache != null)
		current = audioCache.getStatus(uri);
	if (current == CacheItem.CacheStatus.NONE)
		return fallback;
	return current;
}

/**
 * An argument of -1 means the color comes from the toolbar theme. If that theme attribute resolves
 * to 0, the previous iconColor is kept. The chosen color then tints both buttons and all five text
 * views, and any view missing from the layout is skipped.
 */
private void applyColors(int iconColor) {
	// -1 means: take the color from the toolbar theme.
	if (iconColor == -1) {
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.iconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
	}
	else
		this.iconColor = iconColor;

	ImageView iv = (ImageView) findViewById(R.id.play);
	if (iv != null)
		iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

	iv = (ImageView) findViewById(R.id.pause);
	if (iv != null)
		iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

	TextView tv = (TextView) findViewById(R.id.time_current);
	if (tv != null)
		tv.setTextColor(this.iconColor);

	tv = (TextView) findViewById(R.id.status_text);
	if (tv != null)
		tv.setTextColor(this.iconColor);

	tv = (TextView) findViewById(R.id.time_total);
	if (tv != null)
		tv.setTextColor(this.iconColor);

	tv = (TextView) findViewById(R.id.track_text);
	if (tv != null)
		tv.setTextColor(this.iconColor);

	tv = (TextView) findViewById(R.id.date_text);
	if (tv != null)
		tv.setTextColor(this.iconColor);
}

/**
 * Wired to the play button and, while it is visible, to the whole buttons bar; it plays in the
 * current preferred mode.
 */
private final class PlayClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		startPlayback(playMode);
	}
}

/**
 * Wired to the pause button and, while the pause button is visible, to the buttons bar.
 */
private final class PauseClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		pausePlayback();
	}
}

/**
 * On connect, reconciles this screen's playlist with the service's. If the two lists are the same,
 * the service's instance is adopted so both share one current index. If they differ, this list is
 * handed to the service only when the service's list is not preparing, playing or paused. If the
 * service has no list, this list is always handed over.
 */
private ServiceConnection audioConnection = new ServiceConnection() {

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		audioService = (AudioService) ((ServiceBinder) binder).service.get();
		if (audioService != null) {
			audioBound = true;
			// Runs first so the seek bar, time text and buttons reflect the service as soon as it
			// is available.
			syncPlayback();
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
					}
					else if (serviceList.state != AudioService.PlaybackState.Preparing && serviceList.state != AudioService.PlaybackState.Playing
							&& serviceList.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						// Player type 2 is the value sent with every start and play intent here
						// and the only value AudioServiceReceiver reacts to.
						audioService.playerMode = 2;
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerMode = 2;
				}

				// Rebuilds the options menu so onPrepareOptionsMenu re-evaluates the goto item
				// against the newly bound service.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// When the paused service track is the one on screen, the time starts
					// blinking, as it does on a Paused broadcast.
					if (playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				}
			}
			else {
				// With no playlist of its own, the screen adopts the service's list only when that
				// list is non-empty, was set with player mode 2 and belongs to this class, either
				// by exact class name or by a class name containing the owner name.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0 && audioService.playerMode == 2) {
					String className = getClass().getName();
					if (className.equals(serviceList.ownerClassName) || className.contains(serviceList.ownerName)) {
						playlist = serviceList;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
	}

	// Clearing the reference makes every later null check treat the service as gone until the next
	// bind.
	@Override
	public void onServiceDisconnected(ComponentName name) {
		audioBound = false;
		audioService = null;
	}
};

/**
 * Each run flips the time view between visible and invisible. The view lookup happens elsewhere,
 * so nothing blinks until setCurrentTime has cached currentTimeView.
 */
private Blinker blinker = new Blinker(new Runnable() {

	@Override
	public void run() {
		if (currentTimeView != null) {

			if (blinkVisible)
				currentTimeView.setVisibility(View.VISIBLE);
			else
				currentTimeView.setVisibility(View.INVISIBLE);

			blinkVisible = !blinkVisible;
		}
	}
});

/**
 * Polls the service once per second, but only while it is playing. After a pause the loop stops
 * rescheduling itself, and syncPlayback posts it again. Once onStop nulls seekBar, the next run
 * does nothing and the loop ends.
 */
private Runnable progressRunnable = new Runnable() {

	@Override
	public void run() {
		if (seekBar != null) {
			if (audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					// The bar is moved only when the service plays this same playlist at this
					// index; for another track the loop keeps running without touching the bar.
					boolean isCurrent = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
					if (isCurrent) {
						int seekPosition = audioService.getPosition();
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							setCurrentTime(TimeFormat.formatMillis(seekPosition));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	}
};

/**
 * Forces the time back to visible so stopping mid-blink cannot leave it hidden.
 */
private void stopBlinking() {
	if (blinker != null) {

		if (currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}

private void startBlinking() {
	if (blinker != null)
		blinker.start();
}

private void setCurrentTime(String time) {
	if (currentTimeView == null)
		currentTimeView = (TextView) findViewById(R.id.time_current);
	if (currentTimeView != null)
		currentTimeView.setText(time);
}

/**
 * Zeroes the bar and shows "0:00"; called when the service reports Stopped or when another track
 * takes over.
 */
private void resetProgress() {

	if (seekBar == null)
		seekBar = (SeekBar) findViewById(R.id.seekbar);
	if (seekBar != null)
		seekBar.setProgress(0);

	setCurrentTime("0:00");
}

/**
 * Always re-finds the seek bar and then takes its position from one of two sources. When the
 * service is prepared on this episode, it uses the live position and duration; otherwise it uses
 * the progress saved in the cache for the episode's URL. Without a bound service it returns
 * without changing anything, and onServiceConnected calls it again.
 */
private void syncPlayback() {
	seekBar = (SeekBar) findViewById(R.id.seekbar);
	if (seekBar != null && audioService != null) {
		boolean isCurrent = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);

		boolean handled = false;
		if (audioService.isPrepared() && isCurrent) {
			// The bar's max is the duration in milliseconds, so bar progress values can be passed
			// straight to seekTo. For example, a duration of 125000 gives a total of
			// TimeFormat.formatMillis(125000).
			seekBar.setMax(audioService.getDuration());
			int seekPosition = audioService.getPosition();
			if (seekPosition > 0) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormat.formatMillis(seekPosition));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int playbackDuration = audioService.getDuration();
			if (playbackDuration > 0) {
				setTotalTime(TimeFormat.formatMillis(playbackDuration));
			}
			else
				setTotalTime("0:00");
			if (audioService.isPlaying()) {
				// Starts the one-second polling loop only when the service is actually playing.
				seekBar.postDelayed(progressRunnable, 1000);
			}
			handled = true;
		}

		if (!handled) {

			AudioItem item = null;
			if (playlist != null)
				item = playlist.getItem(trackIndex);

			if (audioCache != null && item != null) {
				// For an episode that is not playing, the bar shows where the listener stopped
				// last, as saved in the cache.
				int seekPosition = audioCache.getProgress(item.url);
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.formatMillis(seekPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
				seekBar.setProgress(0);
		}

		// Attached again on every sync; setOnSeekBarChangeListener replaces the previous listener,
		// so only one is active.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user count, so setProgress calls from polling and broadcasts
				// never turn into seeks.
				if (fromUser && audioService != null) {
					boolean isCurrent = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
					// The live player is moved only for the current service track. Otherwise the
					// new position is just stored in the cache, and startPlayback later sends it
					// as SEEK_TO.
					if (isCurrent)
						audioService.seekTo(progress);

					setCurrentTime(TimeFormat.formatMillis(progress));
					if (audioCache != null)
						audioCache.setProgress(getCurrentFile(), progress);
				}
			}
		});

		// Shows pause only when the service is playing this very episode; a different playing
		// track leaves the play button showing.
		updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
	}
}

/**
 * Besides toggling the two buttons, it points a tap on the whole bar at the action of the visible
 * button, so the bar and the buttons always agree.
 */
private void updatePlayPauseButtons(boolean showPause) {
	if (playButton == null)
		playButton = (ImageButton) findViewById(R.id.play);
	if (pauseButton == null)
		pauseButton = (ImageButton) findViewById(R.id.pause);
	if (buttonsBar == null)
		buttonsBar = findViewById(R.id.buttons);
	if (buttonsBar != null) {
		buttonsBar.setOnClickListener(showPause ? pauseListener : playListener);
	}
	if (playButton != null)
		playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
	if (pauseButton != null)
		pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
}

@Override
public void onBackPressed()
{
	finish();
	super.onBackPressed();
}

@Override
protected void setContentView() {
	setContentView(R.layout.audio_episode_main);
}

@Override
protected boolean getHandleCustomWindowColor() {
	return false;
}

@Override
protected String getActivityTypeForAnalytics() {
	return "Podcast Episode";
}

@Override
protected boolean isDetailActivity() {
	return true;
}

@Override
protected boolean isToolbarEnabled()
{
	return true;
}

@Override
public String[] getParentClassNamesArray() {
	// The class names this screen treats as its parents come from a string-array resource.
	return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isParentReachable() {
	return parentChecker.isReachable(this, "material");
}

/**
 * Sets up the controls and their long-press menus. The playlist itself is fetched in onStart,
 * where loading the track also happens.
 */
@Override
public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);

	setToolbarTitle(R.string.Podcast25238_activity_title);

	if (playButton == null)
		playButton = (ImageButton) findViewById(R.id.play);
	if (playButton != null) {
		playButton.setOnClickListener(playListener);
		// Registering each control means a long press opens onCreateContextMenu with the play,
		// download and stream choices.
		registerForContextMenu(playButton);
	}

	if (pauseButton == null)
		pauseButton = (ImageButton) findViewById(R.id.pause);
	if (pauseButton != null) {
		pauseButton.setOnClickListener(pauseListener);
		registerForContextMenu(pauseButton);
	}

	if (buttonsBar == null)
		buttonsBar = findViewById(R.id.buttons);
	if (buttonsBar != null) {
		registerForContextMenu(buttonsBar);
	}

	// Resolved once; activityLabelResId starts at -1, and onCreate fills it in with the id found
	// for the given class name.
	if (activityLabelResId == -1) {
		activityLabelResId = AppUtils.getActivityId(this, "net.mivorio.dev459376.app639929.Podcast25238");
	}

	if (savedInstanceState != null) {
		// The restored index is kept even when the track cannot load yet; onStart loads it after
		// fetching the playlist, because a non -1 index takes priority over the intent's
		// TRACK_INDEX.
		trackIndex = savedInstanceState.getInt("Track");
		if (playlist != null && trackIndex != -1) {
			loadTrack(trackIndex);
		}

	}
	if (playlist != null && trackIndex == -1) {
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			int newTrackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);
			playlist = Podcast25238_PlaylistManager.getPlaylist();
			loadTrack(newTrackIndex);
		}
	}

	// Hands the layout container to AdLayoutHelper to attach a banner.
	LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	AdLayoutHelper.attachBanner(this, adLayout);

	// Volume control
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	// Uses the -1 sentinel, so the toolbar theme color is applied until a swatch arrives.
	applyColors(-1);
}

/**
 * An accentColor of -1 leaves the control and header backgrounds unchanged. accentColorWhite may
 * also be -1, which makes applyColors fall back to the theme color.
 */
@Override
protected void onToolbarSwatchReady(int accentColor, int accentColorWhite) {
	if (accentColor != -1) {
		toolbarColor = accentColor;

		LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

		if (musicControls != null)
			musicControls.setBackgroundColor(toolbarColor);

		musicControls = (LinearLayout) findViewById(R.id.episode_header);

		if (musicControls != null)
			musicControls.setBackgroundColor(toolbarColor);
	}

	applyColors(accentColorWhite);
}

/**
 * Reuses this instance for a new episode. It switches to the manager's playlist when one exists
 * and loads TRACK_INDEX; when the extra is missing, the current episode stays on screen.
 */
@Override
protected void onNewIntent(Intent intent) {

	if (intent != null) {
		setIntent(intent);
		Playlist managerPlaylist = Podcast25238_PlaylistManager.getPlaylist();
		if (managerPlaylist != null) {
			playlist = managerPlaylist;
		}
		int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (newTrackIndex != -1) {
			loadTrack(newTrackIndex);
		}
	}
}

@Override
public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
	super.onCreateContextMenu(contextMenu, v, contextMenuInfo);
	// After the header title is set, a missing cache or playlist leaves the menu with only its
	// header, so even rewind and delete are not offered.
	if (contextMenu == null)
		return;
	contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

	if (audioCache == null || playlist == null)
		return;
	AudioItem item = playlist.getItem(trackIndex);

	// Playable-now branch: the item cannot be downloaded or is already cached, so only play, pause
	// and stop apply.
	if (item == null || !item.isDownloadable() || audioCache.isCached(getCurrentFile())) {
		if (audioService != null) {
			if (!isOnCurrentTrack() || !audioService.isPlaying()) {
				addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
			}
			if (isOnCurrentTrack() && audioService.isPlaying()) {
				addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
			}
			if (isOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
			}
		}
		else if (!isOnCurrentTrack() || !audioService.isPlaying()) {
			addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
		}
	}
	else {

		// Both download choices appear only while the cache reports none of QUEUED, DOWNLOADING,
		// DOWNLOADED or PLAYING for this URL.
		if (downloadEnabled && isDownloadable(getCurrentFile())) {
			addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
			addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
		}
		if (isQueued(getCurrentFile())) {
			addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
		}
		String uri = getCurrentFile();
		CacheItem.CacheStatus status;
		boolean canStream = false;
		if (audioCache != null) {
			status = audioCache.getStatus(uri);
			// Streaming is offered only when the episode is not already streaming, downloading,
			// downloaded, playing or paused in the cache.
			if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED &&
					status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED) {
				canStream = true;
			}
		}

		if (canStream) {
			addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
		}
		// isOnCurrentTrack is false when the service is null, so the short-circuit keeps
		// audioService from being dereferenced here.
		if (isOnCurrentTrack() && audioService.isPlaying()) {
			addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
		}
		if (isOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
			addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
		}
	}
	// Rewind appears only when the bar is past 0, so a fresh episode has no rewind option.
	if (seekBar != null && seekBar.getProgress() > 0) {
		addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
	}
	// audioCache was checked non-null at the top, so this lookup cannot be reached without a
	// cache.
	if (audioCache.isCached(getCurrentFile())) {
		addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
	}
}

/**
 * Skips an id that is already present, so the branches above can add the same choice without
 * duplicates.
 */
private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
	if (menu.findItem(id) == null)
		menu.add(Menu.NONE, id, Menu.NONE, resourceId);
}

/**
 * The ids match onCreateContextMenu: 11 download and play, 12 download, 13 cancel download, 14
 * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {

	switch (item.getItemId()) {
	case 11:
		if (audioCache != null) {
			// The third argument true asks for autoplay, matching the AUTOPLAY extra the fallback
			// intent below sends.
			audioCache.download(getCurrentFile(), false, true);
		}
		else {
			// With no bound cache, the same request goes to AudioCacheService as a start intent
			// carrying the URI and the autoplay flag.
			Intent intent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", getCurrentFile());
			intent.putExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", true);
			startService(intent);
		}
		return true;
	case 12:
		if (audioCache != null) {
			audioCache.download(getCurrentFile(), false, false);
		}
		else {
			Intent intent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", getCurrentFile());
			intent.putExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", false);
			startService(intent);
		}
		return true;
	case 13:
		if (audioCache != null)
			audioCache.cancelDownload(getCurrentFile());
		return true;
	case 18:
		// Rewind needs the service to hold this playlist. It zeroes the saved progress of the
		// service's current item, which may not be the shown one, and clears the bar only when the
		// shown track is current.
		if (isPlaylistActive()) {
			audioService.seekTo(0);
			if (audioCache != null && playlist != null) {
				AudioItem currentItem = playlist.getCurrentItem();
				if (currentItem != null)
					audioCache.setProgress(currentItem.url, 0);
			}
			if (getSeekBar() != null && isOnCurrentTrack()) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
		return true;
	case 19:
		if (audioCache != null)
			audioCache.deleteCachedFile(getCurrentFile());
		else {
			Intent intent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", getCurrentFile());
			startService(intent);
		}
		return true;
	case 16:
		if (isOnCurrentTrack()) {
			pausePlayback();
		}
		return true;
	case 17:
		if (isPlaylistActive()) {
			// Stop is sent as a start intent to AudioService rather than called on the bound
			// object.
			Intent intent = new Intent("net.mivorio.dev459376.app639929.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
		return true;
	case 14:
		// Explicit stream choice, which ignores the preferred playMode.
		startPlayback(PlaybackMode.STREAM);
		return true;
	case 15:
		// Plain play follows the preferred mode, so for an uncached episode it may start a
		// download instead.
		startPlayback(playMode);
		return true;
	default:
		return super.onContextItemSelected(item);
	}
}

/**
 * Keeps references to the toggled items so onPrepareOptionsMenu, updateMenuItems and
 * updateGotoVisibility can change their visibility later without searching the menu again.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	gotoItem = menu.findItem(R.id.goto_current_track);
	downloadItem = menu.findItem(R.id.download);
	cancelItem = menu.findItem(R.id.cancel_download);
	deleteItem = menu.findItem(R.id.delete);
	if (shareEnabled) {
		MenuItem item = menu.findItem(R.id.share);

		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	}
	else
		menu.removeItem(R.id.share);

	return super.onCreateOptionsMenu(inflater, menu, true);
}

@Override
protected void onDestroy() {
	super.onDestroy();
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {

	// Goto is shown only when the service holds this playlist and its current track is set and
	// differs from the shown one; for example, shown 2 with current 4 makes it visible.
	if (gotoItem != null) {
		boolean showGotoItem = false;
		if (playlist != null && audioService != null) {
			boolean playlistIsValid = playlist.isSameAs(audioService.getPlaylist());
			int currentTrack = playlist.getCurrentIndex();
			showGotoItem = (playlistIsValid && currentTrack != -1 && currentTrack != trackIndex);
		}
		gotoItem.setVisible(showGotoItem);
	}

	// Downloads disabled, no cache or no playlist hides all three file actions.
	if (!downloadEnabled || audioCache == null || playlist == null) {
		if (downloadItem != null)
			downloadItem.setVisible(false);
		if (cancelItem != null)
			cancelItem.setVisible(false);
		if (deleteItem != null)
			deleteItem.setVisible(false);
	}
	else {
		String uri = getCurrentFile();
		AudioItem item = playlist.getItem(trackIndex);
		boolean canDownload = false;
		// An item can be downloaded only if it is downloadable and not yet cached; cancel depends
		// on this too, so a cached file never shows cancel.
		if (item != null && item.isDownloadable() && !audioCache.isCached(uri))
			canDownload = true;

		if (downloadItem != null)
			downloadItem.setVisible(canDownload && isDownloadable(uri));
		if (cancelItem != null)
			cancelItem.setVisible(canDownload && isQueued(uri));
		if (deleteItem != null)
			deleteItem.setVisible(audioCache.isCached(getCurrentFile()));
	}

	return super.onPrepareOptionsMenu(menu);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	// Moves this screen to whatever track the service's playlist marks as current, or shows a
	// toast when there is none or no playlist.
	case R.id.goto_current_track:
		if (playlist != null) {
			int currentTrack = playlist.getCurrentIndex();
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		return true;
	case R.id.download:
		// Same download request as context item 12, without autoplay.
		if (audioCache != null) {
			audioCache.download(getCurrentFile(), false, false);
		}
		else {
			Intent intent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", getCurrentFile());
			intent.putExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", false);
			startService(intent);
		}
		return true;
	case R.id.cancel_download:
		if (audioCache != null)
			audioCache.cancelDownload(getCurrentFile());
		return true;
	case R.id.delete:
		if (audioCache != null) {
			audioCache.deleteCachedFile(getCurrentFile());
		}
		else {
			Intent intent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", getCurrentFile());
			startService(intent);
		}
		return true;
	case R.id.rewind:
		// Same rewind steps as context item 18.
		if (isPlaylistActive()) {
			audioService.seekTo(0);
			if (audioCache != null && playlist != null) {
				AudioItem currentItem = playlist.getCurrentItem();
				if (currentItem != null)
					audioCache.setProgress(currentItem.url, 0);
			}
			if (getSeekBar() != null && isOnCurrentTrack()) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
		return true;
	// Builds the shared text as the title, an optional parenthesised detail and then the URL. For
	// example, title "Ep", no artist, album "Show" and a parseable date give "Ep (Show, <formatted
	// date>) <url>".
	case R.id.share: {
		String title = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null) {
				String currentTitle = audioItem.title,
						artist = audioItem.artist,
						album = audioItem.album,
						pubDateText = audioItem.date;
				boolean hasArtist = (artist != null && artist.length() > 0),
						hasAlbum = (album != null && album.length() > 0),
						hasDate = (pubDateText != null && pubDateText.length() > 0);

				if (hasArtist || hasAlbum || hasDate) {
					currentTitle += " (";
					// Artist comes first, then album and date, each joined with ", "; a date that
					// cannot be parsed is dropped while the parentheses stay.
					if (hasArtist) {
						currentTitle += artist;
						if (hasAlbum)
							currentTitle += ", " + album;
						if (hasDate) {
							Date date = DateParser.parse(pubDateText);
							if (date != null)
								currentTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum) {
						currentTitle += album;
						if (hasDate) {
							Date date = DateParser.parse(pubDateText);
							if (date != null)
								currentTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate) {
						Date date = DateParser.parse(pubDateText);
						if (date != null)
							currentTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
					}
					currentTitle += ")";
				}

				// Without an item at trackIndex, title stays "" and the message carries only the
				// listening_to wording.
				title = currentTitle + " ";
				title += audioItem.url;
			}
		}
		else
			title = getTitle().toString();

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The text is sent with ACTION_SEND as plain text, so the system lets the user pick the
		// receiving app.
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
		startActivity(intent);
		return true;
	}
	case R.id.stop:
		if (isPlaylistActive()) {
			Intent stopIntent = new Intent("net.mivorio.dev459376.app639929.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			startService(stopIntent);
		}
		return true;
	case R.id.preferences: {
		Intent intent = new Intent(this, PodcastPreferences.class);
		startActivity(intent);
		return true;
	}
	default:
		return super.onOptionsItemSelected(item);
	}
}

/**
 * -1 until onCreate resolves it through AppUtils; loadTrack reads it.
 */
int activityLabelResId = -1;

/**
 * Fetches the playlist, loads the episode, reads the play mode, starts both binds, registers the
 * three receivers and syncs. The binds finish later, in audioConnection and cacheConnection.
 */
@Override
protected void onStart() {

	super.onStart();

	// Get playlist.
	if (playlist == null) {
		playlist = Podcast25238_PlaylistManager.getPlaylist();
		playlist = Podcast25238_PlaylistManager.getPlaylist();
	}

	// Update information.
	if (playlist != null) {
		// A restored or earlier index beats the intent's TRACK_INDEX, so returning to this screen
		// keeps the episode the user moved to.
		if (trackIndex != -1) {
			loadTrack(trackIndex);
		}
		else {
			Intent startingIntent = getIntent();
			if (startingIntent != null) {

				int newTrackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);

				if (newTrackIndex != -1) {
					loadTrack(newTrackIndex);
				}
			}
		}
	}

	playMode = PodcastPreferences.getDefaultPlayMode(this);

	// Bind to the service, if not already bound.
	if (!audioBound && !audioBinding) {
		audioBinding = true;
		Intent intent = new Intent("net.mivorio.dev459376.app639929.audio.action.START", null, getApplicationContext(), AudioService.class);
		// Sends the same player type 2 that startPlayback uses and that the state receiver filters
		// on.
		intent.putExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", 2);
		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	}

	// Bind to the audio cache service, if not already bound.
	if (!cacheBound && !cacheBinding) {
		cacheBinding = true;
		Intent cacheStartIntent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
		bindService(cacheStartIntent, cacheConnection, Context.BIND_AUTO_CREATE);
	}

	// Setup audio service receiver.
	if (audioReceiver == null) {
		IntentFilter audioIntentFilter = new IntentFilter("net.mivorio.dev459376.app639929.broadcast.STATE_CHANGED");
		audioIntentFilter.addAction("net.mivorio.dev459376.app639929.broadcast.NOW_PLAYING_TEXT_CHANGED");
		audioIntentFilter.addAction("net.mivorio.dev459376.app639929.broadcast.POSITION_CHANGED");
		audioIntentFilter.addAction("net.mivorio.dev459376.app639929.broadcast.TRACK_CHANGED");
		audioIntentFilter.addAction("net.mivorio.dev459376.app639929.broadcast.ERROR");
		audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		audioReceiver = new AudioServiceReceiver();
		if (audioReceiver != null)
			registerReceiver(audioReceiver, audioIntentFilter);
	}

	// Setup download receiver.
	if (downloaderReceiver == null) {
		IntentFilter downloadIntentFilter = new IntentFilter("net.mivorio.dev459376.app639929.FileDownloader.broadcast.DOWNLOADED");
		downloadIntentFilter.addAction("net.mivorio.dev459376.app639929.FileDownloader.broadcast.PROGRESS");
		downloadIntentFilter.addAction("net.mivorio.dev459376.app639929.FileDownloader.broadcast.CANCELLED");
		downloadIntentFilter.addAction("net.mivorio.dev459376.app639929.FileDownloader.broadcast.ERROR");
		downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		downloaderReceiver = new FileDownloaderReceiver();
		if (downloaderReceiver != null)
			registerReceiver(downloaderReceiver, downloadIntentFilter);
	}

	// Setup audio cache receiver.
	if (cacheReceiver == null) {
		IntentFilter cacheIntentFilter = new IntentFilter("net.mivorio.dev459376.app639929.AudioCache.broadcast.DOWNLOADED");
		cacheIntentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.STATUS_CHANGE");
		cacheIntentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.ALREADY_IN_CACHE");
		cacheIntentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.DELETED");
		cacheIntentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.CANCELLED");
		cacheIntentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.ERROR");
		cacheIntentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.LOADED");
		cacheIntentFilter.addAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.DOWNLOADING");
		cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		cacheReceiver = new AudioCacheServiceReceiver();
		if (cacheReceiver != null)
			registerReceiver(cacheReceiver, cacheIntentFilter);
	}

	// Usually returns early here because the service has not connected yet; onServiceConnected
	// repeats the sync.
	syncPlayback();
}

@Override
protected void onResume() {
	super.onResume();
}

@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
	super.onSaveInstanceState(savedInstanceState);

	// Read back in onCreate, so rotation keeps the same episode.
	savedInstanceState.putInt("Track", trackIndex);
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void onPause() {

	super.onPause();
}

@Override
protected void onStop() {

	// The cache is saved under the same file name that cacheConnection switches to and that the
	// LOADED broadcast is checked against.
	super.onStop();

	// Save cache.
	if (audioCache != null)
		audioCache.saveCache("Podcast25238_cache.dat");
	else {
		Intent saveIntent = new Intent("net.mivorio.dev459376.app639929.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
		saveIntent.putExtra("net.mivorio.dev459376.app639929.extra.FILENAME", "Podcast25238_cache.dat");
		startService(saveIntent);
	}

	// Unbinds only a connection that actually arrived; both flags are cleared so the next onStart
	// binds again.
	if (audioBound) {
		unbindService(audioConnection);
		audioBound = false;
		audioBinding = false;
		audioService = null;
	}

	if (cacheBound) {
		unbindService(cacheConnection);
		cacheBound = false;
		cacheBinding = false;
		audioCache = null;
	}

	if (audioReceiver != null) {
		unregisterReceiver(audioReceiver);
		audioReceiver = null;
	}

	if (downloaderReceiver != null) {
		unregisterReceiver(downloaderReceiver);
		downloaderReceiver = null;
	}

	if (cacheReceiver != null) {
		unregisterReceiver(cacheReceiver);
		cacheReceiver = null;
	}

	// Drop the cached status and seek bar views.
	statusView = null;
	// With seekBar null, progressRunnable stops rescheduling and the lazy getters find the views
	// again after restart.
	seekBar = null;
}

/**
 * Reacts to cache events. Except LOADED, each branch acts only when the broadcast's URL equals the
 * shown episode's URL, and afterwards refreshes the file actions in the menu.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILENAME");
			// LOADED is matched by this screen's cache file name, so loads of other caches are
			// ignored.
			if (filename != null && filename.equals("Podcast25238_cache.dat"))
				updateMenuItems();
		}
		else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String file = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
			if (file != null && file.length() > 0) {
				if (file.equals(getCurrentFile())) {
					updateMenuItems();
				}
			}
		}
		else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.mivorio.dev459376.app639929.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String path = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
			if (path != null && path.length() > 0 && path.equals(getCurrentFile())) {
				if (downloadProgress == null)
					downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
				if (downloadProgress != null)
					downloadProgress.setVisibility(View.GONE);
				updateMenuItems();
				// An autoplay download (context item 11 or startPlayback's download path) goes
				// straight to playback. It records PLAYING with the service position when one is
				// bound, then sends a play intent for trackIndex.
				boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", false);
				if (autoPlay) {
					Intent playIntent = new Intent("net.mivorio.dev459376.app639929.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					setStatus(CacheItem.CacheStatus.PLAYING);
					if (audioCache != null && path != null) {
						if (playlist != null) {
							int position = -1;
							if (audioService != null)
								position = audioService.getPosition();
							// A position of -1 means no service is bound, so only the status is
							// written.
							if (position != -1)
								audioCache.setProgressStatus(path, position, CacheItem.CacheStatus.PLAYING);
							else
								audioCache.setStatus(path, CacheItem.CacheStatus.PLAYING);
						}
					}
					playIntent.putExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", 2);

					startAudio(playIntent);
				}
				else {
					setStatus(CacheItem.CacheStatus.DOWNLOADED);
					if (audioCache != null && path != null) {
						if (playlist != null) {
							int position = -1;
							if (audioService != null)
								position = audioService.getPosition();
							if (position != -1)
								audioCache.setProgressStatus(path, position, CacheItem.CacheStatus.DOWNLOADED);
							else
								audioCache.setStatus(path, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
		}
		else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.DELETED".equals(action)) {
			String path = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
			if (path != null && path.length() > 0 && path.equals(getCurrentFile())) {
				// The "deleted" message is temporary. After 4500 ms the handler replaces it with
				// the live playing or paused state, or with the cache status, and refreshes the
				// menu.
				setStatusMessage(context.getString(R.string.status_deleted));
				if (handler != null) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (audioService != null) {
								if (audioService.isPlaying())
									setStatus(CacheItem.CacheStatus.PLAYING);
								else if (audioService.isPaused())
									setStatus(CacheItem.CacheStatus.PAUSED);
								else {
									if (audioCache != null)
										setStatus(audioCache.getStatus(getCurrentFile()));
								}
							}
							else {
								if (audioCache != null)
									setStatus(audioCache.getStatus(getCurrentFile()));
							}
							updateMenuItems();
						}
					}, 4500);
				}
				Toast.makeText(Podcast25238_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		}
		else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.CANCELLED".equals(action)) {
			String path = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
			if (path != null && path.length() > 0 && path.equals(getCurrentFile())) {
				setStatus(CacheItem.CacheStatus.CANCELLED);
				updateMenuItems();
			}
		}
		else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.ERROR".equals(action)) {
			String path = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
			if (path != null && path.length() > 0 && path.equals(getCurrentFile())) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.ERROR_MESSAGE");
				// A non-empty error text is shown inside the error_message format; otherwise the
				// generic ERROR label is used.
				if (errorMessage != null && errorMessage.length() > 0)
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				else
					setStatus(CacheItem.CacheStatus.ERROR);
				updateMenuItems();
			}
		}
		else if ("net.mivorio.dev459376.app639929.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// Unlike the other branches, STATUS_CHANGE carries the URL in the FILE extra and the
			// status as an enum constant name parsed with valueOf.
			String path = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILE");
			if (path != null && path.length() > 0 && path.equals(getCurrentFile())) {
				String statusStr = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.STATUS");
				if (statusStr != null) {
					CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
					setStatus(status);
					updateMenuItems();
				}
			}
		}
	}
}

/**
 * Mirrors the audio service on screen: play state, position, track changes and errors.
 */
public class AudioServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("net.mivorio.dev459376.app639929.broadcast.STATE_CHANGED".equals(action)) {
			String stateStr = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.STATE");
			int playerType = intent.getIntExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("net.mivorio.dev459376.app639929.extra.CURRENT_ITEM");

			// Full handling needs player type 2, the playlist's current index equal to trackIndex
			// and the broadcast item equal to that current item. Any other track resets the bar,
			// shows play and stops blinking.
			if (playerType == 2 && playlist != null && currentItem != null &&
					playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

				updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

				if (state == AudioService.PlaybackState.Playing) {
					syncPlayback();
					stopBlinking();
					// resolveStatus lets a more specific cache status replace the plain PLAYING
					// label.
					setStatus(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
				}
				else if (state == AudioService.PlaybackState.Paused) {
					startBlinking();
					setStatus(CacheItem.CacheStatus.PAUSED);
				}
				else if (state == AudioService.PlaybackState.Stopped) {
					resetProgress();
					stopBlinking();
					setStatus(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
				}
				else if (state == AudioService.PlaybackState.Preparing) {
					stopBlinking();
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// The buffering text appears only when the episode must come over the
						// network: downloadable and not in the cache, or no cache bound.
						if (audioItem != null && audioItem.isDownloadable() && (audioCache == null || !audioCache.isCached(audioItem
								.url))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}

				// Once playback starts, the goto item is re-checked because the shown and current
				// tracks now agree.
				if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing)
					updateGotoVisibility();
			}
			else {
				resetProgress();

				updatePlayPauseButtons(false);
				stopBlinking();
			}
		}
		else if ("net.mivorio.dev459376.app639929.broadcast.POSITION_CHANGED".equals(action)) {
			String path = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILE");

			// Position updates apply only to the shown file and are also written to the cache, so
			// reopening the episode restores the spot.
			if (isCurrentFile(path)) {

				int seekPosition = intent.getIntExtra("net.mivorio.dev459376.app639929.extra.SEEK_POSITION", 0);

				if (getSeekBar() != null) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.formatMillis(seekPosition));
				}

				if (audioCache != null) {
					audioCache.setProgress(path, seekPosition);
				}
			}
		}
		else if ("net.mivorio.dev459376.app639929.broadcast.TRACK_CHANGED".equals(action)) {
			int newTrackIndex = intent.getIntExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX", -1);
			// The screen follows the service to its new track; an index with no item leaves
			// loadTrack doing nothing.
			if (newTrackIndex != trackIndex) {
				loadTrack(newTrackIndex);
			}
		}
		else if ("net.mivorio.dev459376.app639929.broadcast.ERROR".equals(action)) {
			// Marked as an error only while a service is bound.
			if (audioService != null)
				setStatus(CacheItem.CacheStatus.ERROR);
		}
	}
}

/**
 * Shows downloader progress, cancellation and errors for the shown episode, hiding the progress
 * bar when the download ends.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("net.mivorio.dev459376.app639929.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String path = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
			if (path != null && path.length() > 0 && path.equals(getCurrentFile())) {
				long downloaded = intent.getLongExtra("net.mivorio.dev459376.app639929.extra.PROGRESS_BYTES", 0);
				long totalSize = intent.getLongExtra("net.mivorio.dev459376.app639929.extra.TOTAL_BYTES", 0);
				// A total of 0 means the size is unknown, so only the byte count is shown and the
				// progress bar is not updated.
				if (totalSize > 0) {
					setStatusMessage(TimeFormat.formatProgress(context, downloaded,
							totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
					int progress = TimeFormat.toProgressValue(downloaded), max = TimeFormat.toProgressValue(totalSize);
					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null) {
						downloadProgress.setMax(max);
						downloadProgress.setProgress(progress);
						// The bar hides itself once progress reaches max; for example, downloaded
						// equal to totalSize gives progress == max and GONE.
						downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
					}
				}
				else {
					setStatusMessage(TimeFormat.formatProgress(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
				}
				updateMenuItems();
			}
		}
		else if ("net.mivorio.dev459376.app639929.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String path = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
			if (path != null && path.length() > 0 && path.equals(getCurrentFile())) {
				setStatus(CacheItem.CacheStatus.CANCELLED);
				if (downloadProgress == null)
					downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
				if (downloadProgress != null)
					downloadProgress.setVisibility(View.GONE);
				updateMenuItems();
			}
		}
		else if ("net.mivorio.dev459376.app639929.FileDownloader.broadcast.ERROR".equals(action)) {
			String path = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
			if (path != null && path.length() > 0 && path.equals(getCurrentFile())) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				else
					setStatus(CacheItem.CacheStatus.ERROR);
				if (downloadProgress == null)
					downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
				if (downloadProgress != null)
					downloadProgress.setVisibility(View.GONE);
				updateMenuItems();
			}
		}
	}
}

/**
 * Shows free text, such as errors, buffering or byte counts, where setStatus shows a status label.
 */
private void setStatusMessage(String message) {
	if (statusView == null)
		statusView = (TextView) findViewById(R.id.status_text);
	if (statusView != null)
		statusView.setText(message);
}

private void setStatus(CacheItem.CacheStatus status) {
	if (statusView == null)
		statusView = (TextView) findViewById(R.id.status_text);
	if (statusView != null) {
		// STOPPED and READY clear the line; any other status shows its own label.
		if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
			statusView.setText("");
		else
			statusView.setText(status.getLabel(this));
	}
}

/**
 * Changes visibility only when it differs from the current state and invalidates the menu at most
 * once. For example, a finished download flips download off and delete on, giving one rebuild.
 */
private void updateMenuItems() {
	if (audioCache == null || playlist == null) {
		boolean invalidate = false;

		if (downloadItem != null && downloadItem.isVisible()) {
			downloadItem.setVisible(false);
			invalidate = true;
		}
		if (cancelItem != null && cancelItem.isVisible()) {
			cancelItem.setVisible(false);
			invalidate = true;
		}
		if (deleteItem != null && deleteItem.isVisible()) {
			deleteItem.setVisible(false);
			invalidate = true;
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
		return;
	}

	String file = getCurrentFile();

	AudioItem item = playlist.getItem(trackIndex);
	boolean canDownload = false;
	if (item != null)
		canDownload = (item.isDownloadable() && !audioCache.isCached(file));
	boolean invalidate = false;

	if (downloadItem != null) {
		boolean visible = downloadItem.isVisible();
		boolean showItem = (canDownload && isDownloadable(file));
		if (visible != showItem) {
			downloadItem.setVisible(showItem);
			invalidate = true;
		}
	}

	if (cancelItem != null) {
		boolean visible = cancelItem.isVisible();
		// Here cancel is shown only for DOWNLOADING, so a QUEUED file hides it until the next
		// onPrepareOptionsMenu.
		boolean showItem = (canDownload && audioCache.getStatus(file) == CacheItem.CacheStatus.DOWNLOADING);
		if (visible != showItem) {
			cancelItem.setVisible(showItem);
			invalidate = true;
		}
	}

	if (deleteItem != null) {
		boolean visible = deleteItem.isVisible();
		boolean showItem = audioCache.isCached(getCurrentFile());
		if (visible != showItem) {
			deleteItem.setVisible(showItem);
			invalidate = true;
		}
	}

	if (invalidate) {
		supportInvalidateOptionsMenu();
	}
}

/**
 * Goto is visible only while the service holds this playlist and its current track differs from
 * the shown one; the menu is rebuilt only when the value changes.
 */
private void updateGotoVisibility() {
	if (gotoItem != null) {
		boolean visible = gotoItem.isVisible();
		boolean showItem = (audioService != null && trackIndex != -1 && isPlaylistActive());
		if (showItem) {
			if (playlist != null && playlist.getCurrentIndex() == trackIndex)
				showItem = false;
		}
		if (visible != showItem) {
			gotoItem.setVisible(showItem);
			supportInvalidateOptionsMenu();
		}
	}
}

/**
 * Gives the playlist to the service, then picks a route. Local or asset items play from the bar's
 * position. Cached downloadable items play. Uncached ones stream in STREAM mode or otherwise
 * download with autoplay. An invalid trackIndex or a missing item does nothing.
 */
private void startPlayback(PlaybackMode mode) {
	if (playlist != null && playlist.isValidIndex(trackIndex)) {
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerMode = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			if (item.isLocalFile() || item.isAsset()) {
				Intent intent = new Intent("net.mivorio.dev459376.app639929.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", 2);
				// The bar position in milliseconds becomes SEEK_TO and is also saved in the cache,
				// so playback resumes where the bar shows.
				int seekPosition = getSeekPosition();
				intent.putExtra("net.mivorio.dev459376.app639929.extra.SEEK_TO", seekPosition);
				if (audioCache != null)
					audioCache.setProgress(item.url, seekPosition);
				setStatus(CacheItem.CacheStatus.PLAYING);
				startAudio(intent);

			}
			else if (!item.source.isStream() && item.isDownloadable()) {
				if (audioCache != null) {
					if (audioCache.isCached(item.url)) {
						Intent intent = new Intent("net.mivorio.dev459376.app639929.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("net.mivorio.dev459376.app639929.extra.SEEK_TO", seekPosition);
						audioCache.setProgress(item.url, seekPosition);
						// Shows STREAMING when the service reports its current item, this file, as
						// streaming, even though a cached copy exists.
						boolean streaming = (audioService != null && isCurrentFile(audioService.getCurrentItem().url) &&
								audioService.isStreaming());
						if (streaming)
							setStatus(CacheItem.CacheStatus.STREAMING);
						else
							setStatus(CacheItem.CacheStatus.PLAYING);
						startAudio(intent);
					}
					else {
						if (mode == PlaybackMode.STREAM) {
							Intent intent = new Intent("net.mivorio.dev459376.app639929.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("net.mivorio.dev459376.app639929.extra.SEEK_TO", seekPosition);
							audioCache.setProgress(item.url, seekPosition);
							// Shows PLAYING instead of STREAMING when the service already plays
							// this file from the cache.
							boolean playingCached = (audioService != null && isCurrentFile(audioService.getCurrentItem().url) &&
									audioService.isPlayingCached());
							if (playingCached)
								setStatus(CacheItem.CacheStatus.PLAYING);
							else
								setStatus(CacheItem.CacheStatus.STREAMING);
							startAudio(intent);
						}
						else if (isDownloadable(item.url)) {
							String uri = item.url;
							if (uri != null && uri.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCache.setProgress(item.url, getSeekPosition());
									// Autoplay is requested, so the DOWNLOADED branch of
									// AudioCacheServiceReceiver starts playback once the file
									// arrives; a false return shows a toast.
									if (!audioCache.download(uri, false, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG)
												.show();
									}
								}
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG)
											.show();
								}
							}
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}

/**
 * True only when the service holds this playlist and sits at the shown index.
 */
private boolean isOnCurrentTrack() {
	if (audioService == null || playlist == null)
		return false;
	return (playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex));
}

/**
 * Unlike isOnCurrentTrack, any index counts; rewind and stop use it.
 */
private boolean isPlaylistActive() {
	if (audioService == null || playlist == null)
		return false;
	return playlist.isSameAs(audioService.getPlaylist());
}

/**
 * Acts only on the current service track. It records PAUSED in the cache first, then sends the
 * pause intent.
 */
private void pausePlayback() {
	if (audioService == null || playlist == null)
		return;

	boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex));
	if (isCurrent) {
		if (audioCache != null)
			audioCache.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
		Intent intent = new Intent("net.mivorio.dev459376.app639929.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);
	}
}

/**
 * Loads the episode at index into every view. An index with no item changes nothing, not even
 * trackIndex.
 */
private void loadTrack(int index) {
	if (playlist != null) {
		AudioItem item = playlist.getItem(index);

		if (item != null) {
			trackIndex = index;

			String title = item.title;
			String description = item.description;
			String date;
			if (item.date != null && item.date.length() > 0) {
				Date pubDate = DateParser.parse(item.date);
				Date now = new Date();
				if (pubDate != null) {
					// Relative time at minute resolution, abbreviated; a date that cannot be
					// parsed is shown as its raw text.
					date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				}
				else
					date = item.date;
			}
			else {
				date = "";
			}

			TextView titleView = (TextView) findViewById(R.id.title_text);
			if (titleView != null)
				titleView.setText(title);

			TextView trackView = (TextView) findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {
				// Shows a 1-based position; for example, trackIndex 2 in a list of 10 passes 3 and
				// 10 to x_of_y.
				String trackValue = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
				if (trackView != null) {
					trackView.setText(trackValue);
					trackView.setVisibility(View.VISIBLE);
				}
			}
			else if (trackView != null)
				trackView.setVisibility(View.GONE);

			TextView dateView = (TextView) findViewById(R.id.date_text);
			if (date != null && date.length() > 0) {
				if (dateView != null) {
					dateView.setText(date);
					dateView.setVisibility(View.VISIBLE);
				}
			}
			else if (dateView != null)
				dateView.setVisibility(View.GONE);

			TextView descriptionView = (TextView) findViewById(R.id.description_text);
			if (descriptionView != null) {
				if (description != null)
					descriptionView.setText(description);
				else
					descriptionView.setText(getString(R.string.no_description));
			}

			// Set artist; it is always empty here.
			TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			TextView artistView = (TextView) findViewById(R.id.artist_text);
			String artist = "";
			if (artist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistView != null) {
					artistView.setText(artist);
					artistView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistView != null)
					artistView.setVisibility(View.GONE);
			}

			// Status and saved progress come from the cache first; the service state below may
			// then override them.
			updateStatusFor(item.url);
			restoreProgress(item.url);
			// item.duration is in seconds and the bar in milliseconds; for example, 1800 gives max
			// 1800000. A duration of 0 leaves the previous max.
			if (item.duration > 0) {
				setTotalTime(TimeFormat.formatSeconds(item.duration));
				if (getSeekBar() != null) {
					seekBar.setMax(item.duration * 1000);
				}
			}
			updateGotoVisibility();
			updateMenuItems();
			// Applies the service state the same way AudioServiceReceiver does for a STATE_CHANGED
			// broadcast.
			if (audioService != null) {
				updatePlayPauseButtons(audioService.isPlaying());
				AudioService.PlaybackState state = audioService.playbackState;
				if (state == AudioService.PlaybackState.Playing) {
					syncPlayback();
					stopBlinking();
					setStatus(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
				}
				else if (state == AudioService.PlaybackState.Paused) {
					startBlinking();
					setStatus(CacheItem.CacheStatus.PAUSED);
				}
				else if (state == AudioService.PlaybackState.Stopped) {
					resetProgress();
					stopBlinking();
					setStatus(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
				}
				else if (state == AudioService.PlaybackState.Preparing) {
					stopBlinking();
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && (audioCache == null || !audioCache.isCached(audioItem
								.url))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}

			new StringBuilder("Podcast (").append(AppUtils.getName(this, activityLabelResId)).append(")");
		}
	}
}

private void setTotalTime(String time) {

	if (totalTimeView == null)
		totalTimeView = (TextView) findViewById(R.id.time_total);
	if (totalTimeView != null)
		totalTimeView.setText(time);
}

/**
 * Current bar value in milliseconds, or 0 when the bar is not in the layout.
 */
private int getSeekPosition() {
	if (getSeekBar() != null)
		return seekBar.getProgress();

	return 0;
}

/**
 * Returns "" without a playlist or a track at trackIndex. Callers compare broadcast paths only
 * after checking they are non-empty, so "" never matches.
 */
private String getCurrentFile() {
	if (playlist != null) {
		AudioItem item = playlist.getItem(trackIndex);
		return item != null ? item.url : "";
	}
	return "";
}

/**
 * Empty or null paths never match, even though getCurrentFile itself may return "".
 */
private boolean isCurrentFile(String path) {
	return (path != null && path.length() > 0 && path.equals(getCurrentFile()));
}

/**
 * Only positive saved progress moves the bar, so 0 or no entry leaves it as it was.
 */
private void restoreProgress(String path) {
	if (audioCache != null) {
		int progress = audioCache.getProgress(path);
		if (progress > 0) {
			if (getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormat.formatMillis(progress));
			}
		}
	}
}

/**
 * Without a bound cache nothing changes; cacheConnection calls this again once the cache arrives.
 */
private void updateStatusFor(String uri) {
	if (audioCache != null)
		setStatus(audioCache.getStatus(uri));
}

/**
 * Starts the service and, if needed, binds it with the same intent so audioConnection can sync
 * when it arrives; an already bound service is synced at once.
 */
private void startAudio(Intent startIntent) {
	startService(startIntent);

	if (!audioBound) {
		audioBinding = true;
		bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
	}
	else
		syncPlayback();
}

/**
 * QUEUED and DOWNLOADING both count as queued; without a cache the answer is false.
 */
private boolean isQueued(String uri) {
	if (audioCache != null) {
		CacheItem.CacheStatus status = audioCache.getStatus(uri);
		if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
			return true;
		}
	}
	return false;
}

/**
 * False without a cache or while the file is queued, downloading, downloaded or playing; any other
 * status, including PAUSED, allows a download.
 */
private boolean isDownloadable(String path) {
	if (audioCache != null) {
		CacheItem.CacheStatus status = audioCache.getStatus(path);
		if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status !=
				CacheItem.CacheStatus.PLAYING) {
			return true;
		}
	}

	return false;
}

/**
 * On connect, switches the cache to this screen's file, shows the episode's status and refreshes
 * the menu. Saved progress is restored only when the service is not on this track, because then
 * the live service position is shown instead.
 */
private ServiceConnection cacheConnection = new ServiceConnection() {

	@Override
	public void onServiceConnected(ComponentName name,
								   IBinder binder) {
		audioCache = (AudioCacheService) ((ServiceBinder) binder).service.get();
		cacheBound = true;

		if (audioCache != null) {
			// Uses the same file name that onStop saves to, so saved progress and statuses carry
			// over between visits.
			audioCache.switchCacheFile("Podcast25238_cache.dat");
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					updateStatusFor(item.url);
					if (audioService != null) {
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
						if (!isCurrent)
							restoreProgress(item.url);
					}
					else
						restoreProgress(item.url);
				}
				updateMenuItems();
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cacheBound = false;
		audioCache = null;
	}
};

}
