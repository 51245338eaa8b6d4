/*
 * Turns system connectivity and Wi-Fi broadcasts into application events. For each broadcast it
 * gets a NETWORK_EVENT Bundle from the application's event message and stores the action under
 * "action". Each of the five handled actions then adds its own keys and sends the bundle through
 * application.sendEventMessage. Any other action gets a bundle that is never sent.
 */
package cz.talriria.android.aponialib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

public class NetworkBroadcastReceiver extends BroadcastReceiver
{
    private final static Log sLog = new Log(NetworkBroadcastReceiver.class.getSimpleName());

    private MainApplication application;

    /**
     * The manifest needs a public no-argument constructor, which this class lacks, so the receiver
     * has to be created and registered in code with the application.
     */
    NetworkBroadcastReceiver(MainApplication app)
    {
        application = app;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        sLog.v("onReceive network: " + intent.getAction());

        // A bundle is fetched for each broadcast. Consumers use the "action" key to tell which of
        // the branches below filled the rest.
        Bundle b = application.getEventMessage().getBundle(EventMessageType.NETWORK_EVENT);

        b.putString("action", intent.getAction());

        // This branch and the Wi-Fi network-state branch write the same state, netType,
        // netSubtype, available and connected keys, so consumers can read both the same way.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Without network info, only action and noConnectivity are sent.
            if (info != null)
            {
                NetworkInfo.DetailedState state = info.getDetailedState();
                String netType = info.getTypeName();
                String netSubtype = info.getSubtypeName();
                boolean avail = info.isAvailable();
                boolean connected = info.isConnected();

                b.putString("state", state.toString());
                b.putString("netType", netType);
                b.putString("netSubtype", netSubtype);
                b.putBoolean("available", avail);
                b.putBoolean("connected", connected);

                sLog.v("Connectivity action: " + state + " " + netType + " " + netSubtype + " " + avail + " " + connected);
            }

            // Defaults to false when the extra is absent.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            sLog.v("Connectivity not available: " + noConnectivity);

            b.putBoolean("noConnectivity", noConnectivity);
            application.sendEventMessage(b);
        }
        else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null)
            {
                NetworkInfo.DetailedState state = info.getDetailedState();
                String type = info.getTypeName();
                String subtype = info.getSubtypeName();
                boolean connected = info.isConnected();
                boolean available = info.isAvailable();

                b.putString("state", state.toString());
                b.putString("netType", type);
                b.putString("netSubtype", subtype);
                b.putBoolean("available", available);
                b.putBoolean("connected", connected);


                sLog.v("NetworkStateChanged action: " + state + " " + type + " " + subtype + " " + available + " " + connected);

                // A BSSID is added only in the CONNECTED state, not in intermediate states such as
                // CONNECTING.
                if (state.equals(NetworkInfo.DetailedState.CONNECTED))
                {
                    String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
                    b.putString("bssid", bssid);

                    sLog.v("BSSID: " + bssid);
                }
            }
            application.sendEventMessage(b);
        }
        else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
        {
            // Both values are WifiManager WIFI_STATE_* codes; a missing extra falls back to
            // WIFI_STATE_UNKNOWN.
            int prevState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            int newState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            b.putInt("prevState", prevState);
            b.putInt("newState", newState);

            sLog.v("WifiStateChanged: " + prevState + " " + newState);

            application.sendEventMessage(b);
        }
        else if (intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
        {
            boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);

            b.putBoolean("connected", connected);

            sLog.v("SupplicantConnection: " + connected);

            application.sendEventMessage(b);
        }
        else if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION))
        {
            // Falls back to 0 when the extra is absent.
            int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);

            b.putInt("rssi", rssi);

            sLog.v("RSSI: " + rssi);

            application.sendEventMessage(b);
        }
    }
}
