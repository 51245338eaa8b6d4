/*
 * Lets a background thread ask the user a question and block until it is answered. Builder
 * collects the icon, title, message and up to three button labels, and create() hands that Builder
 * to a new retained fragment. showAndWait posts show() to the main looper and parks the caller on
 * a one-count latch. onCreateDialog builds the AlertDialog from the Builder, the button listener
 * records which button was hit in mResult, and onDismiss opens the latch so the waiting thread can
 * read that result.
 */
package cz.talriria.android.aponialib.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import java.util.concurrent.CountDownLatch;

/**
 * A dialog shown on the UI thread while the calling thread waits for its button.
 */
public class BlockingDialog extends DialogFragment
{
    /**
     * Values returned by showAndWait. RESULT_CANCELLED is also the starting value of mResult, so
     * it comes back whenever the dialog closes without a button press.
     */
    public static final int RESULT_CANCELLED = -1;
    public static final int RESULT_POSITIVE = 0;
    public static final int RESULT_NEGATIVE = 1;
    public static final int RESULT_NEUTRAL = 2;

    /**
     * Set by Builder.create() and read by onCreateDialog, so instances are made through the
     * Builder.
     */
    private Builder mBuilder;
    /**
     * Counted down once, in onDismiss, and awaited in showAndWait. Being a one-count latch, one
     * close releases the wait, and any later await returns at once.
     */
    private final CountDownLatch mDone = new CountDownLatch(1);
    /**
     * Written on the UI thread by the button listener and read by the waiting thread after the
     * latch opens; volatile makes that write visible to the reader.
     */
    private volatile int mResult = RESULT_CANCELLED;

    /**
     * A label left null leaves that button out of the dialog, because onCreateDialog adds only the
     * non-null ones.
     */
    public static class Builder
    {
        private int mIcon;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositive;
        private CharSequence mNegative;
        private CharSequence mNeutral;

        public Builder setIcon(int icon)
        {
            mIcon = icon;
            return this;
        }

        public Builder setTitle(CharSequence title)
        {
            mTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message)
        {
            mMessage = message;
            return this;
        }

        public Builder setPositiveButton(CharSequence text)
        {
            mPositive = text;
            return this;
        }

        public Builder setNegativeButton(CharSequence text)
        {
            mNegative = text;
            return this;
        }

        public Builder setNeutralButton(CharSequence text)
        {
            mNeutral = text;
            return this;
        }

        public BlockingDialog create()
        {
            BlockingDialog dialog = new BlockingDialog();
            dialog.mBuilder = this;
            // kept when the activity is recreated, so that the dialog shows again for the waiting thread
            dialog.setRetainInstance(true);
            return dialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Maps the platform button constant to a RESULT_ value, and anything other than positive
        // or negative counts as neutral. It only records the choice: the AlertDialog closes itself
        // on a button press, and onDismiss ends the wait.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mResult = which == DialogInterface.BUTTON_POSITIVE ? RESULT_POSITIVE
                        : which == DialogInterface.BUTTON_NEGATIVE ? RESULT_NEGATIVE : RESULT_NEUTRAL;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(mBuilder.mIcon).setTitle(mBuilder.mTitle).setMessage(mBuilder.mMessage);
        if (mBuilder.mPositive != null)
        {
            builder.setPositiveButton(mBuilder.mPositive, listener);
        }
        if (mBuilder.mNegative != null)
        {
            builder.setNegativeButton(mBuilder.mNegative, listener);
        }
        if (mBuilder.mNeutral != null)
        {
            builder.setNeutralButton(mBuilder.mNeutral, listener);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (getDialog() != null && getDialog() != dialog)
        {
            // the dialog that a recreated activity replaced was not closed by the user
            return;
        }
        super.onDismiss(dialog);
        // The waiting thread goes on only after this, by which time mResult holds the pressed
        // button's value or still -1.
        mDone.countDown();
    }

    /**
     * Shows the dialog on the UI thread and blocks until it is closed.
     *
     * @return 0, 1 or 2 for the positive, negative or neutral button, -1 when cancelled
     */
    public int showAndWait(final FragmentManager manager, final String tag) throws InterruptedException
    {
        // Fragment transactions must run on the main thread, so show is posted there. Calling
        // showAndWait from the main thread itself would block that thread before the posted show
        // could run, and the wait would never end.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                show(manager, tag);
            }
        });
        mDone.await();
        return mResult;
    }
}
