/*
 * Starts the playback service on launch and, once bound, gives it the shared playback state, so
 * the service and the rest of the app work on one object.
 */
package za.co.immedia.alchemy.ui.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import za.co.immedia.alchemy.rewind.model.RewindPlaybackState;
import za.co.immedia.alchemy.service.RewindMediaPlayerService;

/**
 * The app's start: it starts the playback service and hands it the shared playback state.
 */
public class HomeActivity extends Activity {

    /**
     * The binder is cast to the service's own binder type to reach the service instance directly.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            ((RewindMediaPlayerService.MediaPlayerServiceBinder) binder).getService()
                    .setRewindPlaybackState(RewindPlaybackState.getInstance());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // startService keeps the service running after this activity unbinds; the bind delivers
        // the binder and creates the service if needed.
        final Intent serviceIntent = new Intent(this, RewindMediaPlayerService.class);
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);
        super.onDestroy();
    }
}
