/*
 * Service that owns one MediaPlayer at a time and drives it from start intents and from the
 * screens that bind it. onStartCommand maps each action to play, pause, stop or a playlist step.
 * load() releases the old player, builds a new one and prepares it asynchronously, and the
 * MediaPlayer callbacks then start, advance or stop. setState is where every state change goes, so
 * updating the playlist, starting or stopping position broadcasts, and sending STATE_CHANGED
 * happen together. On create it binds AudioCacheService so that downloaded files can be played
 * instead of URLs.
 */
package net.mivorio.dev459376.app639929;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist, started with PLAY/PAUSE/STOP/NEXT/PREVIOUS intents and bound by the screens.
 * The playlist object it is given is shared with them, so its current index and state are kept
 * here. Assets play from the playlist's folder, downloaded episodes from the cache's file, others
 * from their URL. State, position, track and error changes are broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Taken from the PLAYER_TYPE extra of PLAY intents and echoed in every STATE_CHANGED; a PLAY
     * without the extra keeps the old value.
     */
    int playerMode;
    /**
     * Index of the loaded track, -1 until one is loaded; setPlaylist copies the playlist's index
     * into it.
     */
    int currentIndex = -1;
    PlaybackState playbackState = PlaybackState.Stopped;
    private Playlist playlist;
    /** The item loaded into the player, kept after it stops. */
    private AudioItem item;
    MediaPlayer player;
    /**
     * prepared, streaming and playingCached describe the current player, and release() clears all
     * three.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean playingCached;
    /**
     * When false, a track that finishes preparing goes to Paused instead of starting.
     */
    private boolean playOnReady = true;
    /** Set by a screen about to send PLAY; it counts as preparing until the request is handled. */
    private boolean active;
    /**
     * Milliseconds to seek to once the player is prepared; only values above 0 are applied.
     */
    private int pendingSeek;
    private CacheSnapshot cache;
    /**
     * Created when the service object is built, on the main thread, so position updates run on the
     * main looper.
     */
    private final Handler handler = new Handler();

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            Intent i = broadcast("net.mivorio.dev459376.app639929.broadcast.POSITION_CHANGED");
            i.putExtra("net.mivorio.dev459376.app639929.extra.SEEK_POSITION", getPosition());
            // Reads item, so it is posted only from setState on Playing, which only follows a
            // load.
            i.putExtra("net.mivorio.dev459376.app639929.extra.FILE", item.url);
            sendBroadcast(i);
            // Reposts itself every second until setState removes it.
            handler.postDelayed(this, 1000);
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the object held by the ServiceBinder's service field and uses it as the
            // CacheSnapshot. Until this runs, cache is null and load() plays remote items from
            // their URL.
            cache = (CacheSnapshot) ((ServiceBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Asked whether an episode was downloaded, so its file plays instead of the stream.
        bindService(new Intent("net.mivorio.dev459376.app639929.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        stop();
        // stop() runs first, so the player is released and Stopped is broadcast before the cache
        // connection goes.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, through which the screens call
        // the package-private methods below.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // The PLAY request this flag announced is now being handled, so isPreparing stops
            // counting it.
            active = false;
            playerMode = intent.getIntExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", playerMode);
            // Without TRACK_INDEX the playlist's current index is played again, or -1 (the first
            // track) when there is no playlist.
            int index = intent.getIntExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : -1);
            play(index, intent.getIntExtra("net.mivorio.dev459376.app639929.extra.SEEK_TO", 0));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When advance or previous returns false, playback is left untouched.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex(), 0);
            }
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, -1 meaning the first. The loaded track resumes when paused and
     * goes on when playing or preparing; any other is loaded.
     */
    private void play(int index, int seekTo) {
        // -1 maps to 0; any other index goes to getItem as given, and a null result ends the call.
        index = index == -1 ? 0 : index;
        AudioItem next = playlist != null ? playlist.getItem(index) : null;
        if (next == null) return;
        // Compares by content because a screen's item may be a parcelled copy. With the same track
        // loaded and not stopped, a playing or preparing player is left alone and seekTo is
        // dropped.
        if (playbackState != PlaybackState.Stopped && AudioItem.isSameItem(item, next)) {
            // Paused after preparation finished: the player resumes from the paused position.
            if (playbackState == PlaybackState.Paused && prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (playbackState == PlaybackState.Paused) {
                // Paused before preparation finished: going back to Preparing lets onPrepared
                // start the track.
                setState(PlaybackState.Preparing);
            }
        } else {
            load(index, seekTo);
        }
    }

    /** Loads the track at a valid index into a new player, to start at seekTo ms once prepared. */
    private void load(int index, int seekTo) {
        // The previous player is released first so only one MediaPlayer exists, and its prepared,
        // streaming and cached flags do not carry over.
        release();
        item = playlist.getItem(index);
        currentIndex = index;
        // Keeps the shared playlist's index in step so screens see the new track.
        playlist.setCurrentIndex(index);
        pendingSeek = seekTo;
        // TRACK_CHANGED goes out before the Preparing state, so receivers know the new index when
        // the state arrives.
        Intent i = broadcast("net.mivorio.dev459376.app639929.broadcast.TRACK_CHANGED");
        i.putExtra("net.mivorio.dev459376.app639929.extra.TRACK_INDEX", index);
        sendBroadcast(i);
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        // The listeners are set before preparing starts, so asynchronous results reach this
        // service.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset urls are relative to the playlist folder: with folder "talks" and url
                // "ep1.mp3" the asset opened is talks/ep1.mp3, and with no folder the url is used
                // as it is.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource returns, because the player
                // keeps what it needs.
                fd.close();
            } else if (cache != null && cache.isCached(item.url)) {
                player.setDataSource(cache.getFilePath(item.url));
                playingCached = true;
            } else {
                player.setDataSource(item.url);
                // streaming is true only for REMOTE and STREAM items read from the network; a FILE
                // item played by path leaves it false.
                streaming = item.isDownloadable();
            }
            // Preparation finishes in the background and reports to onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while opening or setting the source goes through error(), which stops and
            // broadcasts ERROR with the exception message.
            error(getString(R.string.error_message, e.getMessage()));
        }
    }

    private void pause() {
        // Preparing has no started player to pause, so only the state changes; Paused and Stopped
        // ignore PAUSE.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (playbackState == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Clears a pending screen request so isPreparing stops reporting it.
        active = false;
        release();
        // A repeated stop sends no second STATE_CHANGED.
        if (playbackState != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            // Nulling the field makes a later release() a no-op for the player.
            player = null;
        }
        prepared = false;
        streaming = false;
        playingCached = false;
    }

    private void error(String message) {
        // Stops first, so receivers of ERROR find the service already Stopped.
        stop();
        Intent i = broadcast("net.mivorio.dev459376.app639929.broadcast.ERROR");
        i.putExtra("net.mivorio.dev459376.app639929.extra.ERROR_MESSAGE", message);
        sendBroadcast(i);
    }

    private Intent broadcast(String action) {
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return i;
    }

    /** Also the state of the playlist; position broadcasts run only while playing. */
    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.state = state;
        }
        // Any pending update is removed before one may be posted, so at most one update chain
        // runs.
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        Intent i = broadcast("net.mivorio.dev459376.app639929.broadcast.STATE_CHANGED");
        i.putExtra("net.mivorio.dev459376.app639929.extra.STATE", state.name());
        i.putExtra("net.mivorio.dev459376.app639929.extra.PLAYER_TYPE", playerMode);
        // CURRENT_ITEM carries the loaded item, which is null before any track has been loaded.
        i.putExtra("net.mivorio.dev459376.app639929.extra.CURRENT_ITEM", item);
        sendBroadcast(i);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set first so getPosition, getDuration and seekTo use the player from here
        // on.
        prepared = true;
        if (pendingSeek > 0) {
            // Applies the seek stored by load or by an early seekTo; 0 means start from the
            // beginning.
            mp.seekTo(pendingSeek);
        }
        // A pause while preparing leaves it paused.
        if (playbackState == PlaybackState.Preparing && playOnReady) {
            mp.start();
            setState(PlaybackState.Playing);
        } else if (playbackState == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    /** The next track follows as the playlist's repeat mode says; after the last one it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            // The new track starts at 0 ms and plays on its own once prepared, as long as
            // playOnReady is set.
            load(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // what and extra are the player's codes, shown as "what/extra" in the message.
        error(getString(R.string.error_message, what + "/" + extra));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** Another playlist takes over from the old one, which shows as stopped. */
    void setPlaylist(Playlist playlist) {
        // Setting the same playlist again keeps its state; the player is not touched, so the
        // loaded track goes on.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.state = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            // currentIndex takes the new playlist's index, while item stays as it is until the
            // next load.
            currentIndex = playlist.getCurrentIndex();
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** The loaded item, else the playlist's current one; the empty item when neither is set. */
    AudioItem getCurrentItem() {
        AudioItem current = item != null ? item : playlist != null ? playlist.getCurrentItem() : null;
        return current != null ? current : AudioItem.empty();
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isPreparing() {
        // Also true between setActive(true) and the handling of PLAY or a stop, so a screen can
        // show progress before the service has the intent.
        return playbackState == PlaybackState.Preparing || active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isStreaming() {
        return streaming;
    }

    boolean isPlayingCached() {
        return playingCached;
    }

    /** In ms, -1 while nothing is prepared. */
    int getPosition() {
        // Nothing prepared gives -1 here, while getDuration gives 0 in the same case.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    /** Before the track is prepared the position is kept for it. */
    void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        } else {
            // Stored for onPrepared, replacing any seek given to load.
            pendingSeek = millis;
        }
    }

    void setPlayOnReady(boolean playOnReady) {
        this.playOnReady = playOnReady;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped.
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** A track is loaded and not stopped. */
    boolean hasTrack() {
        return playbackState != PlaybackState.Stopped && item != null;
    }

    String getTrackTitle() {
        // A stopped service shows the no_track string even while an item is still held.
        return hasTrack() && item.title != null ? item.title : getString(R.string.no_track);
    }

    String getPlayAction() {
        // onStartCommand compares incoming actions against these five strings.
        return "net.mivorio.dev459376.app639929.audio.action.PLAY";
    }

    String getPauseAction() {
        return "net.mivorio.dev459376.app639929.audio.action.PAUSE";
    }

    String getStopAction() {
        return "net.mivorio.dev459376.app639929.audio.action.STOP";
    }

    String getNextAction() {
        return "net.mivorio.dev459376.app639929.audio.action.NEXT";
    }

    String getPrevAction() {
        return "net.mivorio.dev459376.app639929.audio.action.PREVIOUS";
    }
}
