/*
 * Main activity that links app-level services to the activity lifecycle. onResume and onPause
 * forward to the application's BluetoothCom when one exists, and onNewIntent turns a contact
 * address intent into a geo string for native code. The inner callback reports Play licensing
 * results to native code through BorApplication, ignoring results that arrive while the activity
 * is finishing.
 */
package cz.talriria.bor3;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import cz.talriria.android.aponialib.Log;
import cz.talriria.android.aponialib.MainActivity;

public class BorActivity extends MainActivity
{

  private LicenseChecker mChecker;
  // Placeholder salt
  private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  private LicenseCheckerCallback mLicenseCheckerCallback;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    sLog.d("BorActivity::OnCreate()");

    sLog.d("  Intent: "+ getIntent().toString());
    sLog.d("  Intent: "+ getIntent().getComponent().getClassName());
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // BorApplication clears its BluetoothCom when its activity is set to null, so it may be absent
    // here.
    if( ((BorApplication)application).getBluetoothCom() != null)
      ((BorApplication)application).getBluetoothCom().onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    if( ((BorApplication)application).getBluetoothCom() != null)
      ((BorApplication) application).getBluetoothCom().onPause();
  }

  @Override
  protected void onDestroy()
  {
    sLog.d("BorActivity::onDestroy()");
    super.onDestroy();
  }

  private class MyLicenseCheckerCallback implements LicenseCheckerCallback
  {

    @Override
    public void allow(int policyReason)
    {
      if (isFinishing())
      {
        return;
      }
      BorApplication.getInstance().natSetPlayLicensingResult(true, policyReason);
    }

    @Override
    public void dontAllow(int policyReason)
    {
      if (isFinishing())
      {
        return;
      }
      BorApplication.getInstance().natSetPlayLicensingResult(false, policyReason);
    }

    @Override
    public void applicationError(int errorCode)
    {
      if (isFinishing())
      {
        return;
      }

      // An application error is reported to native code as a refusal, with the error code in place
      // of a policy reason.
      Log.e("LicenseCheckerCallback", "Licensing error: " + errorCode);

      BorApplication.getInstance().natSetPlayLicensingResult(false, errorCode);
    }
  }

  @Override
  public void initAutoRotation()
  {
    super.initAutoRotation();
  }

  @Override
  public void onNewIntent(Intent intent)
  {
    // Logs the data Uri scheme when one exists, otherwise the intent action.
    sLog.d("BorActivity.onNewIntent(): " + (intent.getData() != null && intent.getData().getScheme() != null ? intent.getData().getScheme() : intent.getAction()));
    String intentParam = BorApplication.getInstance().parseContactGeoIntent(intent);
    // parseContactGeoIntent yields an empty string for anything that is not a contacts content Uri
    // with a matching row.
    if (intentParam == null || intentParam.equals(""))
    {
      super.onNewIntent(intent);
    }
    else
    {
      BorApplication.getInstance().natNewIntent(intentParam);
    }
    // A contact address is passed to native code as a geo string,
    // any other intent gets the default handling
  }

}
