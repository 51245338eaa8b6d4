/*
 * Started service that shows a status notification and holds CPU and Wi-Fi locks on request.
 * Commands arrive as intents built by getServiceIntent, and their integer "state" extra picks the
 * action in handleCommand. It can show a one-shot or an ongoing foreground notification, clear it,
 * acquire or release either lock, or quit. onCreate takes the CPU lock; quitting and onDestroy
 * release both locks and remove the notification. The locks are not reference counted, so one
 * release undoes any number of acquires.
 */
package cz.talriria.android.aponialib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import cz.talriria.android.aponialib.util.Config;

public class NotificationService extends Service
{
    private static final String LOG_TAG = "BorRouteSvc";

    /**
     * getServiceIntent sets this action on every command, but handleCommand ignores the action and
     * switches only on the "state" extra.
     */
    public static final String ACTION_PREFIX = Config.PACKAGE_NAME + ".action";
    public static final String ACTION_STATUS = ACTION_PREFIX + ".STATUS";
    /**
     * Class name of the activity that a tap on the notification opens.
     */
    public static final String MAIN_ACTIVITY = Config.PACKAGE_NAME + "." + Config.ACTIVITY_NAME;

    /**
     * Command codes carried in the "state" extra. A missing extra reads as -1 and is logged as
     * unsupported, like any unknown code.
     */
    public final static int ACTION_NEW_NOTIFICATION = 120;
    public final static int ACTION_START = 119;
    public final static int ACTION_QUIT = 123;
    public final static int ACTION_ACTUALIZE_NOTIFICATION = 121;
    public final static int ACTION_CLEAR_NOTIFICATION = 122;

    public final static int ACTION_CPU_ACQUIRE = 124;
    public final static int ACTION_CPU_RELEASE = 125;
    public final static int ACTION_WIFI_ACQUIRE = 126;
    public final static int ACTION_WIFI_RELEASE = 127;

    /**
     * One id is reused, so each startForeground replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_STATE_ID = 128;

    private static final boolean toastEvents = false;

    private Log sLog = new Log(NotificationService.class.getSimpleName());

    /**
     * The last command code. The start methods log it before handleCommand overwrites it, so their
     * log line shows the previous command.
     */
    private int state;
    /**
     * Text of the last shown notification, kept across commands and logged with each one.
     */
    private String stateDescription;

    private PowerManager.WakeLock cpuLock;
    private WifiManager.WifiLock wifiLock;
    private int m_lastCommandId;

    private NotificationManager notificationManager;

    /* routing statuses */
    private int routingState;
    private int updaterState;

    private Bitmap icon_bitmap;

    private int icon = R.drawable.icon;

    private int icon_statusbar = R.drawable.icon_statusbar;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return false;
    }

    @Override
    public void onCreate()
    {
        // The partial wake lock is held from creation until a release command, ACTION_QUIT or
        // onDestroy.
        acquireCpuLock();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        icon_bitmap = BitmapFactory.decodeResource(getResources(), icon);
    }

    public boolean acquireCpuLock()
    {
        boolean result = false;

        // The lock is created lazily on first use and reused afterwards.
        if (cpuLock == null)
        {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if ((pm != null) && (pm instanceof PowerManager))
            {
                cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "borCpuLock");
                // Without reference counting, repeated acquire calls hold a single lock and one
                // release frees it.
                cpuLock.setReferenceCounted(false);
            }
            else
            {
                // If there is no power service, the method returns false and no lock is created.
                return result;
            }
        }

        // Acquired with no timeout, so it stays held until releaseCpuLock.
        cpuLock.acquire();

        result = true;

        sLog.d("CPU acquired");

        return result;
    }

    /**
     * Does nothing when no lock exists or none is held, and returns true in every case.
     */
    public boolean releaseCpuLock()
    {
        if (cpuLock != null && cpuLock.isHeld())
        {
            cpuLock.release();
        }
        sLog.d("CPU released");

        return true;
    }

    public boolean acquireWifiLock()
    {
        boolean result = false;

        if (wifiLock == null)
        {
            WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

            if ((manager != null) && (manager instanceof WifiManager))
            {
                // WIFI_MODE_FULL keeps the Wi-Fi radio fully active while the lock is held.
                wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Be-on-road updater");
                wifiLock.setReferenceCounted(false);
            }
            else
            {
                return result;
            }
        }

        wifiLock.acquire();

        result = true;

        sLog.d("WIFI acquired");

        return result;
    }

    public boolean releaseWifiLock()
    {
        if (wifiLock != null && wifiLock.isHeld())
        {
            wifiLock.release();
        }
        sLog.d("WIFI released");

        return true;
    }

    public void handleCommand(Intent intent)
    {
        // Under START_STICKY, the system can restart the service with a null intent; the service
        // then stops itself.
        if (intent == null)
        {
            stopSelf();
        }
        else
        {
            state = intent.getIntExtra("state", -1);

            sLog.d("Received command state: " + state + " description:" + stateDescription);

            switch (state)
            {
            case ACTION_START:
                onServiceStart();
                break;
            case ACTION_NEW_NOTIFICATION:
                stateDescription = intent.getStringExtra("stateDescription");
                // One-shot notification: the FLAG_ONE_SHOT pending intent also turns on the ticker
                // text in createNotification, and no ongoing flags are added.
                this.displayNotification(stateDescription, PendingIntent.FLAG_ONE_SHOT, 0);
                break;
            case ACTION_ACTUALIZE_NOTIFICATION:
                stateDescription = intent.getStringExtra("stateDescription");
                // Ongoing notification: FLAG_UPDATE_CURRENT refreshes the existing pending intent
                // without a ticker, and ONGOING_EVENT with NO_CLEAR keep the user from dismissing
                // it.
                this.displayNotification(stateDescription, PendingIntent.FLAG_UPDATE_CURRENT, Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
                break;
            case ACTION_CLEAR_NOTIFICATION:
                clearNotification();
                break;
            case ACTION_QUIT:
                onServiceFinished();
                break;
            case ACTION_CPU_ACQUIRE:
                acquireCpuLock();
                break;
            case ACTION_CPU_RELEASE:
                releaseCpuLock();
                break;
            case ACTION_WIFI_ACQUIRE:
                acquireWifiLock();
                break;
            case ACTION_WIFI_RELEASE:
                releaseWifiLock();
                break;
            default:
                sLog.e("Unsupported code on BOR NotificationService :" + state);
            }
        }
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        sLog.d("Service starting(o) command " + state + " id " + startId + " uri: " + intent.toURI());
        m_lastCommandId = startId;
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String uri = "null";

        if (intent != null)
        {
            uri = intent.toUri(0);
        }

        sLog.v("Service starting command " + state + " id " + startId + " uri: " + uri);

        m_lastCommandId = startId;
        handleCommand(intent);

        // START_STICKY asks the system to recreate the service after it is killed, which delivers
        // the null intent handled in handleCommand.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        sLog.d("Service destroyed");
        releaseCpuLock();
        releaseWifiLock();

        clearNotification();
    }

    public void clearNotification()
    {
        // Removes the notification and leaves the foreground state; the service itself keeps
        // running.
        stopForeground(true);
    }

    private void displayNotification(String text, int intentFlag, int notificationFlags)
    {
        sLog.d("Service display notification (text: " + text + ")");

        Notification notification = createNotification(text, intentFlag);
        // Flags are ORed onto those of the built notification, so 0 leaves it unchanged.
        notification.flags |= notificationFlags;

        startForeground(NOTIFICATION_STATE_ID, notification);
    }

    private Notification createNotification(String text, int intentFlag)
    {
        Intent intent = createBorIntent();

        // Request code 0 and an identical intent each time mean every notification shares one
        // PendingIntent, and the flag decides whether it is replaced or made single-use.
        PendingIntent borActivityIntent = PendingIntent.getActivity(this, 0, intent, intentFlag);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder.setContentIntent(borActivityIntent)
                .setContentTitle(MainApplication.getInstance().getName())
                .setContentText(text)
                .setSmallIcon(icon_statusbar)
                .setLargeIcon(icon_bitmap);

        // Tests the bit alone. For example, FLAG_ONE_SHOT sets a ticker, while FLAG_UPDATE_CURRENT
        // does not, so ongoing updates change silently.
        if (PendingIntent.FLAG_ONE_SHOT == (intentFlag & PendingIntent.FLAG_ONE_SHOT))
        {
            notificationBuilder.setTicker(text);
        }

        return notificationBuilder.build();
    }

    private void onServiceFinished()
    {
        clearNotification();
        releaseCpuLock();
        releaseWifiLock();
        // stopSelf leads to onDestroy, which releases and clears again; the release methods check
        // isHeld, so the repeat has no effect.
        stopSelf();
    }

    private void onServiceStart()
    { }

    public static Intent getServiceIntent(Context c, int state, String description)
    {
        Intent intent = new Intent(c, NotificationService.class);
        intent.setAction(NotificationService.ACTION_STATUS);
        intent.putExtra("state", state);
        intent.putExtra("stateDescription", description);
        return intent;
    }

    private Intent createBorIntent()
    {
        Intent intent = new Intent();
        intent.setClassName(this, MAIN_ACTIVITY);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP with SINGLE_TOP brings an existing main activity to the front and hands it the
        // intent, instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    private static native String getLocalizedDescription(int code);
}
