/*
 * Data manager for this product. When the base class reports the data directory, it calls
 * LicenseCompatiblityHack.ifOldExitsAndNewOneDontMoveIt on that directory to handle the license
 * file there.
 */
package cz.talriria.bor3.data;

import android.content.Context;

import cz.talriria.android.aponialib.data.DataManager;
import cz.talriria.bor3.LicenseCompatiblityHack;

import java.io.File;
import java.io.IOException;

public class BorDataManager extends DataManager
{
  public BorDataManager(CharSequence directoryName, String legacyDirectoryName, Context context)
  {
    super(directoryName, legacyDirectoryName, context);
  }

  @Override
  protected void onDataDirectoryFound(File directory)
  {
    try
    {
      new LicenseCompatiblityHack(directory).ifOldExitsAndNewOneDontMoveIt();
    }
    catch (IOException e)
    {
      // An IOException from that call is only logged, so onDataDirectoryFound returns normally.
      sLog.e("Failed to move the old license file into " + directory, e);
    }
  }
}
