/*
 * Holds the project's fixed settings: a static block overwrites values inherited from the library
 * Config, while constants add tracking, licensing and resource-class handles.
 */
package cz.talriria.bor3.util;

import es.elrenor.truck.bor1.es.R;

/**
 * vsetko co sa konfiguruje pevnymi hodnotami 
 * vyuzivane v celom projekte
 */
public class Config extends cz.talriria.android.aponialib.util.Config
{
  /**
   * Runs only when Config itself is initialized; reading the inherited fields through the parent
   * class alone does not trigger it.
   */
  static
  {
    PACKAGE_NAME   = "cz.talriria.bor3";
    ACTIVITY_NAME  = "BorActivity";
    APP_NAME = "Truck Navigation";
    // Built from APP_NAME, so it must stay after that assignment.
    DEFAULT_DIR = "ElreNor " + APP_NAME;

    APP_TRACKING_GOOGLE_ANALYTICS = 0;
    APP_TRACKING_GA_PROPERTY_ID   = "";
    SCANNING_CODES                = false;
  }

  public static final boolean POLARIS_ENABLED           = false;
  public static final String  APP_TRACKING_APPSFLYER_DEVKEY = "";
  public static final boolean GOOGLE_PLAY_LICENSING     = false;
  public static final String  GOOGLE_PLAY_PUBLIC_KEY    = "";

  /**
   * Instances of the generated R classes, giving resource ids through Config.
   */
  public static final R        r         = new R();
  public static final R.string r_string  = new R.string(); 
  public static final R.layout r_layout  = new R.layout(); 
  public static final R.id     r_id      = new R.id();     
  public static final R.drawable r_drawable  = new R.drawable(); 
  public static final R.color  r_color   = new R.color();
 
}
