package cz.talriria.android.aponialib;

/**
 * Main interface providing information about hardware and system we are running on.
 *
 */
public interface SystemInfo {

	public boolean isWifiConnected();

	public int getSoundStreamType();

	public String getDeviceLocalization();

	public int getSystemVolume();
	
	public String getPackageCode();
	
	public String getDeviceInfoString();

	/**
	 * Serial number and IMEI are returned as strings, so leading zeros are kept.
	 */
	public String getHwSerialNumber();
	
	public String getImei();
}
