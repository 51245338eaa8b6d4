/*
 * Collects an email message and hands it to a mail app. to adds recipients, subject and body
 * replace earlier values, and attachment turns each file path into a content Uri from
 * FileProvider; send then packs everything into one ACTION_SEND_MULTIPLE intent and starts it.
 */
package cz.talriria.android.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SendMail {
	private Context mContext;
	private ArrayList<String> mTo;
	private String mSubject;
	private String mBody;
	private ArrayList<Uri> mAttachments;

	// Log tag
	private static final String LOG_TAG = "TalririaGui";

	public SendMail(Context context) {
		mContext = context;
		mTo = new ArrayList<String>();
		mSubject = "";
		mBody = "";
		mAttachments = new ArrayList<Uri>();
	}

	public void to(String to) {
		mTo.add(to);
		return;
	}

	public void subject(String subject) {
		mSubject = subject;
	}

	public void body(String body) {
		mBody = body;
	}

	public void attachment(String filepath) {
		Log.i(LOG_TAG, "attaching file: " + filepath);

		Log.i(LOG_TAG, "getExternalFilesDir is: " + Arrays.toString(ContextCompat.getExternalFilesDirs(mContext, null)));

		File f = new File(filepath);
		// The authority is the package name, so the FileProvider must be declared under that
		// authority; a file outside its configured paths makes getUriForFile throw
		// IllegalArgumentException.
		Uri fileUri = FileProvider.getUriForFile(mContext, mContext.getPackageName(), f);

		mAttachments.add(fileUri);
	}

	public boolean send() {
		Intent mailFile = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// Set flags to allow use of content uris
		mailFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mailFile.setType("text/plain");

		// With no recipients, toArray puts null in the one-slot array, so EXTRA_EMAIL holds a
		// single null entry.
		mailFile.putExtra(Intent.EXTRA_EMAIL, mTo.toArray(new String[1]));
		mailFile.putExtra(Intent.EXTRA_SUBJECT, mSubject);
		mailFile.putExtra(Intent.EXTRA_TEXT, mBody);

		if (!mAttachments.isEmpty())
		{
		  for (Uri a : mAttachments)
        Log.i(LOG_TAG, "attachment: uri=" + a);
  		mailFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mAttachments);
		}

		// If no app handles the intent, startActivity throws ActivityNotFoundException; otherwise
		// the method returns true.
		mContext.startActivity(mailFile);

		return true;
	}
}
