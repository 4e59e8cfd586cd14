/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: loading a
 * saved playlist under an age limit, expanding the current playlist from string-array resources,
 * and saving it. The working playlist sits in a static field shared by all intents and by callers
 * through getPlaylist and setPlaylist, so an expand or save acts on whatever the last load or
 * expand left there. Each step writes its PlaylistStatus to SharedPreferences, which the static
 * queries read even when the service is not running, and reports its outcome in broadcasts with
 * the default category. A cancel intent is acted on in onStartCommand, before the queue reaches
 * it.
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

public class Podcast25238_PlaylistManager extends IntentService {

	/**
	 * Implementation notes:
	 * - Saves latest successfully loaded playlist
	 * - Saves current status of loading, expanding and saving
	 * - Broadcasts intent when:
	 *   - playlist loads
	 *   - playlist expands
	 *   - playlist is saved
	 */
	
	// Shared paths
	public static final String BROADCAST_INTENT_PLAYLIST_ERROR = "net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.broadcast.ERROR";

	// Loading paths
	public static final String BROADCAST_INTENT_PLAYLIST_NOT_LOADED = "net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Same key string as EXTRA_PARM_PLAYLIST_FILENAME, so a filename is read the same way from a
	 * request and from a broadcast.
	 */
	public static final String BROADCAST_PARM_PLAYLIST_FILENAME = "net.mivorio.dev459376.app639929.PlaylistManager.extra.FILENAME";
	public static final String BROADCAST_PARM_PLAYLIST_LOAD_STATUS = "net.mivorio.dev459376.app639929.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_INTENT_PLAYLIST_LOADED = "net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PARM_PLAYLIST_ID = "net.mivorio.dev459376.app639929.PlaylistManager.extra.PLAYLIST_ID";

	// Expand paths
	public static final String BROADCAST_INTENT_PLAYLIST_EXPANDED = "net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// Save paths
	public static final String BROADCAST_INTENT_PLAYLIST_SAVED = "net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Actions (Cancel loading or expanding is via onStartCommand)
	public static final String ACTION_LOAD_AND_EXPAND_PLAYLIST = "net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.action.SAVE";
	
	// Parms for loading playlist
	public static final String EXTRA_PARM_PLAYLIST_FILENAME = "net.mivorio.dev459376.app639929.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PARM_PLAYLIST_MAX_AGE_MILLISECS = "net.mivorio.dev459376.app639929.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Parms for expanding playlist
	public static final String EXTRA_PARM_PLAYLIST_SAVE_AFTER_EXPANDING = "net.mivorio.dev459376.app639929.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PARM_PLAYLIST_FILES_RES_ID = "net.mivorio.dev459376.app639929.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PARM_PLAYLIST_TITLES_RES_ID = "net.mivorio.dev459376.app639929.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PARM_PLAYLIST_DESCRIPTIONS_RES_ID = "net.mivorio.dev459376.app639929.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PARM_PLAYLIST_TRACKTYPES_RES_ID = "net.mivorio.dev459376.app639929.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static Playlist playlist;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile Playlist.Storage loader;
	private volatile Playlist.Builder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(Playlist playlist) {
		Podcast25238_PlaylistManager.playlist = playlist;
	}

	/**
	 * EXPANDING counts as saving here, since an expand can end in a save when the request asks for
	 * it.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING ||
			   s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING ||
			   s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
		
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Gets status of playlist loading, expanding or saving
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager", MODE_PRIVATE);
		// With no stored status the result is UNKNOWN; a stored string that is not a
		// PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public Podcast25238_PlaylistManager() {
		super("Podcast25238_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is left alone while status is SAVING, so a save in progress
		// is not flagged cancelled; an unfinished expander is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING && 
			this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.Storage.State.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as the intent arrives, so the cancel reaches the loader and
			// expander while onHandleIntent may still be busy with an earlier intent; super still
			// queues this intent, and onHandleIntent then does nothing with it.
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancel processing
				this.cancelled = true;
				if (this.loader != null) {
					// Signal cancel to loader
					this.loader.state = Playlist.Storage.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}	
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns loaded playlist or null
		// NB: Does not broadcast error info
		Playlist playlist = null;
		this.loader = new Playlist.Storage();
		if (this.loader != null) {
			try {
				// Taken before loading starts; age is this time minus the timestamp the loader
				// read. With maxAgeMillisecs 86400000 (one day) and a playlist saved two hours
				// earlier, age is 7200000 and the result is FRESH; zero or less skips the check,
				// and a timestamp later than now gives a negative age, which counts as STALE.
				long createdBefore = System.currentTimeMillis();
				this.loader.load( this,filename);
				// A cancelled or failed load that throws nothing sets no status here, so status
				// stays LOADING and null is returned.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = createdBefore - this.loader.timestamp;
					if (!(maxAgeMillisecs > 0) || (age >= 0 && age <= maxAgeMillisecs)) {
						// Maximum playlist age has not been exceeded so get playlist
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This clause must precede the IOException one because FileNotFoundException
				// extends IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the save and ends in
		// ERROR_SAVING with an error broadcast.
		boolean savedok = false;
		// Saves playlist
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.Storage(playlist);
            if (this.loader != null) {
				try {
					this.loader.save( this,filename);
					savedok = true;
					setStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction(BROADCAST_INTENT_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(BROADCAST_PARM_PLAYLIST_FILENAME, filename);
					sendBroadcast(saved);
				} catch (IOException e) {
					e.printStackTrace();
					savedok = false;
				}
			}
		}
		if (!savedok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_AND_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PARM_PLAYLIST_FILENAME);
				// Without the extra, a playlist older than one day counts as stale.
				final long maxage = intent.getLongExtra(EXTRA_PARM_PLAYLIST_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename,maxage);
					// A cancel seen through the flag or either worker wins over the load result:
					// status becomes CANCELLED_LOADING and an error is broadcast even if a
					// playlist was read.
					if (!this.cancelled && 
						(this.loader == null || !this.loader.isCancelled()) && 
						(this.expander == null || !this.expander.isCancelled())) {
						if (loadedPlaylist != null) {
							// Broadcast intent for playlist loaded ok
							if (loadedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_INTENT_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful load replaces the shared playlist; status
								// stays FRESH as loadPlaylist set it.
								playlist = loadedPlaylist;
								broadcast.putExtra(BROADCAST_PARM_PLAYLIST_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// Broadcast intent for playlist is not loaded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_INTENT_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name gives receivers the cause: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader failed without an
							// exception.
							broadcast.putExtra(BROADCAST_PARM_PLAYLIST_LOAD_STATUS, this.status.name());
							broadcast.putExtra(BROADCAST_PARM_PLAYLIST_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Loading cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
				} else {
					// No filename to load playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist;
				String filename;
				boolean saveAfterExpanding;
				// Expands the shared playlist as it stands when this intent is handled; its id is
				// kept for error broadcasts.
				Playlist playlistToExpand = playlist;
				final String playlistId = playlistToExpand != null ? playlistToExpand.id : null;
				if (playlistToExpand == null) {
					// No playlist to expand so broadcast error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				} else {
					// Each of the four ids must name a string array; 0 is what a missing extra
					// yields.
					int filesResId = intent.getIntExtra(EXTRA_PARM_PLAYLIST_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_PARM_PLAYLIST_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PARM_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PARM_PLAYLIST_TRACKTYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_PARM_PLAYLIST_FILENAME);
					// Only an empty filename turns saving off here; a null filename still passes
					// and savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PARM_PLAYLIST_SAVE_AFTER_EXPANDING, false));
					expandedPlaylist = null;
					if (this.cancelled) {
						// Playlist expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Expand basic playlist
							this.expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.title);
							if (this.expander != null) {
								final String[] urls = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] tracktypes = resources.getStringArray(trackTypesResId);
								// Set expander parms from basic playlist's settings and then expand playlist
								this.expander.title = playlistToExpand.title;
								this.expander.author = playlistToExpand.author;
								this.expander.description = playlistToExpand.description;
								this.expander.imageUrl = playlistToExpand.imageUrl;
								// The builder gets id and title through its constructor and
								// author, description and image URL from the basic playlist, with
								// tracks built from the four arrays.
								expandedPlaylist = this.expander.withArrays(urls, titles, descriptions, tracktypes).build();
							}
						}
					}
					// Checked after build, so a cancel that arrives while building discards the
					// result.
					if (this.expander != null && this.expander.isCancelled()) {
						// Expanding of playlist was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (expandedPlaylist != null) {
	  				    setStatus(PlaylistStatus.EXPANDED);
						// Broadcast intent for playlist expanded ok
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_INTENT_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = expandedPlaylist;
							broadcast.putExtra(BROADCAST_PARM_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Optionally: save playlist
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist,filename);
						}
					} else if (!this.cancelled) {
						// Expanding of playlist returned null
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Reached only when no cancel was seen, so a cancel already reported by
						// the branch above gets no second error broadcast.
						broadcastError(null,playlistId);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Set before the call; savePlaylist sets SAVING again once its arguments pass its
				// checks.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PARM_PLAYLIST_FILENAME);
				savePlaylist(playlist,filename);
			} else {
				if (ACTION_CANCEL_PLAYLIST.equals(action)) {
					// handled in onStartCommand
				}
			}
		}
	}

	//=======
	// Status
	//=======

	// Actions (Cancel loading or expanding is via onStartCommand)
	public static final String ACTION_CANCEL_PLAYLIST = "net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager.action.CANCEL";

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev459376.app639929.Podcast25238.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus calls from other components see the
				// new value as soon as this returns.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_INTENT_PLAYLIST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error carries the current status name; filename and playlist id are added only
		// when not null.
		error.putExtra(BROADCAST_PARM_PLAYLIST_LOAD_STATUS, this.status.name());
		if (filename != null) {
			error.putExtra(BROADCAST_PARM_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(BROADCAST_PARM_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(error);
	}


}
