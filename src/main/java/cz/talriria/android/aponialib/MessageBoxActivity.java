/*
 * Hosts an alert dialog in its own activity so that a caller can show a title and an
 * HTML-formatted message and get a result back. showForResult packs the title and message into the
 * launch intent, and onCreate reads them and builds the dialog. Pressing OK and cancelling the
 * dialog both set RESULT_FIRST_USER and finish the activity. onDestroy dismisses any dialog still
 * open so it does not outlive the activity.
 */
package cz.talriria.android.aponialib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cz.talriria.android.aponialib.util.Util;

public class MessageBoxActivity extends Activity
{
    /**
     * Extra keys shared by showForResult, which writes them, and onCreate, which reads them back;
     * both sides must use these same constants.
     */
    private final static String EXTRA_TITLE = "cz.talriria.android.aponialib._TITLE";
    private final static String EXTRA_MESSAGE = "cz.talriria.android.aponialib._MESSAGE";

    private final static Log sLog = new Log(MessageBoxActivity.class.getSimpleName());

    private AlertDialog dialog;

    /**
     * The caller's onActivityResult later receives requestCode with RESULT_FIRST_USER, whichever
     * way the dialog was closed.
     */
    public static void showForResult(Activity activity, int requestCode, String title, String message)
    {
        Intent i = new Intent(activity, MessageBoxActivity.class);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_MESSAGE, message);
        activity.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("MessageBoxActivity:", "Start sub-activity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Expects the two extras set by showForResult.
        Bundle extras = getIntent().getExtras();
        String title = extras.getString(EXTRA_TITLE);
        String message = extras.getString(EXTRA_MESSAGE);
        CharSequence spannedMessage = Util.spannedFromHtml(message);

        // Stays null if builder.show throws, and onDestroy then has nothing to dismiss.
        dialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(title);
        builder.setMessage(spannedMessage);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Cancel uses the same result code as OK, so the caller cannot tell the two apart.
                MessageBoxActivity.this.setResult(Activity.RESULT_FIRST_USER);
                MessageBoxActivity.this.finish();
            }
        });
        builder.setPositiveButton(R.string.ok_action, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                MessageBoxActivity.this.setResult(Activity.RESULT_FIRST_USER);
                MessageBoxActivity.this.finish();
            }
        });

        sLog.d("SHOWING AlertDialog.");
        // A failure to show the dialog is only logged, and dialog is left null.
        try
        {
            dialog = builder.show();
        }
        catch (Exception e)
        {
            sLog.d(e.getMessage());
        }
        sLog.d("AlertDialog is ended.");

    }

    @Override
    protected void onDestroy()
    {
        // Dismissing before super.onDestroy keeps the dialog window from outliving the activity.
        if (dialog != null)
        {
            dialog.dismiss();
        }
        dialog = null;
        super.onDestroy();
    }
}
