/*
 * Runs audio playback as an Android service wrapped around the RewindMediaPlayerJ singleton, and
 * keeps a media notification and app broadcasts in step with the player. Commands arrive three
 * ways: intents through onStartCommand (including the notification's own Play and Pause buttons,
 * which point back at this service), direct calls from clients bound through the binder, and
 * player callbacks through the RewindPlayerStateListener registered in onCreate. Play-like paths
 * rebuild the notification with a Pause button and put the service in the foreground. Stop-like
 * paths rebuild it with a Play button and only post it. A connectivity receiver pauses playback
 * when the network is lost and starts a five-minute countdown; if the network returns before it
 * finishes, playback resumes or restarts, and once it has finished playback is stopped and stays
 * stopped.
 */
package za.co.immedia.alchemy.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import timber.log.Timber;

import za.co.immedia.alchemy.R;
import za.co.immedia.alchemy.rewind.RewindMediaPlayerJ;
import za.co.immedia.alchemy.rewind.listeners.RewindPlayerStateListener;
import za.co.immedia.alchemy.rewind.model.RewindPlaybackState;
import za.co.immedia.alchemy.ui.home.HomeActivity;
import za.co.immedia.helperkit.utils.FabrikConnectivityManager;
import za.co.immedia.helperkit.utils.NetworkUtils;

import static za.co.immedia.alchemy.utils.Constants.ACTION_PAUSE_AUDIO_PLAYBACK;
import static za.co.immedia.alchemy.utils.Constants.ACTION_PLAY;
import static za.co.immedia.alchemy.utils.Constants.ACTION_PLAYBACK_ENDED;
import static za.co.immedia.alchemy.utils.Constants.ACTION_RESUME_AUDIO_PLAYBACK;
import static za.co.immedia.alchemy.utils.Constants.ACTION_START_AUDIO_PLAYBACK;
import static za.co.immedia.alchemy.utils.Constants.ACTION_STOPPED_AUDIO_PLAYBACK;
import static za.co.immedia.alchemy.utils.Constants.EXTRA_PLAYBACK_ENDED_URL;
import static za.co.immedia.alchemy.utils.Constants.EXTRA_PLAYBACK_PODCAST_ID;
import static za.co.immedia.alchemy.utils.Constants.EXTRA_PLAYBACK_STREAM_TYPE;

public class RewindMediaPlayerService extends Service implements RewindPlayerStateListener {


    /**
     * Five minutes in milliseconds. This is how long after a network loss playback can still be
     * restored automatically before countDownNetworkState stops it and removes the notification.
     */
    private final static int NETWORK_STATE_COUNT_DOWN_TIMER = 300000;
    /**
     * One binder is returned to every client from onBind. Its getService hands back this instance,
     * so bound clients call startPlayback, setRewindPlaybackState and the other public methods
     * directly.
     */
    private final MediaPlayerServiceBinder mediaPlayerServiceBinder = new MediaPlayerServiceBinder();
    private NetworkStateChangeBroadcastReceiver networkStateChangeReceiver;
    /**
     * The item being played, set through setRewindPlaybackState or startPlayback. It is null until
     * one of those runs, and the command, broadcast and notification code skips or falls back
     * while it is null.
     */
    private RewindPlaybackState playbackState;
    /**
     * Stays null until the first network loss. It is replaced on each loss, and cancelled when the
     * network returns or the service is destroyed.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set by the countdown's onFinish, so after the timeout a regained connection no longer
     * restarts playback. Cleared when playback is started again.
     */
    private boolean isCountDownOver = false;


    @Override
    public void onCreate() {
        super.onCreate();

        //Setup class to listen to player events
        RewindMediaPlayerJ.getInstance().setPlayerStateListenerService(this);

        // Register broadcast receiver for connectivity events
        networkStateChangeReceiver = new NetworkStateChangeBroadcastReceiver();
        // From TIRAMISU the overload with an export flag is used, and the receiver is marked
        // exported so the system connectivity broadcast reaches it. Older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(networkStateChangeReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED);

        } else {
            registerReceiver(networkStateChangeReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Commands are dropped when the device is offline, unless the media is local. So with no
        // network, a Play tap on the notification does nothing and the notification stays as it
        // was.
        if (RewindPlaybackState.getInstance().isLocalMedia() ||
                NetworkUtils.isOnline(getApplicationContext())) {
            processOnStartCommandIntent(intent);
        }

        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Dispatches a notification or app command. ACTION_PLAY either resumes or starts, and then
     * always shows the Pause notification, even when there is no playback state to play.
     * ACTION_PAUSE_AUDIO_PLAYBACK acts only when a state exists. A null intent, or one without an
     * action, just shows the Play notification.
     */
    private void processOnStartCommandIntent(final Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // A stored position decides resume versus fresh start. For example, a position of
                // 42000 resumes the paused player, while a position of 0 (including after
                // stopPlayback) marks the singleton PLAYING and starts from the beginning.
                if (playbackState != null && playbackState.getPlaybackPosition() > 0) {
                    resumePlayback();
                } else {
                    if (playbackState != null) {
                        RewindPlaybackState.getInstance().setStreamState(RewindPlaybackState.State.PLAYING);
                        startPlayback(playbackState);
                    }
                }
                buildNotification(createAction(android.R.drawable.ic_media_pause, "Pause",
                        ACTION_PAUSE_AUDIO_PLAYBACK), true);
            } else if (ACTION_PAUSE_AUDIO_PLAYBACK.equals(action)) {
                if (playbackState != null) {
                    // Live streams are stopped, not paused. Stopping resets the stored position to
                    // 0, so the next Play takes the fresh-start branch instead of resuming.
                    if (playbackState.getStreamType() == RewindPlaybackState.StreamType.LIVESTREAM) {
                        stopPlayback();
                    } else {
                        pausePlayback();

                    }
                    NotificationCompat.Action playAction = createAction(android.R.drawable.ic_media_play, "Play",
                            ACTION_PLAY);
                    buildNotification(playAction, false);

                }
            }
        } else {
            NotificationCompat.Action action = createAction(android.R.drawable.ic_media_play, "Play",
                    ACTION_PLAY);
            buildNotification(action, false);
        }
    }

    public void setRewindPlaybackState(final RewindPlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    /**
     * The flag picks the action: true sends ACTION_STOPPED_AUDIO_PLAYBACK and false sends
     * ACTION_PLAYBACK_ENDED. Both carry the URL under EXTRA_PLAYBACK_ENDED_URL.
     */
    public void broadcastPlaybackEnded(final String url, final boolean nextPlaybackStream) {
        Intent intent = new Intent(nextPlaybackStream ?
                ACTION_STOPPED_AUDIO_PLAYBACK
                : ACTION_PLAYBACK_ENDED);
        intent.putExtra(EXTRA_PLAYBACK_ENDED_URL, url);
        sendBroadcast(intent);
    }

    /**
     * Nothing is sent without a playback state. Unlike the resumed broadcast, this one also
     * carries REQUEST_AUDIO_FOCUS set to true.
     */
    private void broadcastPlaybackStarted() {
        final Intent intent = new Intent(ACTION_START_AUDIO_PLAYBACK);
        if (playbackState != null) {
            intent.putExtra(EXTRA_PLAYBACK_STREAM_TYPE,
                    playbackState.getStreamType());
            intent.putExtra(EXTRA_PLAYBACK_PODCAST_ID,
                    playbackState.getPlaybackID());
            intent.putExtra("REQUEST_AUDIO_FOCUS", true);
            sendBroadcast(intent);
        }
    }

    /**
     * Always sent. Without a playback state, the stream-type extra holds
     * RewindPlaybackState.State.PAUSED, so receivers can get either a StreamType or a State under
     * that key.
     */
    private void broadcastPlaybackPaused() {
        final Intent intent = new Intent(ACTION_PAUSE_AUDIO_PLAYBACK);
        if (playbackState != null) {
            intent.putExtra(EXTRA_PLAYBACK_STREAM_TYPE,
                    playbackState.getStreamType());
        } else {
            intent.putExtra(EXTRA_PLAYBACK_STREAM_TYPE,
                    RewindPlaybackState.State.PAUSED);
        }
        sendBroadcast(intent);
    }

    /**
     * Like the started broadcast, nothing is broadcast when there is no playback state.
     */
    private void broadcastPlaybackResumed() {
        if (playbackState == null) {
            return;
        }
        final Intent intent = new Intent(ACTION_RESUME_AUDIO_PLAYBACK);
        intent.putExtra(EXTRA_PLAYBACK_STREAM_TYPE,
                playbackState.getStreamType());
        intent.putExtra(EXTRA_PLAYBACK_PODCAST_ID,
                playbackState.getPlaybackID());
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mediaPlayerServiceBinder;
    }

    @Override
    public void onDestroy() {
        // Teardown order: the receiver is unregistered and nulled so a repeat call skips it. The
        // timer is cancelled so its onFinish cannot call back into the destroyed service. The
        // player is stopped through removeNotification, and the listener is cleared so player
        // callbacks stop reaching this instance.
        super.onDestroy();

        // Unregister connectivity receiver
        if (networkStateChangeReceiver != null) {
            unregisterReceiver(networkStateChangeReceiver);
            networkStateChangeReceiver = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        removeNotification();
        RewindMediaPlayerJ.getInstance().setPlayerStateListenerService(null);
    }

    /**
     * Unlike pausePlayback, this resets the stored position to 0, so a later ACTION_PLAY restarts
     * instead of resuming.
     */
    public void stopPlayback() {
        if (playbackState != null) {
            playbackState.setPlaybackPosition(0L);
        }
        RewindMediaPlayerJ.getInstance().stop();
        NotificationCompat.Action action = createAction(android.R.drawable.ic_media_play, "Play",
                ACTION_PLAY);
        buildNotification(action, false);
        broadcastPlaybackPaused();
    }

    public void pausePlayback() {
        RewindMediaPlayerJ.getInstance().pause();
        NotificationCompat.Action action = createAction(android.R.drawable.ic_media_play, "Play",
                ACTION_PLAY);
        buildNotification(action, false);
        broadcastPlaybackPaused();
    }

    /**
     * Stores the new state and clears isCountDownOver, so a later network return can restart
     * playback again. ExoPlayer is initialised before play on every start, and the Pause
     * notification puts the service in the foreground before the started broadcast goes out.
     */
    public void startPlayback(final RewindPlaybackState playbackState) {
        this.playbackState = playbackState;
        isCountDownOver = false;
        RewindMediaPlayerJ.getInstance().initExoPlayer(getApplicationContext());
        RewindMediaPlayerJ.getInstance().play(playbackState);
        NotificationCompat.Action action = createAction(android.R.drawable.ic_media_pause, "Pause",
                ACTION_PAUSE_AUDIO_PLAYBACK);
        buildNotification(action, true);
        broadcastPlaybackStarted();
        Timber.d("Service Start Playback");
    }

    public void resumePlayback() {
        RewindMediaPlayerJ.getInstance().resume();
        NotificationCompat.Action action = createAction(android.R.drawable.ic_media_pause, "Pause",
                ACTION_PAUSE_AUDIO_PLAYBACK);
        buildNotification(action, true);
        broadcastPlaybackResumed();
    }

    /**
     * Title and text depend on the stream type. LIVESTREAM shows artist and title, PODCAST shows
     * the rewind string and podcast title, and ADVERT shows the advert string and advert title,
     * with a null or empty value shown as "". With no state or no stream type, the app name and
     * the playing string are shown instead.
     */
    private void buildNotification(NotificationCompat.Action action, boolean ongoing) {
        String contentTitle = null;
        String contentText = null;

        if (playbackState != null && playbackState.getStreamType() != null) {
            switch (playbackState.getStreamType()) {
                case LIVESTREAM:
                    if (playbackState != null) {
                        contentTitle = TextUtils.isEmpty(playbackState.getPodcastArtist()) ? "" : playbackState.getPodcastArtist();
                        contentText = TextUtils.isEmpty(playbackState.getPodcastTitle()) ? "" : playbackState.getPodcastTitle();
                    }
                    break;
                case PODCAST:
                    if (playbackState != null) {
                        contentTitle = getString(R.string.rewind);
                        contentText = TextUtils.isEmpty(playbackState.getPodcastTitle()) ? "" : playbackState.getPodcastTitle();
                    }
                    break;
                case ADVERT:
                    if (playbackState != null) {
                        contentTitle = getString(R.string.advert);
                        contentText = TextUtils.isEmpty(playbackState.getAdvertTitle()) ? "" : playbackState.getAdvertTitle();
                    }
                    break;
            }
        } else {
            contentTitle = getString(R.string.app_name);
            contentText = getString(R.string.playing);
        }

        // Every call uses the channel "DEFAULT_CHANNEL" and notification id 233, so each rebuild
        // replaces the earlier notification instead of adding another. setOnlyAlertOnce keeps
        // these repeated updates from alerting again.
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "DEFAULT_CHANNEL")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setChannelId("DEFAULT_CHANNEL")
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Intent launchIntent = new Intent(getApplicationContext(), HomeActivity.class);

        // From Android 12 (S) a PendingIntent must declare whether it is mutable, so
        // FLAG_IMMUTABLE is used there. Older versions use FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(),
                    0, launchIntent, PendingIntent.FLAG_IMMUTABLE));
        } else {
            builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(),
                    0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        }

        builder.addAction(action);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //OREO REQUIRES NOTIFICATIONS TO BE DELIVERED THROUGH A NOTIFICATION CHANNEL
            final NotificationChannel notificationChannel = new NotificationChannel("DEFAULT_CHANNEL", "Fabrik-Push-Notifications", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(contentText);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // Foreground state is chosen by the button title. A "Play" button means playback is paused
        // or stopped, so the notification is only posted and the service is not put in the
        // foreground. Any other title calls startForeground with id 233, passing the
        // media-playback service type from TIRAMISU on.
        if ("Play".equalsIgnoreCase(String.valueOf(action.getTitle()))) {//do not start foreground when in non ongoing state
            if (notificationManager != null) {
                notificationManager.notify(233, builder.build());
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                startForeground(233, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(233, builder.build());
            }
        }
    }

    /**
     * The PendingIntent targets this service with the given action, so a tap comes back through
     * onStartCommand. All buttons share request code 0, yet they stay distinct because the action
     * string is part of intent equality.
     */
    private NotificationCompat.Action createAction(final int iconResource, final String title,
                                                   final String action) {
        final Intent serviceIntent = new Intent(getApplicationContext(), RewindMediaPlayerService.class);
        serviceIntent.setAction(action);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getService(getApplicationContext(), 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getService(getApplicationContext(), 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return new NotificationCompat.Action.Builder(iconResource, title, pendingIntent).build();

    }


    /**
     * Stops the player and cancels every notification of the app, not only id 233. From O on it
     * calls stopForeground(true), which leaves foreground and removes the notification. Before O
     * it calls stopSelf instead.
     */
    public void removeNotification() {
        RewindMediaPlayerJ.getInstance().stop();
        final NotificationManager notificationManager =
                (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        } else {
            stopSelf();
        }
    }

    /**
     * When the app's task is swiped away, playback stops and the notification is cleared.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        removeNotification();
    }

    @Override
    public boolean checkForStreamData(RewindPlaybackState.StreamType type) {
        return false;
    }

    /**
     * Player-driven callbacks only rebuild the notification and send no broadcasts. This keeps the
     * button and foreground state matched to the player even when a change did not come through
     * this service's own methods.
     */
    @Override
    public void onStartPlayback() {
        NotificationCompat.Action action = createAction(android.R.drawable.ic_media_pause, "Pause",
                ACTION_PAUSE_AUDIO_PLAYBACK);
        buildNotification(action, true);
    }

    @Override
    public void onStopPlayback() {
        NotificationCompat.Action action = createAction(android.R.drawable.ic_media_play, "Play",
                ACTION_PLAY);
        buildNotification(action, false);
    }

    @Override
    public void onResumePlayback() {
        NotificationCompat.Action action = createAction(android.R.drawable.ic_media_pause, "Pause",
                ACTION_PAUSE_AUDIO_PLAYBACK);
        buildNotification(action, true);
    }

    @Override
    public void onPausePlayback() {
        NotificationCompat.Action action = createAction(android.R.drawable.ic_media_play, "Play",
                ACTION_PLAY);
        buildNotification(action, false);
    }

    @Override
    public void onPlaybackError() {

    }

    public class MediaPlayerServiceBinder extends Binder {
        /**
         * Returns the outer service instance so a bound client can call it directly.
         */
        public RewindMediaPlayerService getService() {
            return RewindMediaPlayerService.this;
        }
    }

    public class NetworkStateChangeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!RewindPlaybackState.getInstance().isLocalMedia() &&
                    !FabrikConnectivityManager.isNetworkAvailable(context)) {
                Toast.makeText(getApplicationContext(), R.string.network_connectivity_error,
                        Toast.LENGTH_SHORT).show();
                NotificationCompat.Action action = createAction(android.R.drawable.ic_media_play, "Play",
                        ACTION_PLAY);
                buildNotification(action, false);

                pausePlayback();
                countDownNetworkState();
            } else {
                if (RewindPlaybackState.getInstance().getStreamState() != null) {
                    // For example, if the network drops and returns two minutes later, the timer
                    // is cancelled and playback resumes. If it returns after six minutes, onFinish
                    // has already set the flag, so this returns before the timer is touched.
                    if (isCountDownOver) {
                        return;
                    }
                    if (RewindPlaybackState.getInstance().getStreamState()
                            != RewindPlaybackState.State.STOPPED) {
                        if (RewindPlaybackState.getInstance().getStreamState()
                                == RewindPlaybackState.State.PAUSED) {
                            resumePlayback();
                        } else {
                            startPlayback(RewindPlaybackState.getInstance());
                        }
                    }
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                }

            }
        }
    }

    private void countDownNetworkState() {
        // Runs 300000 ms with a tick every 60000 ms. The ticks do nothing; only onFinish matters.
        // A countdown already running for this outage is cancelled, so only the newest can finish.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(NETWORK_STATE_COUNT_DOWN_TIMER, 60000L){
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                // The flag is set first so any later reconnect returns early. stopPlayback resets
                // the position and posts the Play notification, then removeNotification stops the
                // player again, cancels that notification and leaves the foreground.
                isCountDownOver = true;
                stopPlayback();
                removeNotification();
            }
        }.start();
    }
}
