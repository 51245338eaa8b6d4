/*
 * Glues a native engine, loaded when the class initializes, to the Android application lifecycle,
 * system services and the current activity and view. onCreate stores the single instance in
 * appInstance, creates the main-thread handler, registers network, system and media broadcast
 * receivers and optionally starts a tracker session. The native engine starts only once the view
 * is configured, the data manager is loaded, mandatory files copied without error and no earlier
 * start happened. Work that must run on the UI thread is posted through handler. Mandatory files
 * are extracted from the APK and stamped with a version file. Other assets are queued with a
 * native extractor, and their version file is written in onAssetExtractionDone.
 */
package cz.talriria.android.aponialib;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.view.WindowManager;

import cz.talriria.android.aponialib.audio.ApplicationMixerControl;
import cz.talriria.android.aponialib.audio.MixerControl;
import cz.talriria.android.aponialib.audio.ServiceNotFoundException;
import cz.talriria.android.aponialib.audio.SpeechRecognizer;
import cz.talriria.android.aponialib.audio.SystemMixerControl;
import cz.talriria.android.aponialib.data.DataManager;
import cz.talriria.android.aponialib.trace.ITracker;
import cz.talriria.android.aponialib.trace.TrackerFactory;
import cz.talriria.android.aponialib.ui.BlockingDialog;
import cz.talriria.android.aponialib.util.Config;
import cz.talriria.android.aponialib.util.FileUtil;
import cz.talriria.android.aponialib.util.NonbreakingSpan;
import cz.talriria.android.aponialib.util.Spanner;
import cz.talriria.android.aponialib.util.Util;
import cz.talriria.android.aponialib.util.WifiUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Besides being the Application, this object serves as the uncaught exception handler for every
 * thread that calls registerThreadUncaughtExceptions.
 */
public class MainApplication extends Application implements Thread.UncaughtExceptionHandler, SystemInfo {
	public static final int BOR_IDLE = 3;
	public static final int BOR_ROUTING = 2;
	public static final int BOR_STARTED = 1;

	public static final Log sLog = new Log(MainApplication.class.getSimpleName());
	/**
	 * Exit codes checked by quitApp; MESSAGE_BOX_QUIT is also the request code handed to
	 * MessageBoxActivity.showForResult by printErrorMessage.
	 */
	public static final int APPLICATION_QUIT = 0;
	public static final int MESSAGE_BOX_QUIT = 1;
	/**
	 * messageBox maps this icon value to the platform info icon; it treats any other value as a
	 * drawable resource id.
	 */
	private static final int DIALOG_ICON_INFO = 20;
	/**
	 * Settings key read by getBacklightMode, which falls back to SCREEN_BRIGHTNESS_MODE_MANUAL (0)
	 * when the setting is absent.
	 */
	private static final String SCREEN_BRIGHTNESS_MODE = "screen_brightness_mode";
	private static final int SCREEN_BRIGHTNESS_MODE_AUTOMATIC = 1;
	private static final int SCREEN_BRIGHTNESS_MODE_MANUAL = 0;
	/**
	 * Assigned in onCreate, so getInstance returns null until the application object has been
	 * created.
	 */
	protected static MainApplication appInstance = null;
	/**
	 * Captured only on the first registerThreadUncaughtExceptions call and put back on the current
	 * thread by unregisterThreadUncaughtExceptions.
	 */
	private static Thread.UncaughtExceptionHandler systemUncaughtHandler = null;
	static {
		sLog.d("In Android Aponialib");

		// Runs when the class is initialized, so the native library is loaded before any native
		// method declared below can be called; a failed load makes class initialization fail.
		System.loadLibrary(Config.ANDROID_APOMAIN_LIB_NAME);
	}

	public int mHeight;
	public int mWidth;

	private MainActivity activity = null;

	private MainView view = null;

	private SystemBroadcastReceiver sysReceiver = null;

	private NetworkBroadcastReceiver netReceiver = null;

	private MediaBroadcastReceiver mediaReceiver = null;

	private MixerControl mixerControl = null;

	private DataManager dataManager = null;

	private EventMessage eventMessage;

	/**
	 * Selects which exit code quitApp honours; printErrorMessage sets it after a message box has
	 * been started.
	 */
	private boolean errorMessageShown;
	/**
	 * Set once by startNativeApplication and never cleared here, which keeps isReadyToStart false
	 * afterwards and stops a second native start.
	 */
	private boolean started;
	private boolean initialized;

	/**
	 * Created in onCreate on the thread that runs it, so every method that posts through it must
	 * not be called before onCreate.
	 */
	protected Handler handler;
	private Spanner mSpanner = new Spanner();

	private DeviceInfo mDeviceInfo = new DeviceInfo(this);

	private AndroidTTS mTTS = new AndroidTTS();

	private VolumeObserver mVolumeObserver = null;

	private SpeechRecognizer mSpeechRecognizer = null;

	/**
	 * Snapshot taken by copyMandatory before copying; copyMandatoryFilesIfNeeded skips existing
	 * targets only while it is true.
	 */
	private boolean mandatoryCurrent = false;
	private boolean mViewIsConfigured = false;

	private LogWriter mFileLogWriter = null;
	private ITracker mGATracker = null;
	
	/**
	 * Set by copyMandatoryFilesIfNeeded on the first failed copy and never reset here; it blocks
	 * the native start and the mandatory version stamp.
	 */
	private boolean mandatoryError = false;
	/**
	 * Built by prepareAssetFilesToCopy, compared against asset.version there, and written to that
	 * file by onAssetExtractionDone.
	 */
	private String mAssetsVersion = null;
	
	private native void natApplicationStateChanged(int newState);

	private native int natGetAutoRotationFromINI();

	private static final native int[] natGetAvailableLicenseTypes(String licenseFilePath);

	private native int natGetOrientationFromINI();

	private native void natJoinMainAppThread();

	private native void natOnVolumeChange();

	private native void natQuitApp();

	private native void natSendEventMessage(Bundle bundle);

	private native void natStartBorApp(int width, int height, String filesDir, String defaultDataDir, String legacyDataDir);

	
	/**
	 * The period argument receives the asset path with its ".lzma" suffix cut off, as built in
	 * prepareAssetFilesToCopy.
	 */
	public native boolean natAssetExtractorAddFile(long offset, long length, String targetFileName, String period);
	public native boolean natAssetExtractorSetApkPath(String apkPath);
	/**
	 * Call to initialization of native device informations.
	 */
	public native void natInitDeviceInfo();
	public native boolean natExtractFileFromApk(String apkPath, long offset, long length, String targetFileName);

	public native void natNewIntent(String intentData);
	public native int natOnScanCode(String barcode);
	public native String natGetBestSkinName();
	public native String[] natGetBestMatchingSkins();
	
	public MainView getView() {
		return view;
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	public void setView(MainView mainView) {
		view = mainView;
	}

	/**
	 * Each receiver gets a filter with one private action string plus the system actions added
	 * below; the receivers are kept in fields.
	 */
	public void createListeners() {
		{
			// Network events broadcast receiver
			IntentFilter filter = new IntentFilter("bor.events.NetworkBroadcastReceiver");
			// android.net.conn.CONNECTIVITY_CHANGE
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			// android.net.wifi.STATE_CHANGE
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

			netReceiver = new NetworkBroadcastReceiver(this);
			regReceiver(netReceiver, filter);
		}

		{
			// System centric events broadcast receiver
			IntentFilter filter = new IntentFilter("bor.events.SystemBroadcastReceiver");
			// android.intent.action.BATTERY_LOW
			filter.addAction(Intent.ACTION_BATTERY_LOW);
			// android.intent.action.BATTERY_CHANGED
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			// android.intent.action.DEVICE_STORAGE_LOW
			filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
			// android.intent.action.DEVICE_STORAGE_OK
			filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
			// android.intent.action.SCREEN_OFF
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			// android.intent.action.SCREEN_ON
			filter.addAction(Intent.ACTION_SCREEN_ON);
			// android.intent.action.USER_PRESENT
			filter.addAction(Intent.ACTION_USER_PRESENT);

			sysReceiver = new SystemBroadcastReceiver(this);
			regReceiver(sysReceiver, filter);
		}

		{
			// Media card change events
			IntentFilter filter = new IntentFilter("bor.events.MediaBroadcastReceiver");
			// android.intent.action.MEDIA_BAD_REMOVAL WRN! data scheme is
			// file://
			filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			// android.intent.action.MEDIA_EJECT WRN! data scheme is file://
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			// android.intent.action.MEDIA_MOUNTED WRN! data scheme is file://
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// android.intent.action.MEDIA_REMOVED WRN! data scheme is file://
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			// android.intent.action.MEDIA_SHARED WRN! data scheme is file://
			filter.addAction(Intent.ACTION_MEDIA_SHARED);
			// android.intent.action.MEDIA_UNMOUNTED WRN! data scheme is
			// file://
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addDataScheme("file");

			mediaReceiver = new MediaBroadcastReceiver(this);
			regReceiver(mediaReceiver, filter);
		}
	}

	public static MainApplication getInstance() {
		sLog.d("MainApplication.getInstance(): " + appInstance);
		return appInstance;
	}

	public MainActivity getActivity() {
		return activity;
	}

	/**
	 * Synchronized so concurrent first calls build only one control; if the system control cannot
	 * reach AudioManager it falls back to the application-level volume control for the rest of the
	 * process.
	 */
	public synchronized MixerControl getMixerControl() {
		if (mixerControl == null) {
			try {
				mixerControl = new SystemMixerControl(this);
				sLog.d("Audio mixer control initiated. Using system.");
			} catch (ServiceNotFoundException e) {
				sLog.e("Failed to get AudioManager service, going to use application audio volume control.");
				mixerControl = new ApplicationMixerControl();
				sLog.d("Audio mixer control initiated. Using application.");
			}
		}
		return mixerControl;
	}

	public DataManager getDataManager() {
		return this.dataManager;
	}

	public Spanner getSpanner() {
		return mSpanner;
	}

	public AndroidTTS getTTS() {
		return mTTS;
	}

	public SpeechRecognizer getSpeechRecognizer() {
		// Created lazily on the first call and reused afterwards.
		if (mSpeechRecognizer == null) {
			mSpeechRecognizer = new SpeechRecognizer();
		}
		return mSpeechRecognizer;
	}
	
	public EventMessage getEventMessage() {
		return eventMessage;
	}

	public int getOrientationFromINI() {
		return natGetOrientationFromINI();
	}

	public int getAutoRotationFromINI() {
		return natGetAutoRotationFromINI();
	}

	public void setApplicationFullscreen(final boolean isFullscreen) {
		// Window flags must be changed on the UI thread; activity is read when the runnable runs,
		// so an activity detached meanwhile is skipped.
		this.handler.post(new Runnable() {
			public void run() {
				if (activity != null)
					activity.setWindowFullscreen(isFullscreen);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int keyboard = newConfig.keyboard;
		int keyboardHidden = newConfig.hardKeyboardHidden;
		int orientation = newConfig.orientation;
		sLog.v("onConfigChanged: keyboard: " + keyboard + " keyboardHidden: " + keyboardHidden + " orientation: " + orientation);
		// Keyboard, hardKeyboardHidden and orientation are forwarded as raw int values in a
		// CONFIG_UPDATE bundle before the base class handles the change.
		Bundle b = getEventMessage().getBundle(EventMessageType.CONFIG_UPDATE);

		b.putInt("keyboard", keyboard);
		b.putInt("keyboardHidden", keyboardHidden);
		b.putInt("orientation", orientation);
		sendEventMessage(b);

		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Overridable factory called once from onCreate; the default uses Config.DEFAULT_DIR and
	 * passes null as the second argument.
	 */
	protected DataManager createDataManager() {
		return new DataManager(Config.DEFAULT_DIR, null, this);
	}

	@Override
	public void onCreate() {
		// The crash handler is installed before super.onCreate so that exceptions thrown during
		// the rest of onCreate on this thread are reported too.
		if (CrashReportActivity.isEnabled(this)) {
			registerThreadUncaughtExceptions();
			sLog.i("Crash handler registered.");
		}
		super.onCreate();
		dataManager = createDataManager();
		NonbreakingSpan.registerTo(mSpanner);
		
		// Replaces the default HTTPS socket factory for the whole process with a TLS context built
		// from the default key and trust managers.
		setSslTrustManager();
		
		errorMessageShown = false;
		started = false;
		this.initialized = false;
		// handler is created before appInstance is published and before
		// terminateNotificationService, which posts through it.
		handler = new Handler();
		appInstance = this;
		eventMessage = new EventMessage();
		mViewIsConfigured = false;
		// make sure that the notification service is down
		terminateNotificationService(APPLICATION_QUIT);
		
		createListeners();

		mVolumeObserver = new VolumeObserver(getApplicationContext(), new Handler());
		
		// Tracking starts only when the tracking flag is nonzero and a property id is configured;
		// a null tracker from the factory leaves tracking off.
		if (Config.APP_TRACKING_GOOGLE_ANALYTICS != 0 && Config.APP_TRACKING_GA_PROPERTY_ID.length() != 0) {
			sLog.d("App Tracking: GA");
			mGATracker = TrackerFactory.createTracker(TrackerFactory.TRACKER_GOOGLE_ANALYTICS, Config.APP_TRACKING_GA_PROPERTY_ID);
			if (mGATracker != null)
				mGATracker.StartSession();
		}
		sLog.d("MainApplication created.");
	}

	@Override
	public void onLowMemory() {
		sLog.d("onLowMemory");
		sendEventMessage(EventMessageType.LOW_MEMORY);
		super.onLowMemory();
	}

	public void onVolumeChange() {
		sLog.d("onVolumeChange");
		natOnVolumeChange();
	}

	/**
	 * One of the readiness conditions; if the data manager is already loaded this call is the one
	 * that starts the native engine.
	 */
	public void viewCreationFinished() {
		mViewIsConfigured = true;
		startNativeApplicationIfReady();
	}

	/**
	 * Synchronized so two callers cannot both pass isReadyToStart before started is set; returns
	 * whether the start happened on this call.
	 */
	public synchronized boolean startNativeApplicationIfReady() {
		boolean isReady = isReadyToStart();
		if (isReady) {
			startNativeApplication();
		}
		return isReady;
	}

	public boolean isReadyToStart() {
		// All four conditions must hold: with the view configured, data loaded and no copy error,
		// the first call returns true and every later call returns false because isStarted is now
		// true.
		return isViewConfigured() && dataManager.isLoaded() && !getMandatoryCopyError() && !isStarted();
	}

	public boolean isViewConfigured() {
		return mViewIsConfigured;
	}

	private void startNativeApplication() {
		// Set before the native call so any readiness check made while the engine starts already
		// sees the application as started.
		started = true;
		sLog.d("Screen sizes " + view.getWidth() + "x" + view.getHeight());
		// The engine receives the current view size in pixels plus the internal files directory
		// and the default and legacy data directories from the data manager.
		natStartBorApp(view.getWidth(), view.getHeight(), getFilesDir().getAbsolutePath(), dataManager.getDefaultDataDirectoryPath(), dataManager.getLegacyDataDirectoryPath());
		if (activity != null) {
			activity.initAutoRotation();
		}
	}

	public void quitApp(int exitCode) {
		sLog.i("quitApp with exitCode " + exitCode);
		
		// Without a shown error message only APPLICATION_QUIT ends the process; once an error
		// message was shown only MESSAGE_BOX_QUIT does. For example, with errorMessageShown true,
		// quitApp(0) returns without doing anything.
		if (!errorMessageShown) {
			if (exitCode == APPLICATION_QUIT) {
				if (activity != null) {
					activity.finish();
				}
				// The activity is finished and the native side told to quit before System.exit
				// terminates the process.
				natQuitApp();
				System.exit(exitCode);
			}
		} else if (exitCode == MESSAGE_BOX_QUIT) {
			if (activity != null) {
				activity.finish();
			}
			natQuitApp();
			System.exit(exitCode);
		}
	}

	private void mainAppThreadFinishing() {
		// Joining the native main thread and quitting happen on the UI thread, in that order, so
		// the engine thread has ended before the process exits.
		handler.post(new Runnable() {
			public void run() {
				natJoinMainAppThread();
				quitApp(APPLICATION_QUIT);
			}
		});
	}

	private void appInitialized() {
		// forward to the main thread
		handler.post(new Runnable() {
			public void run() {
				initialized = true;
				if (activity != null) {
					activity.initAutoRotation();
				}
				if (view != null) {
					view.setAcceptInput(true);
				}
			}
		});
	}

	public void regReceiver(BroadcastReceiver recv, IntentFilter filter) {
		registerReceiver(recv, filter);
	}

	public void sendEventMessage(EventMessageType type) {
		sendEventMessage(eventMessage.getBundle(type));
	}

	public void sendEventMessage(Bundle bundle) {
		// Any exception thrown while passing the bundle to native code is logged and swallowed, so
		// callers never see it.
		try {
			natSendEventMessage(bundle);
		} catch (Exception e) {
			sLog.e("Exception during sendMessage() call.", e);
		}
	}

	public void startLoggingIntoFile(final String filename) {
		// Opens the file off the UI thread; only the first successful call installs a writer,
		// later calls return without effect.
		AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				if (mFileLogWriter == null) {
					File logFile = new File(dataManager.getDefaultDataDirectory(), filename);
					FileOutputStream out = null;
					try {
						// Opened in append mode inside the default data directory, so earlier log
						// content is kept.
						out = new FileOutputStream(logFile, true);
						mFileLogWriter = new LogTextWriter(new OutputStreamWriter(out, "UTF8"));
						Log.addLogWriter(mFileLogWriter);
					} catch (IOException e) {
						// On failure the field is reset and the stream closed, so a later call can
						// try again.
						mFileLogWriter = null;
						if (out != null) {
							try {
								out.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						sLog.e("Failed to open log file for writing.");
					}
				}
				return null;
			}
			
		};
		async.execute();
	}
	
	public boolean isStarted() {
		return started;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Returns the device IMEI (International Mobile Equipment Identifier) as provided by the device info.
	 */
	public String getImei() {
		return mDeviceInfo.getImei();
	}

	/**
	 * Returns the device hw serial number as provided by the device info.
	 */
	public String getHwSerialNumber() {
		return mDeviceInfo.getHwSerial();
	}

	/**
	 * Returns the code read from the "package.dat" asset.
	 *
	 * <p>
	 * The whole content of the textual file is returned (including any newline character).
	 * </p>
	 * <p>
	 * If the asset is not available or cannot be read, the method returns an empty string.
	 * </p>
	 *
	 * @return package code, or an empty string
	 */
	public String getPackageCode() {
		AssetManager assets = getResources().getAssets();
		String result;
		try {
			InputStreamReader source = new InputStreamReader(assets.open("package.dat"));
			try {
				char buffer[] = new char[4096];
				StringBuilder sb = new StringBuilder();
				int count;
				while (-1 != (count = source.read(buffer))) {
					sb.append(buffer, 0, count);
				}
				result = sb.toString();
			} finally {
				try {
					source.close();
				} catch (Throwable t) {
					// ignore
				}
			}
		} catch (FileNotFoundException e) {
			result = "";
		} catch (IOException e) {
			sLog.e("Could not open asset \"package.dat\"", e);
			result = "";
		}
		return result;
	}

	public void setBacklight(final float pos) {
		if (activity != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
						// workarounding bad value
						if ((0.0f <= pos) && (0.10f > pos)) {
							lp.screenBrightness = 0.10f;
						} else {
							lp.screenBrightness = pos;
						}
						lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
						activity.getWindow().setAttributes(lp);
					} catch (NullPointerException e) {
						sLog.d(e.getMessage());
					}
				}
			});
		}
	}

	public int getBacklight() {
		// 255 is returned if the brightness setting cannot be read.
		int result = 255;
		try {
			// Needs an attached activity to reach the content resolver.
			result = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			sLog.e("getBacklight: SettingNotFoundException", e);
		} catch (Resources.NotFoundException e) {
			sLog.e("getBacklight: NotFoundException", e);
		}
		return result;
	}
	
	public int getBacklightMode(){
		int result = SCREEN_BRIGHTNESS_MODE_MANUAL;
		try {
			// The three-argument getInt returns the default instead of throwing when the key is
			// absent.
			result = Settings.System.getInt(activity.getContentResolver(), SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_MANUAL);
		} catch (Resources.NotFoundException e) {
			sLog.e("getBacklightMode: NotFoundException", e);
		}
		return result;
	}

	public String getFileVersion() {
		// Used as the mandatory data version and as the first part of the asset version string.
		return "5.0.53.1125-g56d898021b";
	}

	public void setApplicationStateChange(int state) {
		natApplicationStateChanged(state);
	}

	public boolean postRunnable(Runnable r) {
		return handler.post(r);
	}

	public String parseFileIntent(Intent intent) {
		String extractedFilename = "";
		// Only content URIs with the GPX MIME type are accepted; for other intents the result is
		// an empty string.
		if (intent.getData() != null && ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(intent.getData().getScheme()) && "application/gpx+xml".equalsIgnoreCase(intent.getType())) {
			extractedFilename = "file:/" + FileUtil.getPath(getApplicationContext(), intent.getData());
		}
		return extractedFilename;
	}

	public boolean checkGMapsIntent(Intent intent) {
		// Both the scheme and the host must match exactly; the comparisons are case-sensitive.
		return "http".equals(intent.getScheme()) && "maps.google.com".equals(intent.getData().getHost());
	}

	public String parseGMapsIntent(Intent intent) {
		Uri data = intent.getData(); // extract data from url
		String address = "";
		try {
			String str = data.getQueryParameter("daddr"); // extract destination string
			// A link with daddr=Prague yields geo:Prague; a missing daddr yields geo: alone, and
			// any exception leaves the empty string.
			address = "geo:" + (str == null ? "" : str);
		} catch (Exception e) {
			// do silent nothing
		}
		return address;
	}

	public void showGpsSettings() {
		Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(myIntent);
	}

	public String getApplicationName() {
		return getApplicationContext().getApplicationInfo().loadLabel(getPackageManager()).toString();
	}

	public int showRateDialog() {
		return showRateDialogEx(null);
	}

	protected int showRateDialogEx(String replace) {
		// 1 is returned if the message box throws before producing a result.
		int result = 1;
		try {
			result = messageBox(R.drawable.icon, this.getString(R.string.rate_title, getApplicationName()), this.getString(R.string.rate_message, getApplicationName()),
					getString(R.string.rate_now), getString(R.string.rate_no), getString(R.string.rate_later));
			sLog.d("Result from messagebox: " + result);
			switch (result) {
				case BlockingDialog.RESULT_POSITIVE:
					String packageName = getPackageName();
					try {
						String uri = replace;
						// A null replace argument selects the market URI for this package;
						// otherwise the given URI is opened as is.
						if (null == uri) uri = "market://details?id=" + packageName;
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
					} catch (ActivityNotFoundException e) {
						// Do this for some devices not supported market://
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			sLog.d(e.getMessage());
		}
		return result;
	}

	public void showExternApp(String packageName) {
		Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
		try {
			// A null launch intent means the package has no launchable activity, and it is handled
			// like a failed start.
			if (intent == null) throw new ActivityNotFoundException(packageName);
			activity.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			printErrorMessage("Activity " + packageName + " not found");
		}
	}

	public void setErrorMessageShown(boolean value) {
		errorMessageShown = value;
	}

	public void printErrorMessage(String message) {
		printErrorMessage(getName(), message);
	}
	
	public void printErrorMessage(String header, String message) {
		sLog.d(header + ": " + message);
		sLog.d("Starting sub-activity");
		try {
			// errorMessageShown is set only when starting the message box does not throw, which
			// then makes quitApp honour MESSAGE_BOX_QUIT only.
			MessageBoxActivity.showForResult(activity, MESSAGE_BOX_QUIT, header, message);
			errorMessageShown = true;
		} catch (Exception e) {
			sLog.d(e.getMessage());
		}
		sLog.d("Sub-activity should run now.");
	}

	public void reportCrash() {
		// NEW_TASK is required because the activity is started from the application context; the
		// pid tells the report activity which process crashed.
		Intent i = new Intent(this, CrashReportActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(Intent.ACTION_BUG_REPORT);
		i.putExtra("pid", android.os.Process.myPid());
		startActivity(i);
	}

	public void registerThreadUncaughtExceptions() {
		try {
			// Only the first registration captures the previous default handler, so later calls
			// cannot overwrite it with this object.
			if (null == systemUncaughtHandler) {
				systemUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
			}
			Thread thread = Thread.currentThread();
			// Applies to the calling thread only; other threads keep their own handlers.
			thread.setUncaughtExceptionHandler(this);
			sLog.d("Registering thread " + thread.getId());
		} catch (SecurityException e) {
			sLog.e("Registering unhandled exceptions failed.", e);
		}
	}

	public void unregisterThreadUncaughtExceptions() {
		try {
			Thread thread = Thread.currentThread();
			thread.setUncaughtExceptionHandler(systemUncaughtHandler);
		} catch (SecurityException e) {
			sLog.e("Unable to reset uncaught handler", e);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// The crash report activity is started first, then the default handler still receives the
		// exception so normal process termination follows.
		reportCrash();
		sLog.e("Uncaught exception reported on thread " + thread.getId(), throwable);
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, throwable);
	}

	private void enableGSensor() {
		if (activity != null) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	private void disableGSensor() {
		if (activity != null) {
			// Orientation comes from the view when one exists; otherwise from the INI value, with
			// unspecified replaced by landscape.
			if (view != null) {
				activity.setRequestedOrientation(view.getOrientation());
			} else {
				int orientation = getOrientationFromINI();
				if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				activity.setRequestedOrientation(orientation);
			}
		}
	}

	/**
	 * Returns false only when starting the service throws SecurityException.
	 */
	private boolean directSetNotificationServiceState(int state, String message) {
		boolean result = true;
		sLog.d("MainApplication to start notification service: " + this + " " + state + " " + message);
		Intent service = NotificationService.getServiceIntent(this, state, message);
		try {
			ComponentName name = startService(service);
			sLog.v("Sending status command to NotificationService: " + name.getClassName() + " state=" + state);
		} catch (SecurityException e) {
			sLog.e("Failed to start routing service", e);
			result = false;
		}
		return result;
	}

	private boolean setNotificationServiceState(final int state, final String message) {
		// The return value only reports whether the runnable was posted, not whether the service
		// started.
		return postRunnable(
				new Runnable() {
					@Override
					public void run() {
						directSetNotificationServiceState(state, message);
					}
				}
		);
	}

	private boolean terminateNotificationService(final int id) {
		return postRunnable(
				new Runnable() {
					@Override
					public void run() {
						// Always sends ACTION_QUIT with a fixed message; onCreate uses it to bring
						// the service down.
						directSetNotificationServiceState(NotificationService.ACTION_QUIT, "Terminated.");
					}
				}
		);
	}

	/**
	 * The reply is sent from the UI thread with the original serial and start time plus the time
	 * the reply was built.
	 */
	private boolean ping(final int serial, final long started) {
		sLog.d("Ping #" + serial + " received at " + System.currentTimeMillis());
		return postRunnable(
				new Runnable() {
					@Override
					public void run() {
						Bundle b = getEventMessage().getBundle(EventMessageType.PING);
						b.putLong("started", started);
						b.putLong("received", System.currentTimeMillis());
						b.putInt("serial", serial);
						sendEventMessage(b);
					}
				}
		);
	}

	private void memoryCheck() {
		Runtime r = Runtime.getRuntime();
		sLog.i("Java memory stats before GC> free: " + r.freeMemory() / 1024 + " kB  total: " + r.totalMemory() / 1024 + " kB  max:" + r.maxMemory() / 1024 + " kB ");
		// Stats are logged in kB before and after an explicit GC, and the GC duration is measured
		// with elapsedRealtime.
		long b = SystemClock.elapsedRealtime();
		r.gc();
		long a = SystemClock.elapsedRealtime();
		sLog.i("Java memory stats after GC> free: " + r.freeMemory() / 1024 + " kB  total: " + r.totalMemory() / 1024 + " kB  max:" + r.maxMemory() / 1024 + " kB " + " gc took " + (a - b) + " ms");
	}

	private void setSslTrustManager() {
        try {
        	SSLContext sc = SSLContext.getInstance("TLS");
        	// default trust managers, server certificates are verified
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            sLog.e("setSslTrustManager init error", e);
        }
	}
	
	/**
	 * Null title, text or button labels are left out of the dialog; the text is interpreted as
	 * HTML. The call blocks until the user picks a button.
	 */
	public int messageBox(int icon, String title, String text, String button1, String button2, String button3) throws InterruptedException {
		BlockingDialog.Builder builder = new BlockingDialog.Builder();

		switch (icon) {
			case DIALOG_ICON_INFO:
				builder.setIcon(android.R.drawable.ic_dialog_info);
				break;
			default:
				// any other value is passed on as an icon resource id
				builder.setIcon(icon);
		}

		if (title != null) {
			builder.setTitle(title);
		}
		if (text != null) {
			builder.setMessage(Util.spannedFromHtml(text));
		}
		if (button1 != null) {
			builder.setPositiveButton(button1);
		}
		if (button2 != null) {
			builder.setNegativeButton(button2);
		}
		if (button3 != null) {
			builder.setNeutralButton(button3);
		}

		BlockingDialog dialog = builder.create();
		return showMessageBox(dialog);
	}

	public int showMessageBox(BlockingDialog dialog) throws InterruptedException {
		FragmentActivity activity = this.activity;
		if (activity == null) {
			// -1 is returned when no activity is attached, so no dialog is shown.
			return -1;
		}
		return dialog.showAndWait(activity.getSupportFragmentManager(), "dialog");
	}

	public String getName() {
		return Config.APP_NAME;
	}

	public int getSystemVolume() {
		Object o = getSystemService(Context.AUDIO_SERVICE);
		// 15 is returned when the audio service is unavailable.
		if ((o == null) || !(o instanceof AudioManager))
			return 15;
		AudioManager audio = (AudioManager) o;
		// Uses the stream of the mixer control if one was created, otherwise the music stream.
		int streamType = (mixerControl != null) ? mixerControl.getStreamType() : AudioManager.STREAM_MUSIC;
		return audio.getStreamVolume(streamType);
	}
	
	public String getDeviceInfoString() {
		// Semicolon-separated manufacturer, model and Android release.
		return Build.MANUFACTURER + ";" + Build.MODEL + ";" + Build.VERSION.RELEASE;
	}
	
	public void openUrl(String url) {
		Uri uri = Uri.parse(url);
		startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	public boolean createSms(String number, String text) {
		boolean result = true;
		Uri uri = Uri.parse("sms:" + number);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The sms_body extra pre-fills the text in the messaging app; false is returned when no
		// app handles the intent.
		i.putExtra("sms_body", text);
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			sLog.e("Failed to create SMS: ActivityNotFoundException", e);
			result = false;
		}
		return result;
	}

	public boolean sendSms(String number, String text) {
		boolean result = true;
		try {
			SmsManager sm = SmsManager.getDefault();
			// Sends directly without user interaction; any exception is logged and reported as
			// false.
			sm.sendTextMessage(number, null, text, null, null);
		} catch (Exception e) {
			sLog.e("sendSms raised ", e);
			result = false;
		}
		return result;
	}

	public boolean isTrial() {
		return true;
	}

	public static int[] getAvailableLicenseTypes(File dataDirectory) {
		// A null directory is passed to native code as a null path.
		return natGetAvailableLicenseTypes(dataDirectory == null ? null : dataDirectory.toString());
	}

	public void setSoundStreamType(int streamType) {
		// Expects getMixerControl to have run and an activity to be attached, since both are used
		// without null checks.
		mixerControl.setStreamType(streamType);
		mTTS.setStreamType(streamType);
		activity.setSoundStreamControl(streamType);
	}

	public int getSoundStreamType() {
		return mixerControl.getStreamType();
	}

	public void refreshBatteryInfo() {
		Bundle b = getEventMessage().getBundle(EventMessageType.SYSTEM_EVENT);
		b.putString("action", Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver returns the last sticky battery intent without subscribing
		// to updates.
		Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		SystemBroadcastReceiver.parseBatteryChangedIntent(batteryIntent, b);
		sendEventMessage(b);
	}

	public boolean isWifiConnected() {
		return WifiUtil.checkWifi(this.getApplicationContext());
	}

	public String getDeviceLocalization() {
		sLog.i("Localization of the phone is " + Locale.getDefault().toString());
		return Locale.getDefault().toString();
	}

	public void copyMandatory() {
		// The current state is read before copying, because the copy step skips existing files
		// only while the data is current.
		mandatoryCurrent = isMandatoryDataCurrent();
		List<String> list = getMandatoryFileNames();
		if (null != list) copyMandatoryFilesIfNeeded(list, getMandatoryFilesDir());
		// The version stamp is rewritten only when the data was outdated and every copy succeeded,
		// so a failed copy is retried on the next run.
		if (!mandatoryCurrent && !mandatoryError) {
			try {
				deleteOldMandatory();
				writeDataFile(getMandatoryVersionFile(), getFileVersion());
			} catch (IOException e) {
				sLog.e("writeCurrentMandatory got IOException: ", e);
			}
		}
	}

	private File getMandatoryFilesDir() {
		// Precondition: the data manager must be loaded, otherwise IllegalArgumentException is
		// thrown.
		if (!dataManager.isLoaded()) throw new IllegalArgumentException("Directory for mandatory files were not set yet.");
		return new File(dataManager.getDefaultDataDirectory(), "mandatory");
	}

	private List<String> getMandatoryFileNames() {
		AssetManager assets = this.getAssets();
		List<String> list = null;
		try {
			list = new ArrayList<String>();
			String fullLanguage = null;
			String shortLanguage = null;
			String defLanguage = null;
			String[] mandatory;
			//Fonts
			mandatory = assets.list("fonts");
			for (int i = 0; i < mandatory.length; i++) {
				if (mandatory[i].endsWith(".ttf.lzma")) {
					list.add("fonts/" + mandatory[i]);
				}
			}
			//Skins
			mandatory = assets.list("skins");
			for (int i = 0; i < mandatory.length; i++) {
				if (mandatory[i].endsWith("mandatory.skin.lzma")) {
					list.add("skins/" + mandatory[i]);
				}
			}

			String currentLanguage = getDeviceLocalization();
			String fullLanguageName = currentLanguage + ".mo.lzma";
			// Assumes the locale string has at least two characters; for a locale cs_CZ the full
			// name is cs_CZ.mo.lzma and the short one cs.mo.lzma.
			String shortLanguageName = currentLanguage.substring(0,2) + ".mo.lzma";
			mandatory = assets.list("loc");
			for (int i = 0; i < mandatory.length; i++) {
				String tmp = "loc/" + mandatory[i];
				if (tmp.endsWith(fullLanguageName)) {
					fullLanguage = tmp;
				} else if (tmp.endsWith(shortLanguageName)) {
					shortLanguage = tmp;
				} else if (tmp.endsWith("en.mo.lzma")) {
					defLanguage = tmp;
				}
			}
			// At most one localization file is added: the full match wins over the short one,
			// which wins over English; with none of them no file is added.
			if (fullLanguage == null) {
				if (shortLanguage == null) {
					if (defLanguage != null) {
						list.add(defLanguage);
					}
				} else {
					list.add(shortLanguage);
				}
			} else {
				list.add(fullLanguage);
			}
			
		} catch (IOException e) {
			sLog.e("getMandatoryFileNames got IOException: ", e);
			// Any IOException discards the partial list, so copyMandatory copies nothing on that
			// run.
			list = null;
		}
		return list;
	}

	private File getMandatoryVersionFile() {
		File targetDirectory = getMandatoryFilesDir();
		File versionFile = new File(targetDirectory, "mandatory.version");
		return versionFile;
	}
	
	private File getAssetVersionFile() {
		File targetDirectory = getDataManager().getDefaultDataDirectory();
		File versionFile = new File(targetDirectory, "asset.version");
		return versionFile;
	}

	private boolean isMandatoryDataCurrent() {
		return isDataCurrent(getMandatoryVersionFile(), getFileVersion());
	}

	private boolean isAssetDataCurrent() {
		return isDataCurrent(getAssetVersionFile(), mAssetsVersion);
	}
	
	/**
	 * Returns true only when the file exists and its content, at most 256 characters read in one
	 * call, equals data exactly; a missing or unreadable file counts as outdated.
	 */
	private boolean isDataCurrent(File file, String data) {
		boolean result = false;
		FileReader reader = null;
		try {
			boolean exists = false;
			if (file.exists()) {
				exists = true;
				char[] fileData = new char[256];
				reader = new FileReader(file);
				int len = reader.read(fileData);
				reader.close();
				String dataFromFile = new String(fileData, 0, Math.max(len, 0));
				if (data.equals(dataFromFile)) {
					result = true;
					sLog.d(null, file.getName(), " data are up-to-date: ", data);
				} else {
					sLog.d(null, file.getName(), " data '", dataFromFile, "' are older than '", data, "'");
				}
			}
			if (!exists) {
				sLog.w("No " + file.getName() + " version found.");
			}
		} catch (IOException ex) {
			sLog.w("No " + file.getName() + " version found.", ex);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
				}
			}
		}
		return result;
	}

	private void deleteOldMandatory() {
		File bor = getFilesDir();
		// Everything in the internal files directory except names ending in ".ini" is removed,
		// directories recursively.
		File[] files = bor.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++ ) {
				if (!files[i].getName().endsWith(".ini")) {
					// the file was probably mandatory and should be deleted.
					if (files[i].isDirectory()) {
						// This is a dir, let's get all files in it.
						deleteDir(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
	}
	
	private boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {	 
	        String[] children = dir.list();
	        // Deletes depth-first and stops at the first child that cannot be deleted, returning
	        // false and leaving the rest in place.
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	
	    // The directory is now empty so delete it
	    return dir.delete();
	}

	private void writeDataFile(File file, String data) throws IOException {
		FileWriter writer = null;
		try {
			// The file is overwritten, not appended; on failure the writer is closed and the
			// exception rethrown to the caller.
			writer = new FileWriter(file);
			writer.write(data);
			writer.flush();
			writer.close();
			sLog.d("Written into " + file.getName() + " data " + data);
		} catch (IOException ex) {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ex1) {
				}
			}
			sLog.e("Writing data into " + file.getName() + " failed." + ex.getLocalizedMessage());
			throw ex;
		}
	}

	/**
	 * An IOException part-way through returns the files collected so far. Every entry under maps
	 * is taken, while fonts, localization files and the POI skin are filtered by name.
	 */
	private List<String> getAssetFiles() {
		AssetManager assets = this.getAssets();
		List<String> list = new ArrayList<String>();
		try {
			String[] mandatory;
			//Fonts
			mandatory = assets.list("fonts");
			for (int i = 0; i < mandatory.length; i++) {
				if (mandatory[i].endsWith(".ttf.lzma")) {
					list.add("fonts/" + mandatory[i]);
				}
			}
			//TTS languages
			mandatory = assets.list("loc/tts");
			for (int i = 0; i < mandatory.length; i++) {
				if (mandatory[i].endsWith(".mo.lzma")) {
					list.add("loc/tts/" + mandatory[i]);
				}
			}
			//Languages
			mandatory = assets.list("loc");
			for (int i = 0; i < mandatory.length; i++) {
				if (mandatory[i].endsWith(".mo.lzma")) {
					list.add("loc/" + mandatory[i]);
				}
			}
			//Maps
			mandatory = assets.list("maps");
			for (int i = 0; i < mandatory.length; i++) {
				list.add("maps/" + mandatory[i]);
			}
			//Skins
			mandatory = assets.list("skins");
			for (int i = 0; i < mandatory.length; i++) {
				if (mandatory[i].equals("poi.skin.lzma")) {
					list.add("skins/" + mandatory[i]);
				}
			}
		} catch (IOException e) {
			sLog.e("Copy data got IOException: ", e);
		}
		return list;
	}
	
	public String getAssetBestSkinFile() {
		String result = null;
		try {
			String bestSkin = natGetBestSkinName();
			AssetManager assets = this.getAssets();
			String mandatory[];
			mandatory = assets.list("skins");
			for (int i = 0; i < mandatory.length; i++) {
				// A skin whose file name starts with the best skin name wins immediately;
				// otherwise the ranked candidates are tried in order and the first one with a
				// matching file is taken. Null means no skin matched.
				if (mandatory[i].startsWith(bestSkin)) {
					sLog.i("Selected best skin to unpack: " + bestSkin);
					result = "skins/" + mandatory[i];
					return result;
				}
			}
			String found[] = natGetBestMatchingSkins();
			if (null != found) {
				outer:
				for (int f = 0; f < found.length; f++) {
					for (int i = 0; i < mandatory.length; i++) {
						if (mandatory[i].startsWith(found[f])) {
							sLog.i("Found closest skin available in apk to unpack: " + found[f]);
							result = "skins/" + mandatory[i];
							break outer;
						}
					}
				}
			}
		} catch (IOException e) {
			sLog.e("Copy data got IOException: ", e);
		}
		return result;
	}

	public boolean prepareAssetFilesToCopy() {
		File dataDirectory = getDataManager().getDefaultDataDirectory();
		if (!dataDirectory.exists())
			return false;
		List<String> list = getAssetFiles();
		AssetManager assets = this.getAssets();
		String skin = getAssetBestSkinFile();
		if (null != skin) {
			list.add(skin);
			// The chosen skin is part of the version string, so choosing a different skin makes
			// the stored asset version differ and forces re-extraction.
			mAssetsVersion = getFileVersion() + ";" + skin;
		} else {
			mAssetsVersion = getFileVersion();
		}
		// Read once before the loop; a file is skipped only if the version matches and its target
		// already exists.
		boolean isCurrent = isAssetDataCurrent();
		natAssetExtractorSetApkPath(getPackageResourcePath());
		String filename;
		try {
			for (String file : list) {
				File targetDirectory;
				filename = file;
				// For loc/tts/cs.mo.lzma the target is loc/tts/cs.mo inside the data directory,
				// and loc/tts/cs.mo is passed on as the extractor's period argument.
				int index = filename.lastIndexOf('/');
				int periodIndex = filename.lastIndexOf(".lzma");
				if (index > 0 ) {
					targetDirectory = new File(dataDirectory, filename.substring(0, index));
				} else {
					targetDirectory = dataDirectory;
				}
				targetDirectory.mkdirs();
				File targetFile = new File(targetDirectory, filename.substring(index + 1, periodIndex));
				if (isCurrent && targetFile.exists()) {
				} else {
					// openFd works only on assets stored uncompressed in the APK; the offset and
					// length locate the entry inside the package file, whose path was given to the
					// extractor just before.
					AssetFileDescriptor afd = assets.openFd(file);
					long offset = afd.getStartOffset();
					long length = afd.getLength();
					afd.close();
					natAssetExtractorAddFile(offset, length, targetFile.getAbsolutePath(), filename.substring(0, periodIndex));
				}
			}
		} catch (IOException e) {
			sLog.e("Error while accessing AssetFileDescriptor.", e);
			// Returns false if any descriptor cannot be opened; entries queued before the failure
			// stay queued.
			return false;
		}
		return true;
	}

	private void copyMandatoryFilesIfNeeded(List<String> list, File dataDir) {
		File targetDirectory = null;
		File targetFile = null;
		AssetManager assets = this.getAssets();
		String filename = null;
		String apkPath = getPackageResourcePath();
		try {
			// Each file is extracted synchronously by native code from its offset and length in
			// the APK; the first failure ends the loop.
			for(String name : list) {
				filename = name;
				if ( filename.lastIndexOf('/') > 0 ) {
					targetDirectory = new File(dataDir, filename.substring(0, filename.lastIndexOf('/')));
				} else {
					targetDirectory = dataDir;
				}
				targetDirectory.mkdirs();
				targetFile = new File(targetDirectory, filename.substring(filename.lastIndexOf('/') + 1, filename.lastIndexOf(".lzma")));
				if (targetFile.exists() && mandatoryCurrent) {
					sLog.d("Mandatory file " + filename + " is recent.");
					continue;
				}
				sLog.d("Copying mandatory file " + filename + " to " + targetDirectory);
				AssetFileDescriptor afd = assets.openFd(filename);
				long offset = afd.getStartOffset();
				long length = afd.getLength();
				afd.close();
				if (!natExtractFileFromApk(apkPath, offset, length, targetFile.getAbsolutePath())) {
					throw new IOException("Extraction failed");
				}
			}
			targetFile = null;
		} catch (IOException e) {
			sLog.e("Copy of file " + filename + " to mandatory failed.", e);
			// The file being written when the failure happened is deleted so a partial copy is not
			// mistaken for a complete one later.
			if (targetFile != null) {
				if (targetFile.exists())
					targetFile.delete();
			}
			mandatoryError = true;
		}
	}
	
	public boolean getMandatoryCopyError() {
		return mandatoryError;
	}

	public void sendMessage(String subject, String body) {
		// ACTION_SEND with plain text lets the user pick any app that shares text; NEW_TASK is
		// needed when starting from the application context.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setType("text/plain");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(i);
	}

	public void eventTrack(String category, String action, String label) {
		// Events are dropped when no tracker was created in onCreate.
		if (mGATracker != null) {
			sLog.d("GA event tracking category: " + category + " action: " + action + " label: " + label); 
			mGATracker.TrackEvent(category, action, label);
		}
	}
	
	public void screenNameTrack(String screenName) {
		// Only logs the screen name.
		sLog.d("TODO: NOT IMPLEMENTED Screen name tracking: " + screenName);
	}

	public void processStartingIntent() {
		// Replays the activity's launch intent through the same path as later intents; requires an
		// attached activity.
		activity.onNewIntent(activity.getIntent());
	}

	public void onAssetExtractionDone(boolean success) {
		// The asset version is stamped only after a successful extraction, so after a failure
		// isAssetDataCurrent stays false and every file is queued again next time.
		if (success) {
			if (mAssetsVersion != null) {
				try {
					writeDataFile(getAssetVersionFile(), mAssetsVersion);
				} catch (IOException e) {
					sLog.e("Cannot write asset version file, got IOException: ", e);
				}
			}
		}
	}

}
