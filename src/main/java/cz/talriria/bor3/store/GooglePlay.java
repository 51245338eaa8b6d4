package cz.talriria.bor3.store;

import cz.talriria.android.aponialib.MainActivity;

/**
 * Google Play store: the app's page in the store; no in-app purchases.
 */
public class GooglePlay implements IStoreRequest
{
  private static final String INSTALLER = "com.android.vending";

  @Override
  public void onCreate( MainActivity mainActivity )
  {
    // nothing to set up: there are no purchases
  }

  @Override
  public void onDestroy()
  {
    // nothing to release
  }

  @Override
  public void onUpdate( MainActivity mainActivity )
  {
    // nothing to set up: there are no purchases
  }

  @Override
  public boolean isManagedBy( String installerPackageName )
  {
    return INSTALLER.equals( installerPackageName );
  }

  @Override
  public String getDetailsUri( String trackingId )
  {
    return "market://details?id=" + trackingId;
  }

  @Override
  public int getType()
  {
    return INAPP_SHOP_GOOGLE_PLAY;
  }
}
