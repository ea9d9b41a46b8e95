/*
 * Holds one process-wide playback record, reached through getInstance, which the player, the
 * service and the home screen read and write instead of passing copies. It carries what to play
 * (URL, stream type, id, and the titles shown for podcasts and adverts), the position playback
 * resumes from, and the current stream state. Nothing here checks values, so callers keep the
 * fields consistent; for example, the position pause stores is where the next play starts.
 */
package za.co.immedia.alchemy.rewind.model;

/**
 * The shared playback state: what is played, where playback stands and how it is shown.
 */
public class RewindPlaybackState {

    public enum State { PLAYING, PAUSED, STOPPED }

    public enum StreamType { LIVESTREAM, PODCAST, ADVERT }

    /**
     * Created eagerly at class load, so getInstance never returns null and every caller gets the
     * same object.
     */
    private static final RewindPlaybackState INSTANCE = new RewindPlaybackState();

    private String mediaUrl;
    private StreamType streamType;
    private String playbackID;
    private String podcastTitle;
    private String podcastArtist;
    private String advertTitle;
    private long playbackPosition;
    private State streamState;

    public static RewindPlaybackState getInstance() {
        return INSTANCE;
    }

    /**
     * Media that is not fetched over http(s) is a local file, which plays without a network.
     */
    public boolean isLocalMedia() {
        return mediaUrl != null && !mediaUrl.matches("(?i)^https?://.*");
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public void setStreamType(StreamType streamType) {
        this.streamType = streamType;
    }

    public String getPlaybackID() {
        return playbackID;
    }

    public void setPlaybackID(String playbackID) {
        this.playbackID = playbackID;
    }

    public String getPodcastTitle() {
        return podcastTitle;
    }

    public void setPodcastTitle(String podcastTitle) {
        this.podcastTitle = podcastTitle;
    }

    public String getPodcastArtist() {
        return podcastArtist;
    }

    public void setPodcastArtist(String podcastArtist) {
        this.podcastArtist = podcastArtist;
    }

    public String getAdvertTitle() {
        return advertTitle;
    }

    public void setAdvertTitle(String advertTitle) {
        this.advertTitle = advertTitle;
    }

    public long getPlaybackPosition() {
        return playbackPosition;
    }

    public void setPlaybackPosition(long playbackPosition) {
        this.playbackPosition = playbackPosition;
    }

    public State getStreamState() {
        return streamState;
    }

    public void setStreamState(State streamState) {
        this.streamState = streamState;
    }
}
