/*
 * Creates the scanning implementation by loading the Scanning class by name through reflection,
 * calling its no-argument constructor and running onCreate with the given activity. Every loading
 * or construction failure it catches, Errors included, is logged and turns into a null return, so
 * callers must cope with having no scanner. An exception thrown by onCreate itself, such as the
 * IllegalArgumentException for a null activity, is not caught here.
 */
package cz.talriria.android.aponialib.util;

import android.app.Activity;

import cz.talriria.android.aponialib.Log;

public class ScanningFactory
{
	public static IScanning createScanning(Activity activity)
	{
	    IScanning scanning = null;
	    String logTag = ScanningFactory.class.getSimpleName();
	    
	    try
	    {
	        Class<?> clazz = Class.forName("cz.talriria.android.aponialib.util.Scanning");
	        Object scanningObj = clazz.newInstance();
	        
	        // The isInstance check yields null for a loaded class that does not implement
	        // IScanning, instead of a ClassCastException.
	        if ((scanningObj != null) && (IScanning.class.isInstance(scanningObj)))
	        {
	            scanning = (IScanning)scanningObj;
	            scanning.onCreate(activity);
	        }
	    }
	    catch (Error e)
	    {
	        Log.e(logTag , "Error on creation of scanning object", e);
	    }
	    catch (ClassNotFoundException e)
	    {
            Log.e(logTag , "Scanning class not found", e);
	    }
	    catch (InstantiationException e)
	    {
            Log.e(logTag , "Scanning instantiation failed", e);
	    }
	    catch (IllegalAccessException e)
	    {
            Log.e(logTag , "Scanning access error", e);
	    }
	    
	    return scanning;
	}
}
