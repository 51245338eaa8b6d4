/*
 * Asks the system camera app to save a photo to a given path: TakePhoto wraps the path in a file
 * Uri, keeps it in fileUri, passes it as EXTRA_OUTPUT of an image-capture intent and returns true
 * once the activity is started, before any photo exists.
 */
package cz.talriria.android.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class Camera
{

  // Log tag
  private static final String LOG_TAG = "TalririaGui";
  private Context mContext;
  private Uri fileUri;

  public Camera(Context context)
  {
    mContext = context;
  }
  
  public boolean TakePhoto(String fn)
  {
    fileUri = Uri.fromFile(new File(fn));
    Log.i(LOG_TAG, "Photo: uri="+fileUri);
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // NEW_TASK lets startActivity work when mContext is not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.putExtra(MediaStore.EXTRA_OUTPUT,fileUri);
    mContext.startActivity(intent);
    return true;
  }
}
