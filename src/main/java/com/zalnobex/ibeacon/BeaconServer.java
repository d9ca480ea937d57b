package com.zalnobex.ibeacon;

import android.util.Log;

import java.net.MalformedURLException;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;
import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android implementation of the iBeacon, Eddystone URL and Eddystone UUID beacon server.
 */
public class BeaconServer extends PluginBase{
	private Beacon beacon;
	private BeaconTransmitter transmitter;

	/**
	 * Creates the correct beacon and initiates the beacon transmitter.
	 * @param regionJSON A JSON representation of the region the containing the desired beacon.
	 * @param logging Whether console log is verbose.
	 * @return <c>true</c> if initialization is successful, otherwise false.
	 */
	public boolean Init(String regionJSON, boolean logging){
		init(logging);
		
		if(logging)
			LogManager.setLogger(Loggers.verboseLogger());

		try {
			JSONObject region = new JSONObject(regionJSON);
			JSONObject beaconJSON = region.getJSONObject("_beacon");
			String regionName = region.getString("_regionName");
			int txPower = region.getInt("_txPower");
			// A zero txPower means the caller gave none; -59 replaces it so the beacon never
			// advertises a calibrated power of 0.
			if(txPower == 0)//No strength given, use the default.
				txPower = -59;
			
			try {
				switch (beaconJSON.getInt("_type")) {
					case 1:{
						String UUID = beaconJSON.getString("_UUID");
						
						int major = beaconJSON.getInt("_major");
						// A zero major or minor is refused here, while the scanner treats zero as
						// "any value", so a transmitted 0 could not be told apart from a wildcard.
						if(major == 0){
							if(logging)
								Log.e("UNITY_BEACON", "Major value different than 0 is necessary.");
							return false;
						}
						
						int minor = beaconJSON.getInt("_minor");
						if(minor == 0){
							if(logging)
								Log.e("UNITY_BEACON", "Minor value different than 0 is necessary.");
							return false;
						}
						
						// The layout matches the iBeacon frame after the manufacturer ID: type
						// code 0x0215, a 16-byte UUID, 2-byte major, 2-byte minor, then the 1-byte
						// measured power.
						transmitter = new BeaconTransmitter(getActivity(), new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
						beacon = new Beacon.Builder()
								.setId1(UUID)
								.setId2(Integer.toString(major))
								.setId3(Integer.toString(minor))
                        		.setManufacturer(0x004C) //APPLE 	
                        		.setTxPower(txPower)
								.build();
						
						return true;
					}
					case 2:{
						String UUID = beaconJSON.getString("_UUID");
						
						String instance = beaconJSON.getString("_instance");
						if(instance.length() == 0){
							if(logging)
								Log.e("UNITY_BEACON", "Instance is necessary.");
							return false;
						}
						
						// Eddystone-UID layout: service 0xFEAA, frame type 0x00, power byte with a
						// -41 offset, a 10-byte namespace and a 6-byte instance.
						transmitter = new BeaconTransmitter(getActivity(), new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
						beacon = new Beacon.Builder()
								.setId1(UUID)
								.setId2(instance)
                        		.setTxPower(txPower)
								.build();
						
						return true;
					}
					case 3:{
						// For Eddystone-URL the URL travels in the _UUID field; compress throws
						// MalformedURLException on a bad URL, which the catch below turns into
						// false.
						String url = beaconJSON.getString("_UUID");
						byte[] uncompressedUrl = UrlBeaconUrlCompressor.compress(url);
						
						// The trailing "v" marks the identifier as variable length, up to 18
						// bytes, since compressed URLs differ in size.
						transmitter = new BeaconTransmitter(getActivity(), new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v"));
						beacon = new Beacon.Builder()
								.setId1(byteArrayToString(uncompressedUrl))
                        		.setTxPower(txPower)
								.build();
						
						return true;
					}
					default:
						if(logging)
							Log.e("UNITY_BEACON", "The Beacon type of Region "+regionName+" is not supported.");
						return false;
				}
			}
			catch (IllegalArgumentException | MalformedURLException e) {
				if(logging)
					Log.e("UNITY_BEACON", "Region "+regionName+" is broken: "+e);
				
				return false;
			}
		} catch (JSONException e) {
			// Unlike the other failures this is logged even when logging is off, and the method
			// falls through to return false.
			Log.e("UNITY_BEACON", e.toString());
		}
		return false;
	}

	/**
	 * Starts or stops the beacon transmitter according to <paramref name="start"/>
	 * @param start Whether to start or stop.
	 */
	public void transmit(boolean start){
		// Init must have returned true first; otherwise transmitter and beacon are still null.
		if(start)
			transmitter.startAdvertising(beacon);
		else
			transmitter.stopAdvertising();
	}
	
	/**
	 * Checks if current ANDROID device supports beacon transmission or not.
	 * @param logging Whether to log the result to the console or not.
	 * @return <c>true</c> if supported, otherwise false.
	 */
	public boolean checkTransmissionSupported(boolean logging) {
		int result = BeaconTransmitter.checkTransmissionSupported(getActivity());
		String msg = "";
		// Codes not listed, such as NOT_SUPPORTED_MULTIPLE_ADVERTISEMENTS, fall to default and give
		// false with no message.
		switch (result) {
		case BeaconTransmitter.SUPPORTED:
			msg = "Transmission supported."; 
			if(logging)
				Log.i("UNITY_BEACON", msg); 
			break;
		case BeaconTransmitter.NOT_SUPPORTED_MIN_SDK: 
			msg = "Transmission not supported: Min SDK not met; Android 5.0 or higher required"; 
			if(logging)
				Log.w("UNITY_BEACON", msg); 
			break; 
		case BeaconTransmitter.NOT_SUPPORTED_BLE: 
			msg = "Transmission not supported: Device does not support Bluetooth Low Energy"; 
			if(logging)
				Log.w("UNITY_BEACON", msg); 
			break; 
		case BeaconTransmitter.NOT_SUPPORTED_CANNOT_GET_ADVERTISER: 
			msg = "Transmission not supported: Bluetooth is turned off or device does not support transmitting as a beacon"; 
			if(logging)
				Log.w("UNITY_BEACON", msg); 
			break; 
		case BeaconTransmitter.NOT_SUPPORTED_CANNOT_GET_ADVERTISER_MULTIPLE_ADVERTISEMENTS: 
			msg = "Transmission not supported: Device does not support transmitting as a beacon";
			if(logging)
				Log.w("UNITY_BEACON", msg); 
			break;
		default: break; 
		} 
		return result == BeaconTransmitter.SUPPORTED; 
	}
}
