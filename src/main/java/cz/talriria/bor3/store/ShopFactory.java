package cz.talriria.bor3.store;

import android.content.pm.PackageManager;

import cz.talriria.android.aponialib.Log;
import cz.talriria.android.aponialib.MainActivity;

import java.util.ArrayList;
import java.util.List;

/** 
 * Vytvorenie obchodu pre dany manazer balickov
 */
public class ShopFactory
{
  private static final Log sLog = new Log( ShopFactory.class.getSimpleName() );

  private static final boolean ENABLE_ANY_SHOP = false;

  public static final int INAPP_SHOP_AMAZON = IStoreRequest.INAPP_SHOP_AMAZON;

  /**
   * Vytvorenie InApp store pre danu activitu
   * podla toho, ktory obchod nas nainstaloval
   */
  public static IStoreRequest createShop( MainActivity mainActivity )
  {
    // Stays null when there is no package manager or no recorded installer, so the caller gets no
    // shop.
    IStoreRequest result = null;

    PackageManager pkgManager = mainActivity.getPackageManager();
    if (pkgManager != null)
    {
      String installerName = pkgManager.getInstallerPackageName( mainActivity.getPackageName() );
      if ( installerName != null )
      {
        sLog.i( null, "Package is installed by: ", installerName );
        result = _tryAllSupported( mainActivity, installerName );
      }
    }
    return result;   
  }

  /**
   * Vyskusa vsetky podporovane store - a prva ktora bude mat zhodu
   * je to ta, pre ktoru vytvorime manazer in-app billing
   */
  private static
  IStoreRequest _tryAllSupported( MainActivity mainActivity, String installerName )
  {
    IStoreRequest result;
    // du postupne pre kazdy z obchodov
    for( String tryClass: getSupportedStores() )
    {
      result = _createShopClass( mainActivity, tryClass, installerName );
      if (  result != null ) return result;
      // inak vyskusame dalsi obchod
    }
    return null;   
  }

  /** Skusi vytvorit jednu triedu z moznych pre obchody */
  private static
  IStoreRequest _createShopClass( MainActivity mainActivity, String tryClass, String trueShopName )
  {
    IStoreRequest result;
    try
    {
      // Classes are loaded by name, so a store whose class is absent from the build is skipped
      // instead of breaking this class.
      Class  clas = Class.forName(tryClass);
      Object obj  = (clas == null) ? null : clas.newInstance();
      result = (obj == null || !(obj instanceof IStoreRequest))
             ? null : (IStoreRequest)obj;
      if ( result != null )
      {
        // obchod pouzijeme iba ak spravuje instalaciu
        if ( trueShopName != null && !result.isManagedBy( trueShopName ) )
        {
          sLog.i( null, "Store ", tryClass, 
                  " present, but installation not managed by this store: ", trueShopName );
          result = null;
        } else
          result.onCreate( mainActivity );
      }
    } catch( Error ex )
    {
      // some hidden error
      sLog.e( ex, "Error on creation of store: ", tryClass );
      result = null;
    } catch( ClassNotFoundException ex )
    {
      // store not supported, do not worry
      sLog.d( ex, "Store class not found: ", tryClass );
      result = null;
    } catch( InstantiationException ex )
    {
      sLog.e( ex, "Store instantiation failed: ", tryClass );
      result = null;
    } catch( IllegalAccessException ex )
    {
      sLog.e( ex, "Store access error: ", tryClass );
      result = null;
    }
    return result;
  }

  /**
   * Vyrobime si zoznam podporovanych obchodov
   */
  private static List<String> getSupportedStores()
  {
    final List<String> result = new ArrayList<String>();
    result.add( "cz.talriria.bor3.store.Amazon" );
    result.add( "cz.talriria.bor3.store.GooglePlay" );
    result.add( "cz.talriria.bor3.store.SamsungAppsV2" );
    result.add( "cz.talriria.bor3.store.SamsungApps" );
    return result;
  }
}
