/*
 * Turns system broadcasts into event messages for the application. Each intent fills a bundle,
 * taken from the application's event message for the system event type, with its action and, for
 * battery changes, the battery values; the application then sends the bundle. Actions outside the
 * handled set are only logged.
 */
package cz.talriria.android.aponialib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

public class SystemBroadcastReceiver extends BroadcastReceiver {

	private static final Log sLog = new Log(SystemBroadcastReceiver.class.getSimpleName());
	private MainApplication application;

	SystemBroadcastReceiver(MainApplication app){
		application = app;
	}

	/**
	 * Copies three battery extras, with defaults when one is missing: level 0, scale 100, plugged
	 * 0. Example: level 37 and scale 100 with no plugged extra gives level=37, scale=100,
	 * plugged=0; the charge fraction is level/scale.
	 */
	public static void parseBatteryChangedIntent(Intent intent, Bundle params){
		params.putInt("level",
				intent.getIntExtra( BatteryManager.EXTRA_LEVEL, 0));
		params.putInt("scale",
				intent.getIntExtra( BatteryManager.EXTRA_SCALE, 100));
		params.putInt("plugged",
				intent.getIntExtra( BatteryManager.EXTRA_PLUGGED, 0));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	    sLog.v("onReceive system: " + intent.getAction() );
	    final Bundle params =
		    	application.getEventMessage().getBundle(EventMessageType.SYSTEM_EVENT);
	    // The action key is set before dispatch, so an unhandled action also leaves it in the
	    // bundle, though that bundle is not sent.
	    params.putString("action", intent.getAction());
	    
	    final String action = intent.getAction();
	    if ( action.equals(Intent.ACTION_BATTERY_CHANGED) ){
		    sLog.v("onReceive system: " + intent.getAction() +
		    		" level: " + intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) +
		    		" plugged: " + intent.getIntExtra( BatteryManager.EXTRA_PLUGGED, 0) +
		    		" scale: " + intent.getIntExtra( BatteryManager.EXTRA_SCALE, 100) +
		    		" status: " + intent.getIntExtra( BatteryManager.EXTRA_STATUS, 1) +
		    		" health: " + intent.getIntExtra( BatteryManager.EXTRA_HEALTH, 1) );
		    parseBatteryChangedIntent(intent, params);
		    application.sendEventMessage(params);
	    }
	    else if ( action.equals(Intent.ACTION_BATTERY_LOW) ){
		    application.sendEventMessage(params);
	    }
	    else if ( action.equals(Intent.ACTION_DEVICE_STORAGE_LOW) ){
		    application.sendEventMessage(params);
	    }
	    else if ( action.equals(Intent.ACTION_DEVICE_STORAGE_OK) ){
		    application.sendEventMessage(params);
	    }
	    else if ( action.equals(Intent.ACTION_SCREEN_OFF) ){
		    application.sendEventMessage(params);
	    }
	    else if ( action.equals(Intent.ACTION_SCREEN_ON) ){
		    application.sendEventMessage(params);
	    }
	    else if ( action.equals(Intent.ACTION_USER_PRESENT) ){
		    application.sendEventMessage(params);
	    } else {
	    	sLog.w("Received unhandled broadcast action " + action);
	    }
	}
}
