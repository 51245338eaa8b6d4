/*
 * Application object shared by the activities and native code. setActivity keeps one store object
 * across activities, creating it through ShopFactory on the first non-null activity and updating
 * it afterwards, and drops BluetoothCom when the activity is cleared. It also converts contact
 * intents into geo strings, loads the contact list on a background task with a cache and reports
 * it through natSetContactListResult, and mirrors tracked events to an optional AppsFlyer tracker.
 */
package cz.talriria.bor3;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import cz.talriria.android.aponialib.MainActivity;
import cz.talriria.android.aponialib.MainApplication;
import cz.talriria.android.aponialib.data.DataManager;
import cz.talriria.android.aponialib.trace.ITracker;
import cz.talriria.android.aponialib.trace.TrackerFactory;
import cz.talriria.android.aponialib.util.ContactUtil;
import cz.talriria.bor3.data.BorDataManager;
import cz.talriria.bor3.network.BluetoothCom;
import cz.talriria.bor3.store.IStoreRequest;
import cz.talriria.bor3.store.ShopFactory;
import cz.talriria.bor3.util.Config;

public class BorApplication extends MainApplication
{
  private static BorApplication borApplicationInstance = null;

  private BluetoothCom mBluetoothCom = null;
  private IStoreRequest mStore = null;
  private ITracker mAppsFlyer = null;
  private String contactListCache = "";
  private AsyncTask<Boolean, Void, String> contactListTask=null;
  private AndroidAcaTTS mAcaTTS = new AndroidAcaTTS();

  static 
  {
    sLog.d("In bor application");
  }  

  @Override
  public void setActivity(MainActivity activity)
  {
    super.setActivity(activity);
    // onUpdate also runs with a null activity; a new store is built only when none exists and an
    // activity is available.
    if (mStore != null)
    {
      mStore.onUpdate(activity);
    }
    else if (activity != null)
    {
      mStore = ShopFactory.createShop(activity);
    }

    // Clearing the activity destroys the Bluetooth connection and nulls the field, which
    // BorActivity checks before forwarding lifecycle calls.
    if (activity == null)
    {
      if (mBluetoothCom != null)
      {
        mBluetoothCom.Destroy();
        mBluetoothCom = null;
      }
    }
  }

  public static BorApplication getInstance()
  {
    return (BorApplication)MainApplication.getInstance();
  }

  public synchronized IStoreRequest getStore()
  {
    return mStore;
  }

  public AndroidAcaTTS getAcaTTS()
  {
    return mAcaTTS;
  }

  public BluetoothCom getBluetoothCom() {
    return mBluetoothCom;
  }

  @Override
  protected DataManager createDataManager()
  {
    return new BorDataManager(getText(Config.r_string.default_dir), natGetLegacyDirName(), this);
  }

  @Override
  public void onCreate()
  {
    sLog.d("BorApplication.onCreate()");
    super.onCreate();

    final String appsFlyerDevKey = Config.APP_TRACKING_APPSFLYER_DEVKEY;
    if (appsFlyerDevKey.length() != 0) //Only enable if valid key is present
    {
      mAppsFlyer = TrackerFactory.createTrackerEx(appsFlyerDevKey , "cz.talriria.bor3.trace.AppsFlyer");
      // The tracker is loaded by class name and may be null, in which case no session starts and
      // eventTrack skips it.
      if (mAppsFlyer != null)
      {
        mAppsFlyer.StartSession();
      }
    }

    sLog.d("BorApplication created.");
  }

  public String parseContactGeoIntent(Intent intent)
  {
    String result = "";
    // Only a content Uri whose authority is the contacts provider is parsed, with the scheme
    // compared ignoring case; any other intent, or a query with no row, yields an empty string.
    if (intent.getData() != null && "content".equalsIgnoreCase(intent.getData().getScheme())
        && ContactsContract.AUTHORITY.equals(intent.getData().getAuthority()))
    {
      final String[] PROJECTION = new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                                               ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                               ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                                               ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                                               ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                                               ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                                               ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                               ContactsContract.CommonDataKinds.StructuredPostal.LABEL};
      Cursor cursor = getContentResolver().query(intent.getData(), PROJECTION, null, null, null);

      if (cursor.moveToFirst())
      {
        // These four columns use getColumnIndexOrThrow, so a missing one raises
        // IllegalArgumentException; only the first row is read.
        final String addressRegion = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
        final String addressCountry = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
        final String addressCity = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
        final String addressStreet = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
        final String addressPostCode = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
        final String addressDisplayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        final int addressType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
        final String addressLabel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));

        // Values are appended raw and unescaped, a null one as the text null; country falls back
        // to region and city to postcode when null or empty. Example: country empty, region
        // Bohemia, city empty, postcode 11000, street Main 1, name Office, type 2, label null
        // gives geo:0,0?country=Bohemia&city=11000&street=Main 1&name=Office&type=2&label=null.
        result = "geo:0,0?country=";
        if (addressCountry != null && !"".equals(addressCountry))
          result = result + addressCountry;
        else
          result = result + addressRegion;
        result = result.concat("&city=");
        if (addressCity != null && !"".equals(addressCity))
          result = result + addressCity;
        else
          result = result + addressPostCode;
        result = result.concat("&street=");
        result = result + addressStreet;
        result = result.concat("&name=");
        result = result + addressDisplayName;
        result = result.concat("&type=");
        result = result.concat("" + addressType);
        result = result.concat("&label=");
        result = result + addressLabel;
      }

      cursor.close();
    }

    return result;
  }

  public boolean getContactListNativeAsync(final boolean useCache)
  {
    // Runs getContactListAsync through the inherited handler instead of on the caller's thread;
    // the returned flag only tells whether the post was accepted, not whether a load started.
    boolean result = handler.post(new Runnable()
      {
        public void run()
        {
          getContactListAsync(useCache);
        }
      });

    return result;
  }

  public boolean getContactListAsync(final boolean useCache)
  {
    boolean result = true;

    // An AsyncTask runs only once, so a new one is built when there is none or the last has
    // finished; a running task is kept and the call returns false below.
    if (contactListTask == null || contactListTask.getStatus() == AsyncTask.Status.FINISHED)
    {
      contactListTask = new AsyncTask<Boolean, Void, String>()
      {
        @Override
        protected String doInBackground(Boolean... params)
        {
          String result = "";
          if (params.length == 1)
          {
            // True means serve from cache: the task returns an empty string, which onPostExecute
            // treats as no new data.
            if (params[0])
            {
              result = "";
            }
            else
            {
              result = ContactUtil.getContactsList(getApplicationContext());
            }
          }
          return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
          // An empty result keeps the previous cache, and native code always receives
          // contactListCache. Example: cache empty, useCache true gives execute(false), which
          // loads X, stores and sends X; the next call with useCache true gives execute(true),
          // which sends X again without loading.
          if (result.length() != 0)
          {
            contactListCache = result;
          }
          natSetContactListResult(contactListCache);
        }
      };
    }

    if (contactListTask.getStatus() == AsyncTask.Status.PENDING)
    {
      // useCache is honoured only when a cache exists; otherwise the contacts are loaded.
      contactListTask.execute(useCache && contactListCache.length() != 0);
    }
    else
    {
      result = false;
    }

    return result;
  }

  @Override
  public int showRateDialog()
  {
    String marketUri = null;
    if (mStore != null)
    {
      marketUri = mStore.getDetailsUri(getPackageName());
    }
    // Without a store, showRateDialogEx gets a null market Uri.
    return showRateDialogEx(marketUri);
  }

  @Override
  public String getName()
  {
    return this.getResources().getString(Config.r_string.app_name);
  }

  public String getUpdaterName()
  {
    return this.getResources().getString(Config.r_string.updater_app_name);
  }

  @Override
  public boolean isTrial()
  {
    return true;
  }

  @Override
  public void eventTrack(String category, String action, String label)
  {
    super.eventTrack(category, action, label);

    // Events always reach the superclass tracking; AppsFlyer gets them only when onCreate created
    // a tracker.
    if (mAppsFlyer != null)
    {
      sLog.d("AppsFlyer event tracking category: " + category + " action: " + action + " label: " + label);
      mAppsFlyer.TrackEvent(category, action, label);
    }
  }

  public native void natSetContactListResult(String result);

  public native void natSetPlayLicensingResult(boolean allow, int errorCode);

  static private native String natGetLegacyDirName();
}
