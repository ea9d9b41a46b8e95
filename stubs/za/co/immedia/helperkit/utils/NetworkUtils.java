// Stand-in for the helperkit library's NetworkUtils, which can't be had: the member the app calls.
package za.co.immedia.helperkit.utils;

import android.content.Context;

public class NetworkUtils {

    public static boolean isOnline(final Context context) {
        return FabrikConnectivityManager.isNetworkAvailable(context);
    }
}
