/*
 * Drives the playback service under Robolectric with a real ExoPlayer. It checks how start
 * commands, binder calls, player callbacks and connectivity broadcasts change the shared state,
 * the notification and the broadcasts sent. Each test gets a freshly created service and a reset
 * shared state whose media is a generated local WAV file. Tests needing remote media serve that
 * file over loopback HTTP, and playAWhile also sleeps so the player thread can advance.
 */
package za.co.immedia.alchemy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import za.co.immedia.alchemy.R;
import za.co.immedia.alchemy.rewind.RewindMediaPlayerJ;
import za.co.immedia.alchemy.rewind.listeners.RewindPlayerStateListener;
import za.co.immedia.alchemy.rewind.model.RewindPlaybackState;
import za.co.immedia.alchemy.rewind.model.RewindPlaybackState.State;
import za.co.immedia.alchemy.rewind.model.RewindPlaybackState.StreamType;

@RunWith(RobolectricTestRunner.class)
public class RewindMediaPlayerServiceTest {

    /**
     * Intent actions the service is expected to accept; PAUSE is also the action of the broadcast
     * sent when playback pauses.
     */
    private static final String PLAY = "za.co.immedia.fabrik.yfm.action_play";
    private static final String PAUSE = "za.co.immedia.fabrik.yfm.action_pause";
    /**
     * Prefix of the service's broadcast actions and extras; tests append suffixes such as
     * action.playback.started or extra.playback.podcast.id.
     */
    private static final String PREFIX = "za.co.immedia.fabrik.yfm.service.MediaPlayerService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The singleton, so values left by one test would carry into the next; setUp overwrites every
     * field.
     */
    private final RewindPlaybackState state = RewindPlaybackState.getInstance();
    private ServiceController<RewindMediaPlayerService> controller;
    private RewindMediaPlayerService service;
    private HttpServer server;

    /** Ten seconds of silence as a WAV file: 8 kHz, mono, 16 bit. */
    static File wav() throws IOException {
        // Sample bytes for ten seconds: 8000 samples per second times 2 bytes times 10 = 160000.
        final int data = 160000;
        // 44 is the size of a canonical WAV header; WAV fields are little-endian, hence the byte
        // order.
        final ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, so 36 + data; the byte rate is 8000 × 2 =
        // 16000. The buffer's zeroed tail is the silent samples.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        final File file = File.createTempFile("media", ".wav");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    @Before
    public void setUp() throws IOException {
        state.setMediaUrl(wav().getPath());
        state.setStreamType(StreamType.PODCAST);
        state.setPlaybackID("42");
        state.setPodcastTitle("Episode");
        state.setPodcastArtist("Host");
        state.setAdvertTitle("Sponsor");
        state.setPlaybackPosition(0);
        // A null stream state lets tests tell a dropped command, which leaves it null, from a
        // handled one.
        state.setStreamState(null);
        controller = Robolectric.buildService(RewindMediaPlayerService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Destroying the service after every test keeps it from reacting to broadcasts or timers
        // in the next one.
        controller.destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    private void command(final String action) {
        controller.withIntent(new Intent(app, RewindMediaPlayerService.class).setAction(action))
                .startCommand(0, 1);
        // idle(0) runs the main-looper tasks already due without moving the virtual clock, so
        // whatever the command posted has happened when this returns.
        idle(0);
    }

    private static void idle(final long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** ExoPlayer's playback thread needs real time besides the main looper's virtual clock. */
    private static void playAWhile() throws InterruptedException {
        // 50 rounds advance the virtual clock by 5 seconds and give the player thread about 1
        // second of real time, which lets the position in the ten-second file move past zero.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private Notification posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(233);
    }

    private String action() {
        // The first action's title is Play or Pause, the label the tests use to read the
        // notification's state.
        return String.valueOf(posted().actions[0].title);
    }

    private Notification foreground() {
        return shadowOf(service).getLastForegroundNotification();
    }

    private String foregroundAction() {
        return String.valueOf(foreground().actions[0].title);
    }

    private Intent lastBroadcast() {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void network(final boolean connected) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Changing the network info alone sends nothing; the broadcast makes registered receivers
        // react, and idle(0) delivers it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
    }

    /** Serves the WAV file on this machine's loopback, so the state's media is not local. */
    private void streamOverHttp() throws IOException {
        final byte[] body = java.nio.file.Files.readAllBytes(new File(state.getMediaUrl()).toPath());
        // Port 0 lets the system pick a free port, read back from getAddress; binding to loopback
        // keeps the server off other interfaces.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the whole file with its exact length, so the player sees a complete
            // normal response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // An http URL makes isLocalMedia false, so connectivity now matters for this media.
        state.setMediaUrl("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/media.wav");
    }

    @Test
    public void startWithoutActionPostsPlayNotificationWithAppName() throws Exception {
        // There is no action and no state handed over, so the notification shows the app name and
        // a Play action, and the service stays out of the foreground.
        command(null);

        assertEquals(app.getString(R.string.app_name), posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.playing), posted().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("DEFAULT_CHANNEL", posted().getChannelId());
        assertEquals("Play", action());
        assertNull(foreground());
    }

    @Test
    public void notificationTitleAndTextFollowStreamType() throws Exception {
        service.setRewindPlaybackState(state);
        // Each row is stream type, expected title and expected text. A livestream shows the artist
        // over the podcast title, a podcast the rewind label over its title, and an advert the
        // advert label over the advert title.
        final String[][] expected = {
                {"LIVESTREAM", "Host", "Episode"},
                {"PODCAST", app.getString(R.string.rewind), "Episode"},
                {"ADVERT", app.getString(R.string.advert), "Sponsor"}};
        for (String[] row : expected) {
            state.setStreamType(StreamType.valueOf(row[0]));
            command(null);
            assertEquals(row[1], posted().extras.getString(Notification.EXTRA_TITLE));
            assertEquals(row[2], posted().extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void playStartsThePlayerInForegroundAndBroadcastsStarted() throws Exception {
        service.setRewindPlaybackState(state);
        command(PLAY);

        assertEquals(State.PLAYING, state.getStreamState());
        assertEquals("Pause", foregroundAction());
        // Other broadcasts can follow the started one, so it is searched for by action rather than
        // taken last; get() fails the test if none was sent.
        final Intent started = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> (PREFIX + "action.playback.started").equals(i.getAction())).findFirst().get();
        assertEquals(StreamType.PODCAST, started.getSerializableExtra(PREFIX + "extra.playback.podcast.streamtype"));
        assertEquals("42", started.getStringExtra(PREFIX + "extra.playback.podcast.id"));
        playAWhile();
        // Pausing copies the player's position into the state, which is how the test proves the
        // media actually played.
        command(PAUSE);
        assertTrue("the player played the media", state.getPlaybackPosition() > 0);
    }

    @Test
    public void playAfterPauseResumesAndBroadcastsResumed() throws Exception {
        service.setRewindPlaybackState(state);
        command(PLAY);
        playAWhile();
        command(PAUSE);
        // A PLAY after a pause is expected to resume rather than restart, sending the resume
        // broadcast.
        command(PLAY);

        assertEquals(State.PLAYING, state.getStreamState());
        assertEquals("Pause", foregroundAction());
        assertEquals("za.co.immedia.fabrik.yfm.action_resume", lastBroadcast().getAction());
        assertEquals("42", lastBroadcast().getStringExtra(PREFIX + "extra.playback.podcast.id"));
    }

    @Test
    public void pauseKeepsPodcastPositionAndStopsLivestream() throws Exception {
        service.setRewindPlaybackState(state);
        command(PLAY);
        playAWhile();
        command(PAUSE);

        assertEquals(State.PAUSED, state.getStreamState());
        assertTrue(state.getPlaybackPosition() > 0);
        assertEquals("Play", action());
        assertEquals(PAUSE, lastBroadcast().getAction());
        assertEquals(StreamType.PODCAST, lastBroadcast().getSerializableExtra(PREFIX + "extra.playback.podcast.streamtype"));

        // The same state is switched to livestream. Pausing it is expected to stop, reset the
        // position to 0 and still send the pause broadcast.
        state.setStreamType(StreamType.LIVESTREAM);
        command(PLAY);
        playAWhile();
        command(PAUSE);
        assertEquals(State.STOPPED, state.getStreamState());
        assertEquals(0, state.getPlaybackPosition());
        assertEquals("Play", action());
        assertEquals(PAUSE, lastBroadcast().getAction());
    }

    @Test
    public void commandsAreDroppedOfflineUnlessMediaIsLocal() throws Exception {
        service.setRewindPlaybackState(state);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        command(PLAY);
        assertEquals(State.PLAYING, state.getStreamState());

        state.setStreamState(null);
        // Remote media while offline: the command is dropped, and the state stays null from the
        // line above.
        streamOverHttp();
        command(PLAY);
        assertNull(state.getStreamState());
    }

    @Test
    public void boundClientsDriveTheServiceThroughTheBinder() throws Exception {
        // onBind returns the binder a client would get; its getService is the very service
        // instance under test.
        final RewindMediaPlayerService bound = ((RewindMediaPlayerService.MediaPlayerServiceBinder)
                service.onBind(new Intent(app, RewindMediaPlayerService.class))).getService();
        assertSame(service, bound);

        bound.setRewindPlaybackState(state);
        bound.startPlayback(state);
        assertEquals(State.PLAYING, state.getStreamState());
        bound.pausePlayback();
        assertEquals(State.PAUSED, state.getStreamState());
        bound.resumePlayback();
        assertEquals(State.PLAYING, state.getStreamState());
        assertEquals("Pause", foregroundAction());
        bound.stopPlayback();
        assertEquals(State.STOPPED, state.getStreamState());
        assertEquals(0, state.getPlaybackPosition());
        assertEquals("Play", action());
        bound.removeNotification();
        assertNull(posted());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The boolean picks the action: true sends playback.stopped and false sends
        // playback.ended, both carrying the URL.
        bound.broadcastPlaybackEnded("http://example/a.mp3", true);
        assertEquals(PREFIX + "action.playback.stopped", lastBroadcast().getAction());
        assertEquals("http://example/a.mp3", lastBroadcast().getStringExtra(PREFIX + "extra.playback.ended.url"));
        bound.broadcastPlaybackEnded("http://example/b.mp3", false);
        assertEquals(PREFIX + "action.playback.ended", lastBroadcast().getAction());
        assertEquals("http://example/b.mp3", lastBroadcast().getStringExtra(PREFIX + "extra.playback.ended.url"));
    }

    @Test
    public void lostConnectivityPausesAndRegainedConnectivityResumes() throws Exception {
        streamOverHttp();
        service.setRewindPlaybackState(state);
        command(PLAY);
        playAWhile();
        // Losing the network is reported twice; the latest toast, the PAUSED state and the Play
        // action must still hold after the repeat.
        network(false);
        network(false);

        assertEquals(app.getString(R.string.network_connectivity_error), ShadowToast.getTextOfLatestToast());
        assertEquals(State.PAUSED, state.getStreamState());
        assertEquals("Play", action());

        network(true);
        assertEquals(State.PLAYING, state.getStreamState());
        // 301 seconds is just past the 300 seconds after which
        // fiveMinutesOfflineStopsPlaybackForGood sees playback stopped. Still being PLAYING shows
        // that regaining the network cancelled that countdown.
        idle(301);
        assertEquals("the countdown was cancelled", State.PLAYING, state.getStreamState());
        assertNotNull(posted());
    }

    @Test
    public void regainedConnectivityRestartsAPlayingState() throws Exception {
        streamOverHttp();
        service.setRewindPlaybackState(state);
        state.setStreamState(State.PLAYING);
        network(true);

        assertEquals(PREFIX + "action.playback.started", lastBroadcast().getAction());
        assertEquals("Pause", foregroundAction());
    }

    @Test
    public void regainedConnectivityResumesAPausedStateTheServiceWasNotGiven() throws Exception {
        streamOverHttp();
        // The state is never handed to this service, yet the test expects regaining the network to
        // resume it through the shared instance.
        state.setStreamState(State.PAUSED);
        network(true);

        assertEquals("Pause", foregroundAction());
    }

    @Test
    public void destroyCancelsTheCountdown() throws Exception {
        streamOverHttp();
        service.setRewindPlaybackState(state);
        command(PLAY);
        // Going offline with remote media starts the countdown before the service is destroyed.
        network(false);
        controller.destroy();

        controller = Robolectric.buildService(RewindMediaPlayerService.class).create();
        service = controller.get();
        state.setMediaUrl(wav().getPath());
        service.setRewindPlaybackState(state);
        command(PLAY);
        // A full 300 seconds would have stopped playback had the old countdown survived destroy.
        idle(300);
        assertEquals(State.PLAYING, state.getStreamState());
    }

    @Test
    public void fiveMinutesOfflineStopsPlaybackForGood() throws Exception {
        streamOverHttp();
        service.setRewindPlaybackState(state);
        command(PLAY);
        network(false);
        idle(300);

        assertEquals(State.STOPPED, state.getStreamState());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());

        // After that, regaining the network resumes nothing, even for a PAUSED state.
        state.setStreamState(State.PAUSED);
        network(true);
        assertEquals(State.PAUSED, state.getStreamState());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void playerChangesFromOutsideKeepTheNotificationInStep() throws Exception {
        service.setRewindPlaybackState(state);
        // Calls go to the player directly, not through the service. The notification still
        // follows, so the service is expected to be the player's state listener.
        final RewindMediaPlayerJ player = RewindMediaPlayerJ.getInstance();
        player.initExoPlayer(app);
        player.play(state);
        assertEquals("Pause", foregroundAction());
        player.pause();
        assertEquals("Play", action());
        player.resume();
        assertEquals("Pause", foregroundAction());
        player.stop();
        assertEquals("Play", action());
    }

    @Test
    public void playerErrorReachesTheListener() throws Exception {
        final List<String> calls = new ArrayList<>();
        final RewindMediaPlayerJ player = RewindMediaPlayerJ.getInstance();
        // The proxy records the name of every listener method called and returns null.
        player.setPlayerStateListenerService((RewindPlayerStateListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{RewindPlayerStateListener.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        // A path to a file that does not exist, so preparing the media fails.
        state.setMediaUrl(state.getMediaUrl() + ".missing");
        player.initExoPlayer(app);
        player.play(state);
        playAWhile();
        // play reports the start at once; the error comes later from the player thread, which
        // playAWhile gives time.
        assertEquals(Arrays.asList("onStartPlayback", "onPlaybackError"), calls);
    }

    @Test
    public void taskRemovedAndDestroyReleaseEverything() throws Exception {
        service.setRewindPlaybackState(state);
        command(PLAY);
        // Removing the task is expected to stop playback and clear every notification.
        service.onTaskRemoved(null);
        assertEquals(State.STOPPED, state.getStreamState());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());

        controller.destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // The singleton player outlives the service; pausing it after destroy must not post a
        // notification.
        RewindMediaPlayerJ.getInstance().pause();
        assertNull("the player no longer calls the destroyed service", posted());
    }
}
