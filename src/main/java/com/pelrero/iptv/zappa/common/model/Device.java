package com.pelrero.iptv.zappa.common.model;

import android.os.Build;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelrero.iptv.zappa.common.OnlineSensor;

/**
 * Class used to keep track of device specifics, like model or guid.
 * Note that the information is platform specific.
 */
@Singleton
public class Device
{
	/**
	 * Creates a device class with specified OnlineSensor. It uses the sensor to get the MAC address
	 * @param sensor The sensor to use to get the MAC address
	 */
	@Inject
	public Device(OnlineSensor sensor)
	{
		this.sensor = sensor;
	}


	/**
	 * Get the device GUID for this device.
	 * @return String with GUID, taken from the MAC address
	 */
	public String getGUID()
	{
		// The MAC address is asked for again on each call until the sensor returns a non-empty
		// value. After that it is cached.
		if(guid == null || guid.length() == 0){
			guid = sensor.getMacAddress();
		}
		return guid;
	}
	
	/**
	 * Get the type of device.
	 * @return Manufacturer followed by device name, or model if the device name is empty
	 */
	public String getDevice()
	{
		// Computed once, for example "Maker device", with a single space between the parts.
		if(device == null){
			device = Build.MANUFACTURER+" ";
			if(Build.DEVICE.length() > 0){
				device += Build.DEVICE;
			}else{
				device += Build.MODEL;
			}
		}
		
		return device;
	}
	
	String device = null;
	String guid = null;
	OnlineSensor sensor;
}
