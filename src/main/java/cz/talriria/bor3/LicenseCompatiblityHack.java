/*
 * Moves bor.dat from the application's internal files directory into the data directory passed to
 * the constructor, only when the data directory lacks it and the internal copy exists, so a file
 * already there is not replaced.
 */
package cz.talriria.bor3;

import cz.talriria.android.aponialib.Log;
import cz.talriria.android.aponialib.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class LicenseCompatiblityHack
{

  final File mDataDirectory;
  final File mInternalDataDirectory;
  private static final Log sLog = new Log(LicenseCompatiblityHack.class.getSimpleName());


  public LicenseCompatiblityHack(File dataDirectory)
  {
    mDataDirectory = dataDirectory;
    mInternalDataDirectory = BorApplication.getInstance().getFilesDir();
  }

  public void ifOldExitsAndNewOneDontMoveIt() throws IOException
  {
    ifOldExitsAndNewOneDontMoveIt("bor.dat");
  }

  private void ifOldExitsAndNewOneDontMoveIt(final String filename) throws IOException
  {
    final File newFile = new File(mDataDirectory, filename);
    if (!newFile.exists())
    {
      final File oldFile = new File(mInternalDataDirectory, filename);
      if (oldFile.exists())
      {
        moveFile(oldFile, newFile);
      }
    }
  }

  private void moveFile(File sourceFile,File destinationFile) throws IOException
  {
    // The move is FileUtil.copy followed by deleting the source; an IOException from the copy
    // propagates before the delete, and a failed delete only logs a warning and leaves the old
    // file.
    FileUtil.copy(destinationFile, sourceFile);

    if (!sourceFile.delete())
    {
      sLog.w("Failed to delete old license file '" + sourceFile + "'");
    }
  }

}
