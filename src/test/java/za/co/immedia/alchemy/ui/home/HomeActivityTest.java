/*
 * Launches the app's launcher activity against a real playback service. It checks the notification
 * the launch leads to and where tapping it goes.
 */
package za.co.immedia.alchemy.ui.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import za.co.immedia.alchemy.R;
import za.co.immedia.alchemy.rewind.model.RewindPlaybackState;
import za.co.immedia.alchemy.service.RewindMediaPlayerService;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Intent launcher;
    private Notification notification;

    /** Launches the manifest's launcher, with its bind routed to a real service. */
    @Before
    public void launch() {
        final ServiceController<RewindMediaPlayerService> service =
                Robolectric.buildService(RewindMediaPlayerService.class).create();
        // Routes any bind for this component to the real service's binder, so onServiceConnected
        // hands the shared state to the service under test.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RewindMediaPlayerService.class), service.get().onBind(null));
        // Set on the singleton before launch; the notification shows these only if the bind passed
        // this same object on.
        RewindPlaybackState.getInstance().setStreamType(RewindPlaybackState.StreamType.PODCAST);
        RewindPlaybackState.getInstance().setPodcastTitle("Episode");

        launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume, so onCreate starts and binds the service.
        Robolectric.buildActivity(HomeActivity.class, launcher).setup();
        // Delivers the queued onServiceConnected callback.
        shadowOf(Looper.getMainLooper()).idle();
        // The intent from HomeActivity's startService is replayed as a start command, which posts
        // the notification read below.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(233);
    }

    @Test
    public void launchStartsTheServiceWithTheSharedState() {
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals("Play", String.valueOf(notification.actions[0].title));
        // The podcast title shows only if the bind handed the service the shared state.
        assertEquals(app.getString(R.string.rewind), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Episode", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationTapOpensHomeActivity() throws Exception {
        // Fires the notification's content intent as if tapped; Robolectric records the activity
        // it starts.
        notification.contentIntent.send();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
