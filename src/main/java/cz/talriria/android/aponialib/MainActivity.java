/*
 * The activity hosts the native-backed application: it registers itself with the MainApplication
 * singleton and then either only logs the storage paths (for a launch carrying the
 * "CreateAppFilesDirectories" extra) or builds a MainView and loads the data directory. Lifecycle
 * callbacks pass state changes and event messages to the application. Key, touch, focus and
 * save/restore events are packed into Bundles and sent through sendEventMessage. onActivityResult
 * drives data-card selection and quitting, then passes every result on to registered listeners.
 * New intents go first to the optional scanner; otherwise they become a file name, a map location
 * or a raw data string for the native side.
 */
package cz.talriria.android.aponialib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cz.talriria.android.aponialib.audio.AbstractMixerControl;
import cz.talriria.android.aponialib.compat.Orientation;
import cz.talriria.android.aponialib.data.DataManager;
import cz.talriria.android.aponialib.data.mmc;
import cz.talriria.android.aponialib.util.Config;
import cz.talriria.android.aponialib.util.IScanning;
import cz.talriria.android.aponialib.util.ScanningFactory;

import java.io.File;
import java.util.Set;

public class MainActivity extends FragmentActivity {
	/**
	 * Application singleton assigned in onCreate; the other lifecycle and input callbacks
	 * dereference it, so they rely on onCreate having run first.
	 */
	protected MainApplication application;

	/**
	 * Request codes checked in onActivityResult; MSG_SELECT_MMC is also the code passed to
	 * MmcListActivity.createDataDirectory when no data directory exists.
	 */
	static final int MSG_BOX_ERROR = 1;
	static final int MSG_SELECT_MMC = 2;

	protected final static Log sLog = new Log(MainActivity.class
			.getSimpleName());

	private MainView borView;

	/**
	 * Dialog id built by onCreateDialog and shown from onCreate when the application reports a
	 * failed mandatory copy.
	 */
	static final int DIALOG_MANDATORY_ERROR = 1;

	// Last dialog created by onCreateDialog().
	private Dialog createdDialog;

	// Save touch position to detect small movement.
	private float oldX = 0;
	/**
	 * Last touch position sent to the application, updated on ACTION_DOWN and on each MOVE past
	 * the threshold, so the 5-pixel test measures from the last sent point, not the previous
	 * event.
	 */
	private float oldY = 0;

    /**
     * Stays null unless Config.SCANNING_CODES is on and the factory returns an instance; each use
     * below checks for null.
     */
    private IScanning mScanning = null;

	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		sLog.d("MainActivity.onActivityResult(): req " + requestCode + " res "
				+ resultCode);

		super.onActivityResult(requestCode, resultCode, data);

		// A result for the error box quits whatever its result code; a successful card selection
		// retries loadDataManager, and any other selection result quits.
		if (MSG_BOX_ERROR == requestCode) {
			application.quitApp(MainApplication.MESSAGE_BOX_QUIT);
		} else if (MSG_SELECT_MMC == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				loadDataManager();
			} else {
				application.quitApp(MainApplication.MESSAGE_BOX_QUIT);
			}
		}
		// Listeners are notified for every request code, including the two handled above, even
		// after quitApp was requested.
		mActivityResults.notifyActivityResult(requestCode, resultCode, data);
	}

	/**
	 * ActivityResultListener callbacks subject for this class. We can
	 * register and unregister ActivityResultListeners.
	 */
	private ActivityResultSubject mActivityResults = new ActivityResultSubject();

	/**
	 * Register an ActivityResultListener for [onActivityResult()] callbacks.
	 *
	 * @param listener
	 *            listener to register
	 */
	public void registerActivityResultListener(ActivityResultListener listener) {
		mActivityResults.registerListener(listener);
	}

	/**
	 * Unregister an ActivityResultListener for [onActivityResult()] callbacks.
	 *
	 * @param listener
	 *            listener to unregister
	 */
	public boolean unregisterActivityResultListener(
			ActivityResultListener listener) {
		return mActivityResults.unregisterListener(listener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sLog.d("MainActivity::OnCreate()");
		sLog.d("  Intent: " + getIntent().toString());
		sLog.d("  Intent: " + getIntent().getComponent().getClassName());

		super.onCreate(savedInstanceState);

		// Must run before setContentView, which happens later in initView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
								| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);



		// The activity is registered before any branch below, because initView and loadDataManager
		// call back into the application.
		application = MainApplication.getInstance();
		application.setActivity(this);

		// This launch only loads the data manager and logs the cards and default directory at
		// warning level; no view is created and the volume, dialog and scanner setup below is
		// skipped.
		if (getIntent().hasExtra("CreateAppFilesDirectories")) {

			// Prepare file system directories.
			DataManager dataMgr = application.getDataManager();
			dataMgr.load();

			String filesDir = dataMgr.getDefaultDataDirectoryPath();
			Set<mmc> cards = dataMgr.getExternalStoragePaths();

			for (mmc card : cards) {
				if (card.getType() == DataManager.DataDirectoryType.SD)
					sLog.w("CreateAppFilesDirectories:sd:" + card.getPath());
				else
					sLog.w("CreateAppFilesDirectories:other:" + card.getPath());
			}
			if (filesDir != null)
				sLog.w("CreateAppFilesDirectories:default:" + filesDir);
			sLog.w("CreateAppFilesDirectories:done:" + Config.DEFAULT_DIR);

		} else {
			// With isStarted() true, only the view and orientation are rebuilt; otherwise
			// loadDataManager decides whether a view can be created now or a directory must be
			// chosen first. initAutoRotation runs only on the first branch.
			if (application.isStarted()) {
				// Prepare and start a new application.
				initView();
				initAutoRotation();
			} else {
				// Check for available directories and link files on re-start.
				loadDataManager();
			}

			// Checked after loadDataManager, which may have called copyMandatory; when the flag is
			// set, only the error dialog is shown and no volume stream or scanner is set up.
			if (application.getMandatoryCopyError()) {
				showDialog(DIALOG_MANDATORY_ERROR);
			} else {
				// Configure the system volume behaviour. This is very important,
				// because
				// without it,
				// a crash in the middle of application initialization means, that
				// the audio
				// mixer may be in a bad state and the user would not be able to
				// use the volume keys
				// to adjust volume (and would not be aware of any problems). So,
				// as as soon as
				// possible,
				// we instruct the system to use stream of our chosing when
				// "volume"
				// is adjusted by the user.
				application.setApplicationStateChange(ApplicationStateChange.CREATED);
				setVolumeControlStream(AbstractMixerControl.STREAM_TYPE);

                // The scanner is created only here. A scan in the launch intent is processed at
                // once, and onResume checks getIntent() again.
                if (Config.SCANNING_CODES) {
                    mScanning = ScanningFactory.createScanning(this);
                    if (mScanning != null)
                        if (mScanning.isScannedIntent(getIntent()))
                            mScanning.process(getIntent());
                }
			}
		}
	}



	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Only DIALOG_MANDATORY_ERROR yields a dialog; any other id returns null.
		switch (id) {
			case DIALOG_MANDATORY_ERROR:
				dialog = new AlertDialog.Builder(this)
						.setMessage(
								"Unable to extract data to device storage."
										+ " This might be due to insufficient device storage space.")
						.setNeutralButton(R.string.close_action,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface di, int i) {
										MainActivity.this.finish();
									}
								}).create();
				// Both the close button and any other dismissal finish the activity, so the user
				// cannot continue past the error.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						MainActivity.this.finish();
					}
				});
				createdDialog = dialog;
				break;
			default:
				break;
		}
		return dialog;
	}

	/**
	 * Show/hide fullscreen.
	 */
	public void setWindowFullscreen(boolean fullscreen) {
		if (fullscreen) {
			getWindow()
					.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Makes a new MainView the content and requests focus so key events reach it, then hands the
	 * view to the application; called from onCreate and from loadDataManager.
	 */
	private void initView() {
		borView = new MainView(this, application);
		setContentView(borView);
		borView.requestFocusFromTouch();

		application.setView(borView);
	}

	private void loadDataManager() {
		DataManager dataManager = application.getDataManager();

		// Runs only while the data manager is unloaded. An existing default directory leads to the
		// mandatory copy, a view and the native start. Directories that exist without a usable
		// default report "not writeable". With none at all, the card selection activity is
		// launched, and its result returns as MSG_SELECT_MMC.
		if (!dataManager.isLoaded()) {
			dataManager.load();
			File dataDirectory = dataManager.getDefaultDataDirectory();
			if (null != dataDirectory && dataDirectory.exists()) {
				application.copyMandatory();
				initView();
				application.startNativeApplicationIfReady();
			} else if (dataManager.getDataDirectoryCount() > 0) {
				application.printErrorMessage(getString(R.string.data_dir_not_writeable));
			} else {

				try {
					MmcListActivity.createDataDirectory(this, MSG_SELECT_MMC);
				} catch (ActivityNotFoundException aExc) {
					application.printErrorMessage(getString(R.string.data_dir_not_found));
				}
			}
		}
	}

	/**
	 * overridden virtual functions
	 */
	public void onStart() {

		application.setApplicationStateChange(ApplicationStateChange.STARTED);
		super.onStart();
	}

	protected void onResume() {
		sLog.d("MainActivity::onResume()");

		application.setApplicationStateChange(ApplicationStateChange.RESUMED);

		super.onResume();

		// Enable TTS.
		application.getTTS().onResume();

        if (mScanning != null) {
            mScanning.onResume();
            // getIntent() is re-examined on every resume; it still returns the launch intent,
            // because onNewIntent does not call setIntent.
            if (mScanning.isScannedIntent(getIntent()))
                mScanning.process(getIntent());
        }

    }

	protected void onPause() {
		sLog.d("MainActivity::onPause()");


		application.setApplicationStateChange(ApplicationStateChange.PAUSED);

        if (mScanning != null)
            mScanning.onPause();

		super.onPause();
	}

	protected void onStop() {

		// The pause event goes to native code from onStop, not from onPause.
		application.sendEventMessage(EventMessageType.BOR_APP_PAUSE);
		application.setApplicationStateChange(ApplicationStateChange.STOPPED);

		super.onStop();
	}



	protected void onDestroy() {
		sLog.d("MainActivity::onDestroy()");
		application.sendEventMessage(EventMessageType.BOR_APP_DESTROY);

		// Clears the application's references so the singleton keeps neither this activity nor its
		// view after destruction.
		application.setActivity(null);
		application.setView(null);

		application.setApplicationStateChange(ApplicationStateChange.DESTROYED);

		super.onDestroy();
	}

	public void initAutoRotation() {
		// An INI auto-rotation value of 1 locks the current orientation until the application is
		// initialized, then follows the sensor; any other value applies the INI orientation.
		if (application.getAutoRotationFromINI() == 1) {
			if (!application.isInitialized()) {
				final int o = Orientation.getCurrentOrientation(this);
				setRequestedOrientation(o);
			} else // application is initialized and running
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			final int o = application.getOrientationFromINI();
			setRequestedOrientation(o);
		}
	}

	private void saveAutoRotationToStateBundle(Bundle outState) {
		// Stored under "autoRotate" and "orientation"; onRestoreInstanceState below does not read
		// these keys.
		outState.putInt("autoRotate", application.getAutoRotationFromINI());
		outState.putInt("orientation", getRequestedOrientation());
		sLog.d("saveAutoRotation autoRotate: "
				+ application.getAutoRotationFromINI()
				+ " orientation: " + getRequestedOrientation());
	}


	public void onNewIntent(Intent pIntent) {

        // Order of precedence: scanner, then a non-empty parsed file name, then a map intent, then
        // a non-empty raw data string; an intent matching none of these is ignored.
        if (mScanning != null && mScanning.isScannedIntent(pIntent)) {
            mScanning.process(pIntent);
        } else {
            String filename = application.parseFileIntent(pIntent);

            if (filename != null && !filename.equals(""))
                application.natNewIntent(filename);
            else if (application.checkGMapsIntent(pIntent))
                application.natNewIntent(application.parseGMapsIntent(pIntent));
            else if (pIntent.getDataString() != null && !"".equals(pIntent.getDataString()))
                application.natNewIntent(pIntent.getDataString());
        }


	}

	public void onWindowFocusChanged(boolean hasFocus) {
		sLog.d("onWindowFocusChanged: "+hasFocus);

		// Gets the Bundle for this event type from the event message, adds the "focus" flag and
		// sends it.
		Bundle aBundle =  application.getEventMessage().getBundle(
				EventMessageType.WINDOW_FOCUS_CHANGED);
		aBundle.putBoolean("focus", hasFocus);
		application.sendEventMessage(aBundle);
		super.onWindowFocusChanged(hasFocus);
	}

	protected void onSaveInstanceState(Bundle outState) {
		sLog.d("onSaveInstanceState");

		application.sendEventMessage(EventMessageType.SAVE_STATE);
		saveAutoRotationToStateBundle(outState);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		sLog.d("onRestoreInstanceState");
		application.sendEventMessage(EventMessageType.RESTORE_STATE);
		super.onRestoreInstanceState(savedInstanceState);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are forwarded before the framework handles them, and the framework's result is
		// returned unchanged.
		sendKeyEventToNative(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		sendKeyEventToNative(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	private void sendKeyEventToNative(int keyCode, KeyEvent event) {
		logKeyEvent(keyCode, event);
		Bundle bundle = getBundleFromKeyEvent(keyCode, event);
		application.sendEventMessage(bundle);
	}

	private void logKeyEvent(int keyCode, KeyEvent event) {
		sLog.v(EventMessageType.fromKeyEvent(event).name()
				+ ": " + keyCode
				+ " character: " + event.getUnicodeChar()
				+ " metaState: " + event.getMetaState()
				+ " eventTime: " + event.getEventTime()
				+ " isSystem: " + event.isSystem());
	}

	private Bundle getBundleFromKeyEvent(int keyCode, KeyEvent event) {
		Bundle bundle = new Bundle();
		// The native side reads "type", "keyCode", "character", "metaState", "eventTime" and
		// "isSystem" from this Bundle.
		bundle.putInt("type", EventMessageType.fromKeyEvent(event).getCode());
		bundle.putInt("keyCode", keyCode);
		bundle.putInt("character", event.getUnicodeChar());
		bundle.putInt("metaState", event.getMetaState());
		bundle.putLong("eventTime", event.getEventTime());
		bundle.putBoolean("isSystem", event.isSystem());
		return bundle;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		long downTime = ev.getDownTime();
		long eventTime = ev.getEventTime();
		final float rawX = ev.getRawX();
		final float rawY = ev.getRawY();

		Bundle b = application.getEventMessage().getBundle(
				EventMessageType.TOUCH_EVENT);
		b.putInt("action", action);
		b.putFloat("rawX", rawX);
		b.putFloat("rawY", rawY);
		b.putLong("downTime", downTime);
		b.putLong("eventTime", eventTime);

		// getAction() is not masked, so pointer-down/up and cancel events match no case and are
		// not sent; super's result is always returned, so forwarding never consumes an event.
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				application.sendEventMessage(b);

				oldX = rawX;
				oldY = rawY;
				sLog.d("onTouchEvent: " + action + " rawX: " + rawX
						+ " rawY: " + rawY + " downTime: " + downTime
						+ " eventTime: " + eventTime);
				break;
			case MotionEvent.ACTION_UP:
				application.sendEventMessage(b);
				sLog.d("onTouchEvent: " + action + " rawX: " + rawX
						+ " rawY: " + rawY + " downTime: " + downTime
						+ " eventTime: " + eventTime);
				break;
			case MotionEvent.ACTION_MOVE:
				// send only when moved by more than a few pixels
				int dx = Math.abs((int) (rawX - oldX));
				int dy = Math.abs((int) (rawY - oldY));
				if (dx > 5 || dy > 5) {
					application.sendEventMessage(b);
					sLog.d("onTouchEvent: " + action + " rawX: " + rawX
							+ " rawY: " + rawY + " downTime: " + downTime
							+ " eventTime: " + eventTime);
					oldX = rawX;
					oldY = rawY;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	public void setSoundStreamControl(int streamType) {
		setVolumeControlStream(streamType);
	}
}
