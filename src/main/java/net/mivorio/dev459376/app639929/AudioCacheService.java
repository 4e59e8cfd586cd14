/*
 * Keeps an in-memory map of audio cache entries keyed by URL, and exposes it through the
 * CacheSnapshot interface to bound clients. It drives three helper services: FileDownloader
 * fetches files, AudioCacheSaver writes the map to a file and AudioCacheLoader reads it back.
 * Three inner receivers catch the helpers' broadcasts, update the map and re-send them as
 * AudioCache broadcasts. The loading/saving flags, their file names and pendingFile are shared by
 * the request methods and the receivers, so a reply is acted on only if it matches the request in
 * flight. Switching cache files saves the current map first and loads the new file only after the
 * save reports back. onCreate must register the receivers before any helper replies can be
 * handled, and onDestroy unregisters them, saves the loaded file and drops the map.
 */
package net.mivorio.dev459376.app639929;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import net.mivorio.dev459376.app639929.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSnapshot {
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * loadingFile names the load in flight; loader replies carrying any other FILENAME are
	 * ignored, and it is reset to empty when a reply is handled.
	 */
	private boolean loading;
	private String loadingFile;
	/**
	 * Empty means no cache file has been loaded yet, in which case switchCacheFile loads the new
	 * file directly instead of saving first.
	 */
	private String loadedFile = "";
	private boolean saving;
	private String savingFile;
	/**
	 * Holds a file to load once the current save finishes, whether it succeeds, is cancelled or
	 * fails; empty means nothing is waiting.
	 */
	private String pendingFile = "";
	/**
	 * Replaced by the map delivered in the loader's LOADED broadcast and set to null in onDestroy,
	 * which is why every delegating method checks it for null.
	 */
	private CacheSnapshot cache = new AudioCacheMap();
	private final Handler handler = new Handler();

	/**
	 * This method and the other CacheSnapshot methods down to createFilePath forward to cache;
	 * when cache is null they return an empty string, CacheItem.empty(), false, -1 or
	 * CacheStatus.NONE, and the setters do nothing.
	 */
	@Override
	public final String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public final CacheItem getItem(String item) {
		return cache != null ? cache.getItem(item) : CacheItem.empty();
	}

	@Override
	public final void setProgress(String item, int percent) {
		if (cache != null) {
			cache.setProgress(item, percent);
		}
	}

	@Override
	public final void setProgressStatus(String item, int percent, CacheStatus status) {
		if (cache != null) {
			cache.setProgressStatus(item, percent, status);
		}
	}

	@Override
	public final void setPath(String item, String path) {
		if (cache != null) {
			cache.setPath(item, path);
		}
	}

	@Override
	public final void setStatus(String item, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(item, status);
		}
	}

	@Override
	public final void setDownloaded(String item, boolean status) {
		if (cache != null) {
			cache.setDownloaded(item, status);
		}
	}

	@Override
	public final boolean contains(String item) {
		return cache != null ? cache.contains(item) : false;
	}

	@Override
	public final boolean isCached(String url) {
		return cache != null ? cache.isCached(url) : false;
	}

	@Override
	public final int getProgress(String item) {
		// -1 lets callers tell that no map exists from an entry at 0 percent.
		return cache != null ? cache.getProgress(item) : -1;
	}

	@Override
	public final CacheStatus getStatus(String url) {
		return cache != null ? cache.getStatus(url) : CacheStatus.NONE;
	}

	@Override
	public final String getFilePath(String url) {
		return cache != null ? cache.getFilePath(url) : "";
	}

	@Override
	public final String getFileName(String url) {
		return cache != null ? cache.getFileName(url) : "";
	}

	@Override
	public final String createFilePath(String url) {
		return cache != null ? cache.createFilePath(url) : "";
	}

	/**
	 * The FILE extra is always empty here, so a receiver of this ERROR cannot tell which cache
	 * file or download failed.
	 */
	final void broadcastError() {
        Intent i = new Intent();
        i.setAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev459376.app639929.extra.FILE", "");
        sendBroadcast(i);
    }

	final void broadcastCancelled(String cacheFile) {
        Intent i = new Intent();
        i.setAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev459376.app639929.extra.FILENAME", cacheFile);
        sendBroadcast(i);
    }

	/**
	 * The status travels as its enum name string, not as the enum itself.
	 */
	final void broadcastStatus(String item, CacheStatus status) {
        Intent i = new Intent();
        i.setAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev459376.app639929.extra.STATUS", status.name());
        i.putExtra("net.mivorio.dev459376.app639929.extra.FILE", item);
        sendBroadcast(i);
    }

	/**
	 * Skips a null or empty name, a missing map, or a file already being saved. The cast to
	 * AudioCacheMap holds because cache is only ever assigned an AudioCacheMap.
	 */
	final void saveCache(String cacheFile) {
		if (cacheFile != null && cacheFile.length() > 0 && cache != null && !cacheFile.equals(savingFile)) {
			Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			AudioCacheMap map = (AudioCacheMap) cache;
			i.putExtra("net.mivorio.dev459376.app639929.extra.AUDIO_CACHE", map);
			i.putExtra("net.mivorio.dev459376.app639929.extra.FILENAME", cacheFile);
			// saving and savingFile are set before startService so the saver's reply can be
			// matched against savingFile.
			saving = true;
			savingFile = cacheFile;
			startService(i);
		}
	}

	final void loadCache(String cacheFile) {
		// Skips the request if this file is already loading; a request for a different file
		// overwrites loadingFile, so replies for the earlier file are then dropped.
		if (cacheFile != null && cacheFile.length() > 0 && cache != null && !cacheFile.equals(loadingFile)) {
			Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			i.putExtra("net.mivorio.dev459376.app639929.extra.FILENAME", cacheFile);
			loading = true;
			loadingFile = cacheFile;
			startService(i);
			// The pending file is now being loaded, so it is cleared to keep the saver receiver
			// from starting it a second time.
			if (cacheFile.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * Example: loadedFile "a.dat", file "b.dat" sets pendingFile to "b.dat" and saves "a.dat"; the
	 * saver reply then calls loadCache("b.dat"). The same name as loadedFile only clears
	 * pendingFile. An empty name is ignored, and file must not be null.
	 */
	public final void switchCacheFile(String file) {
		if (file.length() > 0) {
			if (loadedFile != null && loadedFile.length() != 0) {
				if (!file.equals(loadedFile)) {
					// save the current cache first; the new one is loaded once saving finishes
					pendingFile = file;
					saveCache(loadedFile);
				} else {
					pendingFile = "";
				}
			} else {
				loadCache(file);
			}
		}
	}

	/**
	 * Only a DOWNLOADING entry gets a CANCEL request to FileDownloader; QUEUED, READY and every
	 * other status are left unchanged.
	 */
	public final void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheStatus status = cache.getStatus(uri);
			if (status == CacheStatus.QUEUED) {
				// queued downloads are left as they are
			} else if (status == CacheStatus.DOWNLOADING) {
				Intent i = new Intent("net.mivorio.dev459376.app639929.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				i.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", uri);
				startService(i);
			}
		}
	}

	/**
	 * Returns true when the file is already on disk (status set to READY, ALREADY_IN_CACHE sent)
	 * or a download was started; returns false for a null or empty uri, a missing map, or no
	 * network.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay) {
		if (cache != null && uri != null && uri.length() > 0) {
			// With overwrite set, the cache check is skipped; an entry marked cached whose file no
			// longer exists on disk also falls through to a new download.
			if (!overwrite && cache.isCached(uri)) {
				String file = cache.getFilePath(uri);
				File f = new File(file);
				if (f.exists()) {
					cache.setStatus(uri, CacheStatus.READY);
					Intent i = new Intent();
					i.setAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", uri);
					i.putExtra("net.mivorio.dev459376.app639929.extra.TO_PATH", file);
					i.putExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", autoplay);
					sendBroadcast(i);
					return true;
				}
			}
			if (NetworkUtils.isAvailable()) {
				// The entry is marked QUEUED, the cache directory is created, and the new path is
				// stored in the map before the intent is built, so TO_PATH is read back from the
				// map.
				cache.setStatus(uri, CacheStatus.QUEUED);
				Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
				new File(cache.getCacheDirPath()).mkdirs();
				String to = cache.createFilePath(uri);
				cache.setPath(uri, to);

				i.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", uri);
				i.putExtra("net.mivorio.dev459376.app639929.extra.TO_PATH", cache.getFilePath(uri));
				i.putExtra("net.mivorio.dev459376.app639929.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", autoplay);
				i.putExtra("net.mivorio.dev459376.app639929.extra.OVERWRITE", false);

				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				i.putStringArrayListExtra("net.mivorio.dev459376.app639929.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(i);
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Handles the loader's LOADED, CANCELLED and ERROR replies, acting only when the reply's
	 * FILENAME equals loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev459376.app639929.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String cacheFile = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILENAME");
				if (cacheFile != null && cacheFile.equals(loadingFile)) {
					loadedFile = cacheFile;
					// The loaded map replaces the current one, so the listener set on the old map
					// in onCreate no longer applies; a new one is attached below to keep
					// STATUS_CHANGE broadcasts and forwarding to the outside listener.
					cache = (AudioCacheMap) intent.getParcelableExtra("net.mivorio.dev459376.app639929.extra.AUDIO_CACHE");
					if (cacheFile.equals(pendingFile)) {
						pendingFile = "";
					}
					cache.setListener(new Listener() {
						@Override
						public final void onStatusChanged(String item, CacheStatus status) {
							broadcastStatus(item, status);
							if (listener != null) {
								listener.onStatusChanged(item, status);
							}
						}
					});
					Intent i = new Intent();
					i.setAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("net.mivorio.dev459376.app639929.extra.FILENAME", cacheFile);
					sendBroadcast(i);
					// The loading state is cleared only after LOADED is re-sent.
					loading = false;
					loadingFile = "";
				}
			} else if ("net.mivorio.dev459376.app639929.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String cacheFile = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILENAME");
				if (cacheFile != null && cacheFile.equals(loadingFile)) {
					broadcastCancelled(cacheFile);
					loading = false;
					loadingFile = "";
				}
			} else if ("net.mivorio.dev459376.app639929.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String cacheFile = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILENAME");
				if (cacheFile != null && cacheFile.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * On SAVED, CANCELLED or ERROR for savingFile, clears the saving state and then starts any
	 * pending load, so a file switch goes ahead even if the save failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev459376.app639929.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String cacheFile = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILENAME");
				if (cacheFile != null && cacheFile.equals(savingFile)) {
					Intent i = new Intent();
					i.setAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("net.mivorio.dev459376.app639929.extra.FILENAME", cacheFile);
					sendBroadcast(i);
					saving = false;
					savingFile = "";
					// The saving state is cleared before loadCache runs, so a new save request is
					// not blocked while the pending load starts.
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("net.mivorio.dev459376.app639929.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String cacheFile = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILENAME");
				if (cacheFile != null && cacheFile.equals(savingFile)) {
					broadcastCancelled(cacheFile);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("net.mivorio.dev459376.app639929.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String cacheFile = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILENAME");
				if (cacheFile != null && cacheFile.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Turns FileDownloader replies into map updates and AudioCache broadcasts, ignoring URIs the
	 * current map does not contain, such as entries from a map that has since been replaced by a
	 * load.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev459376.app639929.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					String to = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.TO_PATH");
					cache.setStatus(uri, CacheStatus.DOWNLOADING);
					Intent i = new Intent();
					i.setAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", uri);
					i.putExtra("net.mivorio.dev459376.app639929.extra.TO_PATH", to);
					sendBroadcast(i);
				}
			}
			if ("net.mivorio.dev459376.app639929.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					String to = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.TO_PATH");
					// The entry is flagged as downloaded and set to DOWNLOADED before the
					// DOWNLOADED broadcast, which passes on the autoplay flag from the download
					// request.
					cache.setDownloaded(uri, true);
					cache.setStatus(uri, CacheStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", false);
					Intent i = new Intent();
					i.setAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.DOWNLOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", uri);
					i.putExtra("net.mivorio.dev459376.app639929.extra.TO_PATH", to);
					i.putExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", autoplay);
					sendBroadcast(i);
				}
			} else if ("net.mivorio.dev459376.app639929.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from)) {
					// A cancelled download only changes the entry's status; no AudioCache
					// broadcast is sent from here.
					cache.setStatus(from, CacheStatus.CANCELLED);
				}
			} else if ("net.mivorio.dev459376.app639929.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from)) {
					cache.setStatus(from, CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.ERROR_MESSAGE");
					// With a message, the ERROR broadcast carries the URI and the message; without
					// one, broadcastError sends ERROR with an empty FILE extra.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent i = new Intent();
		                i.setAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.ERROR");
		                i.addCategory(Intent.CATEGORY_DEFAULT);
		                i.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", from);
		                i.putExtra("net.mivorio.dev459376.app639929.extra.ERROR_MESSAGE", errorMessage);
		                sendBroadcast(i);
					} else { // unknown error => can't tell UI details
						broadcastError();
					}
				}
			}
		}
	}

	/// called when a component binds to this service
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients receive this service wrapped as a CacheSnapshot, so they read and update
		// the cache through the delegating methods above.
		return new ServiceBinder<CacheSnapshot>(this);
	}

	/// called when a component unbinds from this service
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// A null or EMPTY map is replaced with a fresh one, and a listener is attached that
		// re-broadcasts each status change and forwards it to the outside listener, if one is set.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new Listener() {
			@Override
			public final void onStatusChanged(String item, CacheStatus status) {
				broadcastStatus(item, status);
				if (listener != null) {
					listener.onStatusChanged(item, status);
				}
			}
		});

		// Each receiver is created and registered only if its field is null, so a repeated
		// onCreate does not register it twice; registering the saver and loader receivers also
		// resets their in-flight state.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app639929.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.mivorio.dev459376.app639929.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("net.mivorio.dev459376.app639929.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev459376.app639929.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerInternalReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app639929.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("net.mivorio.dev459376.app639929.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev459376.app639929.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerInternalReceiver(saverReceiver, filter);
				saving = false;
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app639929.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.mivorio.dev459376.app639929.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev459376.app639929.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerInternalReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * From Android 13 (TIRAMISU) on, a receiver can be registered with an export flag;
	 * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from these receivers. Older
	 * versions use the call without the flag.
	 */
	private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("net.mivorio.dev459376.app639929.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("net.mivorio.dev459376.app639929.AudioCache.action.SAVE_CACHE")) {
			String cacheFile = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILENAME");
			// Falls back to a fixed default file name when FILENAME is missing or empty; the same
			// default applies to LOAD_CACHE below.
			if (cacheFile == null || cacheFile.length() == 0) {
				cacheFile = "net.mivorio.dev459376.app639929_cache.dat";
			}
			saveCache(cacheFile);
		} else if (action.equals("net.mivorio.dev459376.app639929.AudioCache.action.LOAD_CACHE")) {
			String cacheFile = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILENAME");
			if (cacheFile == null || cacheFile.length() == 0) {
				cacheFile = "net.mivorio.dev459376.app639929_cache.dat";
			}
			loadCache(cacheFile);
		} else if (action.equals("net.mivorio.dev459376.app639929.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("net.mivorio.dev459376.app639929.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("net.mivorio.dev459376.app639929.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", false);
			download(uri, overwrite, autoplay);
		} else if (action.equals("net.mivorio.dev459376.app639929.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
			deleteCachedFile(uri);
		}
        return START_NOT_STICKY;
	}

	/**
	 * Outside listener set through setListener; it may be null, and both map listeners check for
	 * that before forwarding.
	 */
	private CacheSnapshot.Listener listener;

	@Override
	public final void setListener(CacheSnapshot.Listener listener) {
		this.listener = listener;
	}

	/**
	 * Returns true whenever the entry is cached and the network is available, even if the path is
	 * empty or the file is already gone. An existing file is deleted in the background by
	 * FileDeleteTask. On success, the callback marks the entry not downloaded and READY and sends
	 * DELETED. On failure, it sends ERROR with a message naming the path.
	 */
	public final boolean deleteCachedFile(final String uri) {
		if (cache != null && uri != null && uri.length() > 0 && NetworkUtils.isAvailable() && cache.isCached(uri)) {
			final String filePath = cache.getFilePath(uri);
			if (filePath != null && filePath.length() > 0) {
				File f = new File(filePath);
				if (f.exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
						@Override
						public final void onDeleted(boolean result) {
							if (result) {
								setDownloaded(uri, false);
								setStatus(uri, CacheStatus.READY);
								broadcastDeleted(uri, filePath);
							} else {
					            Intent i = new Intent();
					            i.setAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.ERROR");
					            i.addCategory(Intent.CATEGORY_DEFAULT);
					            i.putExtra("net.mivorio.dev459376.app639929.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, filePath));
					            i.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", uri);
					            sendBroadcast(i);
					        }
						}
					});
					deleteTask.execute(filePath);
				} else {
					// The file is already gone, so the entry is updated at once and no DELETED
					// broadcast is sent.
					cache.setDownloaded(uri, false);
					cache.setStatus(uri, CacheStatus.READY);
				}

			}
			return true;
		}
		return false;
	}

	final void broadcastDeleted(String uri, String file) {
		Intent i = new Intent();
		i.setAction("net.mivorio.dev459376.app639929.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", uri);
		i.putExtra("net.mivorio.dev459376.app639929.extra.TO_PATH", file);
		sendBroadcast(i);
    }

	@Override
	public void onDestroy() {
		// Unregistering the saver receiver resets savingFile to empty, so the saveCache call below
		// passes its duplicate check even if a save was in flight; its reply is no longer handled
		// here.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		// Passes the loaded map to the saver before cache is dropped; if no file was ever loaded,
		// loadedFile is empty and nothing is saved.
		saveCache(loadedFile);
		if (cache != null) {
			// The listener is detached before the map is released, so later status changes on that
			// map no longer reach this service.
			cache.setListener(null);
		}
		cache = null;
	}

}
