/*
 * Scans for iBeacon and Eddystone UID, URL and EID beacons and reports them to Unity as JSON. Init
 * parses the region array, registers the needed AltBeacon parsers through the shared types set and
 * stores the Region list. Scan binds to the BeaconManager, on API 23+ possibly after a detour
 * through PermissionRequestFragment, and the library then calls onBeaconServiceConnect, which
 * installs the range notifier and starts ranging each region. Stop stops ranging and unbinds, so
 * Init must run before Scan or Stop.
 */
package com.zalnobex.ibeacon;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;
import org.altbeacon.beacon.service.RangedBeacon;
import org.altbeacon.beacon.utils.EddystoneTelemetryAccessor;
import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android implementation of the iBeacon, Eddystone URL and Eddystone UUID beacon scanner.
 */
class BeaconService extends PluginBase implements BeaconConsumer {    
	private BeaconManager beaconManager;
	/**
	 * Filled by Init in input order; ranging is started and stopped over this same list, so a
	 * region that failed to parse is never ranged.
	 */
	private ArrayList<Region> regions;
	/**
	 * Records which parsers are registered: the add helpers act only when EnumSet.add returns
	 * true, so each layout is added once, and the range notifier drops beacons of types no region
	 * asked for.
	 */
	private EnumSet<Type> types;
	
	/**
	 * Set by Init and read by PermissionRequestFragment to bind after the grant; null until Init
	 * runs.
	 */
	private static BeaconService instance;
	
	static BeaconService getInstance() {
		return instance;
	}
	
	BeaconManager getBeaconManager() {
		return beaconManager;
	}
	
	/**
	 * Creates the required parsers and region definitions.
	 * @param regionsJSON A JSON representation of an array of regions.
	 * @param maxRssiCacheMilliseconds The maximum period of time to keep RSSI values cached for in calculations, in milliseconds.
	 * @param logging Whether console log is verbose.
	 */
	public void Init(String regionsJSON, int maxRssiCacheMilliseconds, boolean logging) {
		init(logging);
		
		if(logging)
			LogManager.setLogger(Loggers.verboseLogger());

		beaconManager = BeaconManager.getInstanceForApplication(getActivity());
		types = EnumSet.noneOf(Type.class);
		instance = this;

		// Background cycles scan for 1 ms and then wait Long.MAX_VALUE ms, so in practice nothing
		// is scanned in the background.
		beaconManager.setBackgroundScanPeriod(1);
		beaconManager.setBackgroundBetweenScanPeriod(Long.MAX_VALUE);
		BeaconManager.setAndroidLScanningDisabled(true);
		
		regions = new ArrayList<Region>();
		
		try {
			JSONArray regionArray = new JSONArray(regionsJSON);
			
			this.regions.ensureCapacity(regionArray.length());
			
			for (int i = 0; i < regionArray.length(); i++) {
				JSONObject region = regionArray.getJSONObject(i);
				JSONObject beaconJSON = region.getJSONObject("_beacon");
				String regionName = region.getString("_regionName");
				
				try {
					switch (beaconJSON.getInt("_type")) {
					case 0: {
						// Type 0 is a region with all identifiers null; the first one registers
						// all four parsers, and later ones find ANY already present and add
						// nothing.
						this.regions.add(new Region(regionName, null, null, null));
						if(types.add(Type.ANY)) {
							addIBeacon();
							addEddystoneUID();
							addEddystoneURL();
							addEddystoneEID();
						}
						break; }
					case 1: {
						Identifier uuid = Identifier.parse(beaconJSON.getString("_UUID"));

						Identifier major = Identifier.fromInt(beaconJSON.getInt("_major"));
						// A zero major or minor becomes null, which the Region treats as a
						// wildcard: _major 5 with _minor 0 matches every minor under major 5.
						if(major.toInt() == 0)
							major = null;
						
						Identifier minor = Identifier.fromInt(beaconJSON.getInt("_minor"));
						if(minor.toInt() == 0)
							minor = null;

						this.regions.add(new Region(regionName, uuid, major, minor));
						
						addIBeacon();
						
						break; }
					case 2: {
						Identifier namespace = Identifier.parse(beaconJSON.getString("_UUID"));
						
						Identifier instanceId = Identifier.parse(beaconJSON.getString("_instance"));
						// An instance with no bytes leaves the region matching any instance in the
						// namespace.
						if(instanceId.toByteArray().length == 0)
							instanceId = null;

						this.regions.add(new Region(regionName, namespace, instanceId, null));
						
						addEddystoneUID();
						
						break; }
					case 3: {
						String url = beaconJSON.getString("_UUID");
						// The region holds the compress output so it equals the id1 the URL parser
						// reads from a frame; the notifier uncompresses it again for Unity.
						byte[] uncompressedUrl = UrlBeaconUrlCompressor.compress(url);
						
						this.regions.add(new Region(regionName, Identifier.fromBytes(uncompressedUrl, 0, uncompressedUrl.length, false), null, null));
						
						addEddystoneURL();
						
						break;}
					case 4: {this.regions.add(new Region(regionName, null, null, null));
						
						addEddystoneEID();
						
						break; }
					}
				}
				catch (IllegalArgumentException | MalformedURLException | JSONException e) {
					if(logging)
						Log.e("UNITY_BEACON", "Region "+regionName+" is broken: "+e);
				}
			}
		} catch (JSONException e) {
			if(logging)
				Log.e("UNITY_BEACON", "Regions are broken: "+e);
		}

		if(maxRssiCacheMilliseconds > 0)
			RangedBeacon.setSampleExpirationMilliseconds(maxRssiCacheMilliseconds);

		if(logging)
			Log.i("UNITY_BEACON", "Initialized BeaconService");
	}
	
	/**
	 * The TLM layout is an extra-frame parser shared by the three Eddystone types: whichever
	 * Eddystone helper runs first adds it, and later ones find an earlier type in the set and skip
	 * it.
	 */
	private void addEddystoneEID() {
		if(types.add(Type.EDDYSTONE_EID)) {						
			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=30,p:3-3:-41,i:4-11"));
			
			if(!(types.contains(Type.EDDYSTONE_UID) || types.contains(Type.EDDYSTONE_URL))){
				beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15,d:16-17?,d:18-19?"));//necessary for TLM frames
			}
		}
	}
	
	private void addEddystoneURL() {
		if(types.add(Type.EDDYSTONE_URL)) {						
			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v"));
			
			if(!(types.contains(Type.EDDYSTONE_UID) || types.contains(Type.EDDYSTONE_EID))){
				beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15,d:16-17?,d:18-19?"));//necessary for TLM frames
			}
		}
	}
	
	private void addEddystoneUID() {
		if(types.add(Type.EDDYSTONE_UID)) {						
			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
			
			if(!(types.contains(Type.EDDYSTONE_URL) || types.contains(Type.EDDYSTONE_EID))){
				beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15,d:16-17?,d:18-19?"));//necessary for TLM frames
			}
		}
	}
	
	private void addIBeacon() {
		if(types.add(Type.IBEACON)) {						
			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
		}
	}
	
	/**
	 * Stops the scanner.
	 */
	public void Stop(){
		// A RemoteException for one region does not keep the remaining regions from being stopped
		// before the unbind.
		for (Region region : regions) {
			try {
				beaconManager.stopRangingBeaconsInRegion(region);
			} catch (RemoteException e) {
			}
		}

		beaconManager.unbind(this);
	}

	/**
	 * Starts the scanner.
	 */
	public void Scan(){
		//From API 23 on, scanning needs the coarse location permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Without the permission, binding is left to the fragment, which binds on grant, so
			// this call returns early.
			if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				//We do not have permission... Request it and wait for onRequestPermissionsResult
				FragmentManager fragmentManager = getActivity().getFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.add(0, new PermissionRequestFragment());
				transaction.commit();
				return;
			}
		}

		beaconManager.bind(this);
	}
	
	private enum Type{
		ANY,
		IBEACON,
		EDDYSTONE_UID,
		EDDYSTONE_URL,
		EDDYSTONE_EID
	}
	
	/**
	 * Maps the distance estimate to a band: 0.5 gives IMMEDIATE, 1.0 and 3.0 give NEAR, 3.2 gives
	 * FAR, and 0 or a negative value gives UNKNOWN. Unity receives the ordinal, so reordering
	 * BeaconRange changes the numbers sent.
	 */
	private BeaconRange calculateRange(double accuracy) {
		if (accuracy <= 0.0) return BeaconRange.UNKNOWN;
        else if (accuracy < 1.0) return BeaconRange.IMMEDIATE;
        else if (accuracy <= 3.0) return BeaconRange.NEAR;
        else return BeaconRange.FAR;
	}

	@Override 
	public void onBeaconServiceConnect() {
		if(Beacon.getDistanceCalculator() == null || Beacon.getDistanceCalculator().calculateDistance(-1, -0.9) == -1)//Test for broken distance calculator.
			Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093,6.9476,0.54992));
		// Clearing first leaves one notifier when the service reconnects after Stop and Scan, so
		// results are not sent twice.
		beaconManager.removeAllRangeNotifiers();
		beaconManager.addRangeNotifier(new RangeNotifier() {
			private EddystoneTelemetryAccessor tlmParser = new EddystoneTelemetryAccessor();
			
			@Override 
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) { 
				// An empty collection sends nothing; a nonempty one always sends an array, which
				// is empty if every beacon was of an unregistered type.
				if (beacons.size() > 0) {
					JSONArray result = new JSONArray();
					for (Beacon beacon : beacons) {
						try {
							// The iBeacon layout has no service UUID, so its beacons report -1,
							// while Eddystone beacons report 0xFEAA and are told apart by the
							// frame type code from their layout.
							switch (beacon.getServiceUuid()) {
							case -1: // iBeacon or unknown Beacon
								switch (beacon.getBeaconTypeCode()) {
								case 0x0215:
								case 0xBEAC: {
									if(types.contains(Type.IBEACON)) {
										result.put(new JSONObject()
										.put("_regionName", region.getUniqueId())
										.put("_type", 1)
										.put("_range", calculateRange(beacon.getDistance()).ordinal())
										.put("_UUID", beacon.getId1())
										.put("_major", beacon.getId2())
										.put("_minor", beacon.getId3())
										.put("_rssi", beacon.getRssi())
										.put("_accuracy", beacon.getDistance())
										.put("_strength", beacon.getTxPower()));
									}
									break;}
								default: {
									if (logging) {
										Log.i("UNITY_BEACON", "Unknown beacon: "+beacon);
									}
								break; }
								}
								break; 
							case 0xFEAA: {// Eddystone
								switch (beacon.getBeaconTypeCode()) {
								case 0x0000: {// UID
									if(types.contains(Type.EDDYSTONE_UID)) {
										result.put(new JSONObject()
										.put("_regionName", region.getUniqueId())
										.put("_type", 2)
										.put("_range", calculateRange(beacon.getDistance()).ordinal())
										.put("_UUID", beacon.getId1())
										.put("_instance", beacon.getId2())
										.put("_rssi", beacon.getRssi())
										.put("_accuracy", beacon.getDistance())
										.put("_strength", beacon.getTxPower())
										.put("_rawTelemetry", parseTelemetry(beacon)));
									}
									break; }
								case 0x0010: {// URL
									if(types.contains(Type.EDDYSTONE_URL)) {
										result.put(new JSONObject()
										.put("_regionName", region.getUniqueId())
										.put("_type", 3)
										.put("_range", calculateRange(beacon.getDistance()).ordinal())
										.put("_UUID", UrlBeaconUrlCompressor.uncompress(beacon.getId1().toByteArray()))
										.put("_rssi", beacon.getRssi())
										.put("_accuracy", beacon.getDistance())
										.put("_strength", beacon.getTxPower())
										.put("_rawTelemetry", parseTelemetry(beacon)));
									}
									break; }
								case 0x0030: {// EID
									if(types.contains(Type.EDDYSTONE_EID)) {
										result.put(new JSONObject()
										.put("_regionName", region.getUniqueId())
										.put("_type", 4)
										.put("_range", calculateRange(beacon.getDistance()).ordinal())
										.put("_UUID", beacon.getId1())
										.put("_rssi", beacon.getRssi())
										.put("_accuracy", beacon.getDistance())
										.put("_strength", beacon.getTxPower())
										.put("_rawTelemetry", parseTelemetry(beacon)));
									}
									break; }
								default: {
									if (logging) {
										Log.i("UNITY_BEACON", "Unknown beacon: "+beacon);
									}
								break; }
								}
								break; }
							default: {
								if (logging) {
									Log.i("UNITY_BEACON", "Unknown beacon: "+beacon);
								}
							break; }
							}
						}
						catch (JSONException e) {
						}
					}

					// Each ranged region gets its own callback, so a beacon inside two regions is
					// sent twice, once with each _regionName.
					UnitySendMessage("RangeBeacons", result.toString());
				}
				else if(logging){
					Log.i("UNITY_BEACON", "No beacons found in region "+region.getUniqueId());
				}
			}
			
			// Telemetry comes from a TLM frame attached to the beacon; when there is none, an
			// empty string is sent.
			private String parseTelemetry(Beacon eddystone) {
				byte[] tlm = tlmParser.getTelemetryBytes(eddystone);
				return tlm == null ? "" : byteArrayToString(tlm); 
			}
		});

		for (Region region : regions) {
			try {
				beaconManager.startRangingBeaconsInRegion(region);
			} catch (RemoteException e) {
			}
		}
	} 
	
	/**
	 * These three BeaconConsumer methods delegate to the activity, so the library binds its
	 * service through it.
	 */
	@Override
	public Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		getActivity().unbindService(conn);
	}

	@Override 
	public boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		return getActivity().bindService(intent, conn, flags);
	}
}
