/*
 * Sends every media broadcast it gets on to the application's event channel. It takes the
 * application's bundle for MEDIA_EVENT and puts in the intent's action and, when the intent has
 * data, the path of that data URI. The bundle then goes out through sendEventMessage.
 */
package cz.talriria.android.aponialib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MediaBroadcastReceiver extends BroadcastReceiver {

	private static final Log sLog = new Log(MediaBroadcastReceiver.class.getSimpleName());
	private MainApplication application;

	MediaBroadcastReceiver(MainApplication app) {
		application = app;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		sLog.v("onReceive media: " + intent.getAction() + " " + intent.getData());
		Bundle params = application.getEventMessage().getBundle(EventMessageType.MEDIA_EVENT);
		params.putString("action", intent.getAction());
		// Without data, the "path" key is not put into the bundle at all.
		if (intent.getData() != null) {
			params.putString("path", intent.getData().getPath());
		}
		application.sendEventMessage(params);
	}
}
