package za.co.immedia.alchemy.rewind.listeners;

import za.co.immedia.alchemy.rewind.model.RewindPlaybackState;

/**
 * Told by RewindMediaPlayerJ of every change in playback.
 */
public interface RewindPlayerStateListener {

    boolean checkForStreamData(RewindPlaybackState.StreamType type);

    void onStartPlayback();

    void onStopPlayback();

    void onResumePlayback();

    void onPausePlayback();

    void onPlaybackError();
}
