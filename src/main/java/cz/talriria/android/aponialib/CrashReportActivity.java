/*
 * Shows a crash report screen that waits for the crashed process to exit, captures the recent
 * system log and lets the user save, view, mail, delete or annotate a report. onCreate disables
 * the buttons, reads the crashed pid from the launching intent and polls /proc on a main-looper
 * Handler. When the process is gone or the retries run out, LogDumper runs logcat on a background
 * thread into a private file and posts its status back through the same Handler. onLogDumpFinished
 * then re-enables the buttons and writes a report to the data directory: a header with device,
 * version and user text, followed by the dumped log. savedLog keeps that report for the later
 * delete and append actions.
 */
package cz.talriria.android.aponialib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CrashReportActivity extends Activity
{
	private static final String LOG_TAG = "Bor-bugreporter";
	private static final String BUGS_EMAIL = "bugs@crashreports.example";
	private static final String OUTPUT_LOG_FILE = "logcat.log";
	/**
	 * Passed to logcat as "-t", so only the last 500 lines are dumped.
	 */
	private static final int LOG_LINE_NUMBER = 500;
	/**
	 * With a 100 ms delay, 50 retries wait at most about 5 seconds before the log is dumped
	 * anyway.
	 */
	private static final int PID_WAIT_RETRIES = 50;
	private static final int PID_WAIT_DELAY = 100;

	// Handler
	private static final int LOG_DUMP_OK = 1;
	/**
	 * Status codes posted from LogDumper to onLogDumpFinished; only LOG_DUMP_OK re-enables the
	 * buttons and saves a report.
	 */
	private static final int LOG_DUMP_FAILED_OPEN = 2;
	private static final int LOG_DUMP_FAILED_WRITE = 3;

	private Button deleteBtn;
	private Button mailBtn;
	private Button logBtn;
	private Button appendBtn;

	private ProgressDialog progress;
	private TextView detailView;
	private TextView describeEditText;
	/**
	 * The report written to the data directory; null until a save succeeds, and reset to null when
	 * a save fails.
	 */
	private File savedLog;
	private Handler handler;

	/**
	 * Returns true only when the current process is not the crash report process and the package
	 * manager resolves an activity for this class.
	 */
	public static boolean isEnabled(final Context context)
	{
		boolean result = !isCrashReportProcess();
		if (result)
		{
			Intent intent = new Intent(context, CrashReportActivity.class);
			PackageManager pm = context.getPackageManager();
			ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
			result = (resolveInfo != null);
		}
		return result;
	}

	/**
	 * Returns true if this process is CrashReportActivity process.
	 */
	private static boolean isCrashReportProcess()
	{
		boolean result = false;
		try
		{
			// The process name appears in /proc/self/cmdline, so a process started with the
			// ":crashReport" suffix is recognised here; any read error leaves the result false.
			FileReader reader = new FileReader("/proc/self/cmdline");
			char[] str = new char[1024];
			reader.read(str);
			// Only the first 1024 chars are read; the unfilled tail of the buffer holds zero
			// chars, which do not affect the substring check.
			result = String.valueOf(str).contains(":crashReport");
			reader.close();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Check for crash report process ended with error", e);
		}
		Log.v(LOG_TAG, "This process is crash wizard: " + result);

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Uncaught exceptions are not reported from the crash report screen itself.
		MainApplication.getInstance().unregisterThreadUncaughtExceptions();

		setContentView(R.layout.crashreport);
		// Cleared at start so delete and append report "nothing" until a save has succeeded.
		savedLog = null;

		final String info = getEnvironmentDescription();
		detailView = (TextView) findViewById(R.id.DetailsTextView);
		detailView.setText(info);
		describeEditText = (TextView) findViewById(R.id.crash_describe_edit_text);

		deleteBtn = (Button) findViewById(R.id.deleteButton);
		deleteBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onDeleteClicked();
			}
		});

		mailBtn = (Button) findViewById(R.id.sendMailButton);
		mailBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onEmailClicked();
			}
		});

		logBtn = (Button) findViewById(R.id.logButton);
		logBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onShowLogClicked();
			}
		});

		appendBtn = (Button) findViewById(R.id.appendButton);
		appendBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onAppendDescriptionClicked();
			}
		});

		// Handler shared between self and logDumper
		handler = new Handler(this.getMainLooper());

		// Buttons are not usable until dump is finished.
		setButtonsEnabled(false);

		// Find id and wait for finish of crashed process.
		int pid = getCrashedPid();
		Log.i(LOG_TAG, "Waiting for crashed process " + pid);
		// The same dialog is retitled by startLogDumping and dismissed by onLogDumpFinished, so it
		// must exist before polling starts.
		progress = ProgressDialog.show(this, "Waiting", "Waiting for process to finish...");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Polling runs on the handler; startLogDumping is reached only through
		// waitForProcessToDie.
		waitForProcessToDie(pid, PID_WAIT_RETRIES);
	}

	@Override
	public void onDestroy()
	{
		// Remove the temporary log file
		deleteFile(OUTPUT_LOG_FILE);
		super.onDestroy();
	}


	public String getEnvironmentDescription()
	{
		String device = getDeviceDescription();
		String application = getApplicationVersion();
		return device + "\n" + application;
	}

	public static String getLocationProviderDescription(final LocationProvider provider)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Name: ").append(provider.getName());
		sb.append(" accuracy: ").append(provider.getAccuracy());
		sb.append(" power: ").append(provider.getPowerRequirement());
		sb.append(" bearing: ").append(provider.supportsBearing());
		sb.append(" speed: ").append(provider.supportsSpeed());
		return sb.toString();
	}

	public static String getLocationManagerDescription(final LocationManager locationManager)
	{
		StringBuilder sb = new StringBuilder();
		List<String> providers = locationManager.getAllProviders();
		sb.append(" providers available: ").append(providers.toString());


		// Null when the device has no GPS provider; the text then ends with an empty "GPS info"
		// section.
		LocationProvider provider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
		sb.append("\n GPS provider active: ").append(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

		sb.append("\n GPS info:\n");
		if (provider != null)
		{
			sb.append(getLocationProviderDescription(provider));
		}

		return sb.toString();
	}

	public String getDeviceDescription()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getText(R.string.device_manufacturer)).append(": ").append(Build.MANUFACTURER).append("\n");
		sb.append(getText(R.string.device_type)).append(": ").append(Build.MODEL).append("\n");
		sb.append(getText(R.string.device_version)).append(": ").append(Build.VERSION.RELEASE).append("\n");

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		sb.append("LocationManager state: ");
		sb.append(getLocationManagerDescription(locationManager));

		return sb.toString();
	}

	public String getApplicationVersion()
	{
		return MainApplication.getInstance().getFileVersion();
	}

	public void startLogDumping()
	{
		progress.setTitle("Reading");
		progress.setMessage("Reading userspace log...");

		// The dump runs off the main thread; its result comes back only as a Runnable posted to
		// handler.
		Thread logDumper = new Thread(new LogDumper(handler, OUTPUT_LOG_FILE));
		logDumper.start();
	}

	private void waitForProcessToDie(final int pid, final int retry)
	{
		File proc = new File("/proc");
		final File piddir = new File(proc, String.valueOf(pid));
		// Stops waiting when the pid is 0 (no "pid" extra), when the retries are used up or when
		// /proc/<pid> no longer exists. For example, with pid 1234 still alive it reposts with
		// retry 49, 48 and so on every 100 ms, and at retry 0 it dumps regardless.
		if (pid == 0 || retry == 0 || !piddir.exists())
		{
			startLogDumping();
		}
		else
		{
			// postDelayed keeps the main thread free between checks instead of sleeping on it.
			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					waitForProcessToDie(pid, retry - 1);
				}
			}, PID_WAIT_DELAY);
		}
	}

	private File getLogFile()
	{
		return getFileStreamPath(OUTPUT_LOG_FILE);
	}

	private Uri getLogUri()
	{
		File file = getLogFile();
		Uri uri = Uri.fromFile(file);
		return uri;
	}

	private int getCrashedPid()
	{
		int result = 0;
		Intent starter = getIntent();
		if (starter != null)
		{
			Bundle extras = starter.getExtras();
			if (extras != null)
			{
				// Bundle.getInt returns 0 when the key is absent, which waitForProcessToDie treats
				// as "don't wait".
				result = extras.getInt("pid");
			}
		}
		return result;
	}

	private String getCurrentLogName()
	{
		// The time uses hyphens rather than colons, so the timestamp forms a plain file name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
		String fileName = "bor-crash-" + sdf.format(new Date()) + ".log";
		return fileName;
	}

	/**
	 * Copies in 8 KB chunks until read returns -1; neither stream is closed here, so the caller
	 * owns both.
	 */
	private static void copyStreams(final InputStream in, final OutputStream out) throws IOException
	{
		final int size = 8192;
		byte[] buffer = new byte[size];
		while (true)
		{
			int count = in.read(buffer);
			if (count < 0)
			{
				break;
			}
			out.write(buffer, 0, count);
		}
	}

	private void createLogDescription(final OutputStream outStream)
	{
		// The writer wraps the caller's stream and is only flushed, not closed, so the caller
		// decides when the stream ends.
		PrintWriter writer = new PrintWriter(outStream);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mmZ");

		writer.println();
		writer.println("Crash occured at " + sdf.format(new Date()));
		writer.println("Device is:");
		writer.println(getDeviceDescription());

		writer.println();
		writer.println("Software version is:");
		writer.println(getApplicationVersion());

		writer.println();
		writer.println("User description:");
		writer.println(describeEditText.getText());

		writer.println();
		writer.flush();
	}

	private static void copyFile(Context context, final String srcFiles, final OutputStream out) throws IOException,
			FileNotFoundException
	{
		// Reads the private dump file through openFileInput and closes only this input; the caller
		// closes out.
		BufferedInputStream in = new BufferedInputStream(context.openFileInput(OUTPUT_LOG_FILE));
		try
		{
			copyStreams(in, out);
		}
		finally
		{
			in.close();
		}
	}

	private boolean saveOutputLog(final File logFile)
	{
		Log.d(LOG_TAG, "Saving log to file " + logFile.getPath());
		try
		{
			// The first open truncates or creates the file for the header; it is closed and
			// reopened in append mode so the dump follows the header.
			OutputStream out = new BufferedOutputStream(new FileOutputStream(logFile));
			createLogDescription(out);
			out.close();

			OutputStream appendOut = new BufferedOutputStream(new FileOutputStream(logFile, true));
			try
			{
				copyFile(this, OUTPUT_LOG_FILE, appendOut);
			}
			finally
			{
				appendOut.close();
			}

			Log.d(LOG_TAG, "Log saved successfully.");
			return true;
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so this handler must stay before
			// the general one to report the open failure separately.
			Log.e(LOG_TAG, "Log save could not open output: " + logFile.getPath(), e);
			showError(getText(R.string.data_dir_not_found), e);
			Toast toast = Toast.makeText(this, getText(R.string.data_dir_not_found), Toast.LENGTH_LONG);
			toast.show();
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "Log save failed.", e);
			showError(getText(R.string.file_io_error), e);

			Toast toast = Toast.makeText(this, getText(R.string.file_io_error), Toast.LENGTH_LONG);
			toast.show();
		}
		// Reached only after one of the catch blocks has already shown the error.
		return false;
	}

	private void saveOutputLogToCard()
	{
		File dataDir = MainApplication.getInstance().getDataManager().getDefaultDataDirectory();
		if (dataDir != null && dataDir.exists())
		{
			savedLog = new File(dataDir, getCurrentLogName());
			if (!saveOutputLog(savedLog))
			{
				// Clearing the reference makes delete and append treat the failed report as
				// absent.
				savedLog = null;
				return;
			}

			final StringBuilder sb = new StringBuilder(getText(R.string.crash_log_saved));
			sb.append(" :");
			sb.append(savedLog);
			Toast toast = Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG);
			toast.show();
			Log.i(LOG_TAG, sb.toString());
		}
		else
		{
			// Nowhere to save...
			showError(getText(R.string.data_dir_not_found), null);
			Log.e(LOG_TAG, "Data dir not found");
		}
	}

	/**
	 * Toggles the delete, mail and log buttons; the append button keeps its state.
	 */
	private void setButtonsEnabled(boolean enabled)
	{
		deleteBtn.setEnabled(enabled);
		mailBtn.setEnabled(enabled);
		logBtn.setEnabled(enabled);
	}

	/**
	 * Runs on the main thread via the handler; it returns true only for LOG_DUMP_OK.
	 */
	private boolean onLogDumpFinished(final int status, final Throwable e)
	{
		boolean result = true;
		if (status == LOG_DUMP_OK)
		{
			setButtonsEnabled(true);
			// The message is shown while saving runs; the dialog is dismissed below for every
			// status.
			progress.setMessage(getText(R.string.file_saving_log));
			saveOutputLogToCard();
		}
		else if (status == LOG_DUMP_FAILED_OPEN)
		{
			showError(getText(R.string.file_open_read_error), e);
			setButtonsEnabled(false);
		}
		else if (status == LOG_DUMP_FAILED_WRITE)
		{
			showError(getText(R.string.file_io_error), e);
			setButtonsEnabled(false);
		}
		progress.dismiss();
		result = (status == LOG_DUMP_OK);
		return result;
	}

	private void showError(final CharSequence message, final Throwable e)
	{
		// Adds the exception's localized message after a colon when there is one; otherwise the
		// bare message is shown.
		StringBuilder msg = new StringBuilder(message);
		if (e != null)
		{
			if (e.getLocalizedMessage() != null)
			{
				msg.append(": ").append(e.getLocalizedMessage());
			}
		}

		AlertDialog errorDialog = new AlertDialog.Builder(this).setMessage(msg.toString()).create();
		errorDialog.show();

		// Replaces the environment description in the detail view with the bare message.
		detailView.setText(message);

		Log.e(LOG_TAG, message.toString(), e);
	}

	private void onEmailClicked()
	{
		Uri uri = getLogUri();

		// The data URI is a plain file URI; the receiving app gets the log through the content URI
		// in EXTRA_STREAM below.
		Intent intent = new Intent(Intent.ACTION_SEND, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, "BOR crash report");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { BUGS_EMAIL });
		// the log is private: the mail app reads it through the file provider
		uri = FileProvider.getUriForFile(this, getPackageName(), getLogFile());
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		// Grants the chosen mail app read access to the FileProvider content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The rfc822 type limits the chooser to apps that handle mail messages.
		intent.setType("message/rfc822");
		Intent chooser = Intent.createChooser(intent, getText(R.string.choose_mail_sender));
		startActivity(chooser);
	}

	private void onDeleteClicked()
	{
		// savedLog keeps pointing at the deleted file; disabling the button is what blocks a
		// second delete.
		if (savedLog != null)
		{
			if (savedLog.delete())
			{
				// Imediate feedback - prevent double delete
				deleteBtn.setEnabled(false);
			}
			else
			{
				showError("Could not delete file.", null);
			}
		}
		else
		{
			showError("No file to delete", null);
		}
	}

	/**
	 * Appends another header block (time, device, version and the current description text) to the
	 * end of the saved report; does nothing when no report was saved.
	 */
	private void appendUserDescription()
	{
		if (savedLog != null)
		{
			OutputStream out = null;
			try
			{
				// Opened in append mode so the existing header and log are kept.
				out = new BufferedOutputStream(new FileOutputStream(savedLog, true));
				createLogDescription(out);
				out.close();

				Toast.makeText(this, "Description appended to log file.", Toast.LENGTH_SHORT).show();
			}
			catch (FileNotFoundException e)
			{
				Log.e(LOG_TAG, "Log save could not append description to file: " + savedLog.getPath(), e);
				showError(getText(R.string.data_dir_not_found), e);
				// out is still null when the FileOutputStream constructor itself failed.
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (IOException ioe)
					{
						Log.e(LOG_TAG, "Could not close log.", ioe);
					}
				}
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "Log save failed.", e);
				showError(getText(R.string.file_io_error), e);
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (IOException ioe)
					{
						Log.e(LOG_TAG, "Could not close log.", ioe);
					}
				}
			}
		}
	}

	private void onAppendDescriptionClicked()
	{
		appendUserDescription();
	}

	private void onShowLogClicked()
	{
		// Opens ShowLogActivity explicitly with a file URI of the private logcat dump, not the
		// saved report.
		Intent intent = new Intent(Intent.ACTION_VIEW, getLogUri(), this, ShowLogActivity.class);
		startActivity(intent);
	}

	/**
	 * A non-static inner class, so run() uses the activity's openFileOutput and posts back to its
	 * onLogDumpFinished.
	 */
	private class LogDumper implements Runnable
	{
		private Handler finishedHandler;
		private String output;

		public LogDumper(final Handler handler, final String outputPath)
		{
			finishedHandler = handler;
			output = outputPath;
		}

		public void run()
		{
			try
			{
				// MODE_PRIVATE overwrites any earlier dump with the same name.
				FileOutputStream outstream = openFileOutput(output, MODE_PRIVATE);
				OutputStream bufout = new BufferedOutputStream(outstream);
				Process logcat = null;
				try
				{
					ProcessBuilder pb = new ProcessBuilder();
					// "-d" dumps the buffer and exits, "-v threadtime" adds time, pid and tid to
					// each line, and "-t" limits the count; stderr is merged so logcat errors land
					// in the file.
					pb = pb.command("logcat",
					                "-d",
					                "-v",
					                "threadtime",
					                "-t",
					                String.valueOf(LOG_LINE_NUMBER)).redirectErrorStream(true);
					logcat = pb.start();
					InputStream instream = logcat.getInputStream();
					BufferedInputStream bufin = new BufferedInputStream(instream);
					copyStreams(bufin, bufout);
					bufin.close();
				}
				finally
				{
					bufout.close();
					// The logcat process is destroyed even if copying failed, after the output
					// file has been closed.
					if (logcat != null)
					{
						logcat.destroy();
					}
				}

				// Post message about finishing (and result) to main thread
				finishedHandler.post(new Runnable()
				{
					public void run()
					{
						onLogDumpFinished(LOG_DUMP_OK, null);
					}
				});

				Log.d(LOG_TAG, "File sent.");
			}
			catch (final FileNotFoundException e)
			{
				// A FileNotFoundException here comes from opening the dump file and maps to
				// LOG_DUMP_FAILED_OPEN; other IOExceptions, including failure to start logcat, map
				// to LOG_DUMP_FAILED_WRITE.
				finishedHandler.post(new Runnable()
				{
					public void run()
					{
						onLogDumpFinished(LOG_DUMP_FAILED_OPEN, e);
					}
				});

				Log.e(LOG_TAG, "Open file " + output + " for write failed.", e);

			}
			catch (final IOException e)
			{
				finishedHandler.post(new Runnable()
				{
					public void run()
					{
						onLogDumpFinished(LOG_DUMP_FAILED_WRITE, e);
					}
				});

				Log.e(LOG_TAG, "Error when writing " + output + ".", e);
			}
		}
	}
}
