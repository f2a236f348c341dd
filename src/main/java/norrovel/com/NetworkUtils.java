/*
 * Asks ConnectivityManager, through App's context, whether the default network is connected; a
 * missing service or no active network counts as offline.
 */
package norrovel.com;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils
{
    /**
     * Whether the device has a connected network.
     */
    public static boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager)App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
