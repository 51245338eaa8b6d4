/*
 * Registers Android location, GPS status and NMEA listeners on the main looper and forwards each
 * fix, satellite snapshot, status event and NMEA sentence to native code through static native
 * methods. startLocationListener may open the location settings screen once when GPS is off, then
 * posts registration to the UI thread; stopLocationListener posts removal the same way. The
 * listenersAdded flag prevents double registration, and nmeaEnabled decides whether NMEA listening
 * is attached at start or toggled later. Each satellite snapshot is sent as a leading PRN -1
 * record, then one record per satellite, then the used count, then the event.
 */
package cz.talriria.android.aponialib;

import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public class AndroidGpsProxy implements LocationListener, GpsStatus.NmeaListener, GpsStatus.Listener {

    private static final Log sLog = new Log(AndroidGpsProxy.class.getSimpleName(), false, false);

    /**
     * Minimum time between updates in milliseconds, as requestLocationUpdates takes it; a distance
     * of 0 means updates are not filtered by movement.
     */
    private static final int LOCATION_UPDATE_INTERVAL = 1000;
    private static final int LOCATION_UPDATE_DISTANCE = 0;

    /**
     * Set by startLocationListener and nulled by stopLocationListener; the callbacks touch it only
     * while it is non-null.
     */
    private LocationManager lm = null;

    /**
     * Limits the settings prompt to the first start with GPS disabled for the lifetime of this
     * instance.
     */
    boolean settingsShown = false;

    // Set on the UI thread once the listeners are registered, cleared when they are removed.
    boolean listenersAdded = false;

    /**
     * When true, the next GPS fix re-registers this listener for GPS only and clears the flag.
     */
    private boolean networkProviderUpdates = false;

    /**
     * Read when listeners are registered at start; the enable and disable methods flip it and
     * attach or detach the NMEA listener right away.
     */
    boolean nmeaEnabled = false;

    /**
     * Reused between satellite events, because getGpsStatus fills a non-null object passed in
     * rather than creating a new one.
     */
    private GpsStatus status = null;

    /**
     * Registrations are posted through this main-looper handler, so they run on the UI thread
     * whatever the caller's thread, and update callbacks are delivered on that looper.
     */
    private Handler uiHandler = null;

    public AndroidGpsProxy() {
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The application context is not an Activity, which is why the settings intent below needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Context getContext() {
        return MainApplication.getInstance();
    }

    private LocationManager getLocationManager() {
        return (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void startLocationListener() {
        // Assigned synchronously, before the posted registration runs, so status callbacks can
        // query it as soon as they arrive.
        lm = getLocationManager();
        sLog.d("Posting request to start LocationListeners: " + lm.getAllProviders());
        try {
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !settingsShown) {
                settingsShown = true;
                Intent gpsSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                gpsSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(gpsSettingsIntent);
            }

            // The outer try covers only the settings check and the post; exceptions inside the
            // runnable are caught and logged there.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        sLog.d("AndroidGpsProxy to register LocationListeners");
                        // A second start without a stop registers nothing new but still logs that
                        // listeners were added.
                        if (!listenersAdded) {
                            LocationManager lm = getLocationManager();
                            // Devices without a GPS provider get only the status listener, and
                            // NMEA is attached only together with GPS updates.
                            if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_INTERVAL, LOCATION_UPDATE_DISTANCE, AndroidGpsProxy.this);
                                if (nmeaEnabled) {
                                    lm.addNmeaListener(AndroidGpsProxy.this);
                                    sLog.d("NmeaListener added by defaults");
                                }
                            }
                            lm.addGpsStatusListener(AndroidGpsProxy.this);
                            sLog.d("GpsStatusListener added");
                            listenersAdded = true;
                        }
                        sLog.i("listeners added");
                    } catch (Exception e) {
                        sLog.e(e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            sLog.e("Exception in requestLocationUpdates: " + e.getMessage());
        }
    }

    public void stopLocationListener() {
        // Cleared at once, so satellite-status events arriving before the posted removal are
        // dropped without reaching native code.
        lm = null;
        sLog.d("Posting request to stop LocationListeners");
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Resetting the flag lets the next startLocationListener register again.
                listenersAdded = false;
                sLog.i("AndroidGpsProxy removing all LocationListeners");
                LocationManager lm = getLocationManager();
                lm.removeNmeaListener(AndroidGpsProxy.this);
                lm.removeGpsStatusListener(AndroidGpsProxy.this);
                lm.removeUpdates(AndroidGpsProxy.this);
            }
        });
    }

    public void enableNmeaSentenceListener() {
        // A repeat call while already enabled does nothing; otherwise the listener is attached
        // directly, without waiting for startLocationListener.
        if (!nmeaEnabled) {
            sLog.i("AndroidGpsProxy will enable NMEA listening.");
            nmeaEnabled = true;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    getLocationManager().addNmeaListener(AndroidGpsProxy.this);
                    sLog.d("AndroidGpsProxy removed NmeaListener!");
                }
            });
        }
    }

    public void disableNmeaSentenceListener() {
        if (nmeaEnabled) {
            sLog.i("AndroidGpsProxy will disable NMEA listening.");
            nmeaEnabled = false;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    getLocationManager().removeNmeaListener(AndroidGpsProxy.this);
                    sLog.d("AndroidGpsProxy removed NmeaListener!");
                }
            });
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Started, stopped and first-fix events are only logged, then reach natOnStatusChanged
        // below.
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                sLog.d("onGpsStatusChanged - GPS_EVENT_STARTED");
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                sLog.d("onGpsStatusChanged - GPS_EVENT_STOPPED");
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                sLog.d("onGpsStatusChanged - GPS_EVENT_FIRST_FIX");
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // With no location manager the event is dropped entirely, including the
                // natOnStatusChanged call.
                if (lm != null) {
                    status = lm.getGpsStatus(status);
                    Iterable<GpsSatellite> satellites = status.getSatellites();
                    int usedSatelliteCount = 0;
                    int satelliteCount = 0;
                    // A record of zeros with PRN -1 is sent before the real satellites on every
                    // snapshot.
                    natAddSatData(0, 0	, -1, 0, false);
                    for (GpsSatellite sat : satellites) {
                        // Azimuth, elevation and SNR are floats truncated toward zero by the int
                        // casts; an SNR of 27.9 becomes 27.
                        natAddSatData((int) sat.getAzimuth(), (int) sat.getElevation(), sat.getPrn(), (int) sat.getSnr(), sat.usedInFix());
                        satelliteCount++;
                        if (sat.usedInFix())
                            usedSatelliteCount++;
                    }
                    // Only the used count reaches native code, after all per-satellite records and
                    // before the event.
                    natSetUsedSatelliteCount(usedSatelliteCount);
                } else
                    return;
                break;
        }

        natOnStatusChanged(event);
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        natOnNmeaReceived(timestamp, nmea);
    }

    @Override
    public void onLocationChanged(Location location) {
        sLog.d("onLocationChanged: provider " + location.getProvider());
        // Bit mask of the location values that are valid
        byte validProperties = 0;

        if (location.hasAccuracy())
            validProperties |= 1;
        if (location.hasAltitude())
            validProperties |= 2;
        if (location.hasBearing())
            validProperties |= 4;
        if (location.hasSpeed())
            validProperties |= 8;

        Bundle extras = location.getExtras();

        if (extras != null) {
            // Only logged; getInt returns 0 when the key is absent.
            int satellites = extras.getInt("satellites");
            sLog.d("satellites used for position: " + satellites);
        }

        // removeUpdates drops every provider registered for this listener, and GPS alone is then
        // requested again; clearing the flag makes this run once per setting.
        if (lm != null && networkProviderUpdates && location.getProvider().compareTo(LocationManager.GPS_PROVIDER) == 0) {
            lm.removeUpdates(this);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_INTERVAL, LOCATION_UPDATE_DISTANCE, this);
            networkProviderUpdates = false;
            sLog.d("onLocationChanged: network provider removed.");
        }

        // Values whose bit is clear are still passed, so native code has to check validProperties;
        // bearing and accuracy are widened from float to double while speed stays a float.
        natOnLocationReceived(location.getAltitude(), location.getLongitude(), location.getLatitude(), location.getBearing(), location.getAccuracy(), location.getSpeed(), location.getTime(), validProperties);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Provider enable, disable and status callbacks are only logged and never forwarded.
        sLog.d("onProviderDisabled: " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        sLog.d("onProviderEnabled: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        sLog.d("onStatusChanged: " + provider + ", " + status);
    }

    /**
     * The native entry points are static, so native code receives no reference to the instance
     * that called them.
     */
    private static native void natOnStatusChanged(int event);

    private static native void natOnNmeaReceived(long timestamp, String nmea);

    private static native void natOnLocationReceived(double altitude, double longitude, double latitude, double bearing,
                                                     double accuracy, float speed, long timestamp, byte validProperties);


    private static native void natSetUsedSatelliteCount(int count);

    private static native void natAddSatData(int azimuth, int elevation, int prn, int snr, boolean used);
}
