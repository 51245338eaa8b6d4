package cz.talriria.bor3.network;

import cz.talriria.android.aponialib.Log;

/**
 * Bluetooth communication of the activity; this product opens no connection.
 */
public class BluetoothCom
{
  private static final Log sLog = new Log(BluetoothCom.class.getSimpleName());

  public void onResume()
  {
    sLog.d("BluetoothCom.onResume()");
  }

  public void onPause()
  {
    sLog.d("BluetoothCom.onPause()");
  }

  public void Destroy()
  {
    sLog.d("BluetoothCom.Destroy()");
  }
}
