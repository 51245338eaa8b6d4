/*
 * Reports whether the Wi-Fi network is connected at the moment of the call. It returns true only
 * if the connectivity service exists, is a ConnectivityManager and gives non-null Wi-Fi network
 * info that reports a connection; every other case gives false.
 */
package cz.talriria.android.aponialib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiUtil
{
    public static boolean checkWifi(Context context)
    {
        boolean connected = false;
        Object cmObject = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if ((cmObject != null) && (cmObject instanceof ConnectivityManager))
        {
            ConnectivityManager cm = (ConnectivityManager) cmObject;
            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if ((ni != null) && (ni.isConnected()))
            {
                connected = true;
            }
        }
        return connected;
    }
}
