package net.mivorio.dev459376.app639929;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist. TODO(playback issue): MediaPlayer, actions and broadcasts.
 */
public class AudioService extends Service {

    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    int playerMode;
    int currentIndex = -1;
    PlaybackState playbackState = PlaybackState.Stopped;
    private Playlist playlist;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    void setActive(boolean active) {
    }

    boolean isPrepared() {
        return false;
    }

    boolean isStreaming() {
        return false;
    }

    boolean isPlayingCached() {
        return false;
    }

    int getPosition() {
        return -1;
    }

    int getDuration() {
        return 0;
    }

    void seekTo(int millis) {
    }

    void setPlayOnReady(boolean playOnReady) {
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
    }

    Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    boolean hasTrack() {
        return false;
    }

    String getTrackTitle() {
        return getString(R.string.no_track);
    }

    String getPlayAction() {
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
