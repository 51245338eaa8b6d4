/*
 * Shows a text file, whose path comes from the data URI of the starting intent, in one text view.
 * onCreate finds the file, sets the layout and reads the file at once on the calling thread.
 * readLogFile shows a progress dialog while reading, then shows either the whole text or a colored
 * error message that names the path.
 */
package cz.talriria.android.aponialib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;

public class ShowLogActivity extends Activity {

    /**
     * Progress dialog shown while readLogFile runs; it stays null until the first read starts.
     */
    private ProgressDialog m_progress;
    private TextView logTextView;
    private File logFile;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        final Intent startingIntent = this.getIntent();
        final Uri uri = startingIntent.getData();
        // Only the URI's path is used, so the intent must carry a URI whose path names a local
        // file; the scheme and authority are ignored.
        logFile = new File(uri.getPath());

        this.setContentView(R.layout.log_display);
        // This lookup must come after setContentView and before readLogFile, which writes into the
        // view.
        logTextView = (TextView) findViewById(R.id.logTextView);
        this.readLogFile();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void startReadingLog() {
        m_progress = ProgressDialog.show(ShowLogActivity.this, getText(R.string.crash_header),
                getText(R.string.log_reading_file));
    }

    private void stopReadingLog() {
        // The check skips dismiss when no dialog was ever shown.
        if (null != m_progress) {
            m_progress.dismiss();
        }
    }

    public void onReadingFinished() {
    }

    /**
     * Read the log file and show its content.
     *
     * @return true if failed, false otherwise
     */
    public boolean readLogFile() {
        boolean failed = false;

        try {
            this.startReadingLog();

            final StringBuilder sb = new StringBuilder();

            // Bytes are decoded with the default charset and read line by line, then joined with
            // '\n', so "\r\n" endings come out as '\n' and the last line always ends with one.
            final FileInputStream fis = new FileInputStream(logFile);
            final LineNumberReader reader = new LineNumberReader(new InputStreamReader(fis));

            String line = null;
            ArrayList<String> items = new ArrayList<String>();
            while (null != (line = reader.readLine())) {
                items.add(line);
                sb.append(line);
                sb.append('\n');
            }

            fis.close();

            logTextView.setText(sb.toString());

        } catch (final FileNotFoundException ex) {
            logTextView.setTextColor(getResources().getColor(R.color.errorText));
            logTextView.setText(this.getText(R.string.file_open_read_error) + " " + logFile.getPath());
            failed = true;
        } catch (final IOException ex) {
            logTextView.setTextColor(getResources().getColor(R.color.errorText));
            logTextView.setText(this.getText(R.string.file_io_error) + " " + logFile.getPath());
            failed = true;
        }

        // Runs after both success and failure, so the dialog is closed either way.
        this.stopReadingLog();
        return failed;
    }

}
