/*
 * Declares the string identifiers shared across the app: action names and extra keys for audio
 * playback events, action names for item, mix, offline content and playlist updates, a rewind
 * state key, and the application id that SettingsHelper uses as a prefix. Each value is a plain
 * compile-time String, so any code that matches on one must use exactly the same text.
 */
package za.co.immedia.alchemy.utils;

@SuppressWarnings("checkstyle:interfaceistype")
public interface Constants {

    /**
     * SettingsHelper puts this value at the front of the version-scoped onboarding preference key.
     */
    String APPLICATION_ID = "za.co.immedia.fabrik.yfm";

    /**
     * Playback action strings start with the application id, so their text stays distinct from
     * other apps' action strings.
     */
    String ACTION_PLAYING_AUDIO_TITLE_CHANGE = "za.co.immedia.fabrik.yfm.action.ACTION_PLAYING_AUDIO_TITLE_CHANGE";
    String ACTION_STOPPED_AUDIO_PLAYBACK = "za.co.immedia.fabrik.yfm.service.MediaPlayerService.action.playback.stopped";
    String ACTION_PAUSE_AUDIO_PLAYBACK = "za.co.immedia.fabrik.yfm.action_pause";
    String ACTION_RESUME_AUDIO_PLAYBACK = "za.co.immedia.fabrik.yfm.action_resume";
    String ACTION_STOP_AUDIO_PLAYBACK = "za.co.immedia.fabrik.yfm.action_stop";
    String ACTION_UPDATE_PLAYBACK_BAR_VISIBILITY = "za.co.immedia.fabrik.yfm.action.UPDATE_PLAYBACK_BAR_VISIBILITY";

    String ACTION_PLAY = "za.co.immedia.fabrik.yfm.action_play";

    String ACTION_START_AUDIO_PLAYBACK = "za.co.immedia.fabrik.yfm.service.MediaPlayerService.action.playback.started";
    /**
     * Keys for values carried with playback events: the stream type, the podcast's id and title,
     * and the progress position, duration and URL.
     */
    String EXTRA_PLAYBACK_STREAM_TYPE = "za.co.immedia.fabrik.yfm.service.MediaPlayerService.extra.playback.podcast.streamtype";
    String EXTRA_PLAYBACK_PODCAST_TITLE = "za.co.immedia.fabrik.yfm.service.MediaPlayerService.extra.playback.podcast.title";
    String EXTRA_PLAYBACK_PODCAST_ID = "za.co.immedia.fabrik.yfm.service.MediaPlayerService.extra.playback.podcast.id";
    String EXTRA_PLAYBACK_PROGRESS_POSITION = "za.co.immedia.fabrik.yfm.service.MediaPlayerService.extra.playback.progress.position";
    String EXTRA_PLAYBACK_PROGRESS_DURATION = "za.co.immedia.fabrik.yfm.service.MediaPlayerService.extra.playback.progress.duration";
    String EXTRA_PLAYBACK_PROGRESS_URL = "za.co.immedia.fabrik.yfm.service.MediaPlayerService.extra.playback.progress.url";

    String ACTION_PLAYBACK_PROGRESS = "za.co.immedia.fabrik.yfm.service.MediaPlayerService.action.playback.progress";

    /**
     * Has its own ended-URL key, separate from the progress URL key above.
     */
    String ACTION_PLAYBACK_ENDED = "za.co.immedia.fabrik.yfm.service.MediaPlayerService.action.playback.ended";
    String EXTRA_PLAYBACK_ENDED_URL = "za.co.immedia.fabrik.yfm.service.MediaPlayerService.extra.playback.ended.url";
    String EXTRA_MEDIA_TYPE = "za.co.immedia.fabrik.yfm.service.MediaPlayerService.extra.media.type";

        /**
         * Key for a saved rewind state object; it follows neither the action nor the extra naming
         * pattern of its neighbours.
         */
        String REWIND_STATE_OBJECT = "za.co.immedia.fabrik.yfm.Rewind_state_object";

    /**
     * Update actions for a mix's playing item, changed or removed items, offline content and
     * playlist removals, in the same action naming style.
     */
    String ACTION_UPDATE_MIX_PLAYING_ITEM_ID = "za.co.immedia.fabrik.yfm.action.UPDATE_MIX_PLAYING_ITEM_ID";
    String ACTION_NOTIFY_ITEM_CHANGED = "za.co.immedia.fabrik.yfm.action.NOTIFY_ITEM_CHANGED";
    String ACTION_UPDATE_OFFLINE_CONTENT = "za.co.immedia.fabrik.yfm.action.UPDATE_OFFLINE_CONTENT";
    String ACTION_NOTIFY_ITEM_REMOVED = "za.co.immedia.fabrik.yfm.action.NOTIFY_ITEM_REMOVED";
    String ACTION_NOTIFY_ITEM_REMOVED_FROM_PLAYLIST = "za.co.immedia.fabrik.yfm.action.NOTIFY_ITEM_REMOVED_FROM_PLAYLIST";

}
