package za.co.immedia.alchemy.rewind;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import za.co.immedia.alchemy.rewind.listeners.RewindPlayerStateListener;
import za.co.immedia.alchemy.rewind.model.RewindPlaybackState;

/**
 * The app's one player. Each command updates the stream state of the state being played and tells
 * the listener, so whoever shows playback stays in step.
 */
public class RewindMediaPlayerJ {

    private static final RewindMediaPlayerJ INSTANCE = new RewindMediaPlayerJ();
    private ExoPlayer exoPlayer;
    private RewindPlaybackState playbackState;
    private RewindPlayerStateListener playerStateListener;

    public static RewindMediaPlayerJ getInstance() {
        return INSTANCE;
    }

    public void setPlayerStateListenerService(final RewindPlayerStateListener listener) {
        playerStateListener = listener;
    }

    /**
     * Builds the player on first use and reuses it after, until stop releases it.
     */
    public void initExoPlayer(final Context context) {
        if (exoPlayer == null) {
            exoPlayer = new ExoPlayer.Builder(context).build();
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(final PlaybackException error) {
                    if (playerStateListener != null) {
                        playerStateListener.onPlaybackError();
                    }
                }
            });
        }
    }

    public void play(final RewindPlaybackState state) {
        playbackState = state;
        exoPlayer.setMediaItem(MediaItem.fromUri(state.getMediaUrl()), state.getPlaybackPosition());
        exoPlayer.prepare();
        exoPlayer.play();
        state.setStreamState(RewindPlaybackState.State.PLAYING);
        if (playerStateListener != null) {
            playerStateListener.onStartPlayback();
        }
    }

    /**
     * Keeps the position in the played state, so playback can resume from there.
     */
    public void pause() {
        if (exoPlayer != null) {
            exoPlayer.pause();
            if (playbackState != null) {
                playbackState.setPlaybackPosition(exoPlayer.getCurrentPosition());
            }
        }
        setStreamState(RewindPlaybackState.State.PAUSED);
        if (playerStateListener != null) {
            playerStateListener.onPausePlayback();
        }
    }

    public void resume() {
        if (exoPlayer != null) {
            exoPlayer.play();
        }
        setStreamState(RewindPlaybackState.State.PLAYING);
        if (playerStateListener != null) {
            playerStateListener.onResumePlayback();
        }
    }

    /**
     * Stops and releases the player; the next initExoPlayer builds a new one.
     */
    public void stop() {
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
        setStreamState(RewindPlaybackState.State.STOPPED);
        if (playerStateListener != null) {
            playerStateListener.onStopPlayback();
        }
    }

    private void setStreamState(final RewindPlaybackState.State state) {
        if (playbackState != null) {
            playbackState.setStreamState(state);
        }
    }
}
