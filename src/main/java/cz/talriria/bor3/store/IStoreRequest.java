package cz.talriria.bor3.store;

import cz.talriria.android.aponialib.MainActivity;

/**
 * Implementacia Requestov pre specificke store
 */
public interface IStoreRequest
{
  /**
   * Codes returned by getType(); 0 means no in-app shop. Each store needs its own distinct value.
   */
  int INAPP_SHOP_DISABLED     = 0;
  int INAPP_SHOP_SAMSUNG_APPS    = 3;    // stara verzia Samsungu
  int INAPP_SHOP_GOOGLE_PLAY     = 4;
  int INAPP_SHOP_SAMSUNG_APPS_V2 = 0x20; // nova verzia Samsungu
  int INAPP_SHOP_AMAZON          = 0x40;

  /**
   * Inicializacia obchodu pre dany MainActivity
   */
  void onCreate( MainActivity mainActivity );

  /**
   * Zatvorenie obchodu
   */
  void onDestroy();

  /**
   * Update patricneho obchodu
   */
  void onUpdate( MainActivity mainActivity );


  /** Kontrola ci sa jedna o tento obchod */
  boolean isManagedBy( String installerPackageName );
  /** URI s detailami v obchode pre dany trackingId */
  String getDetailsUri(  String trackingId );
  /** aku verziu obchodu nam vrati ? */
  int    getType();

}
