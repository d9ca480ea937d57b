package com.zalnobex.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Reports and controls the Bluetooth state of the device.
 */
public class BluetoothState extends PluginBase {
	/**
	 * Each adapter state is forwarded as a fixed code: off 4, on 5, turning off 6, turning on 7;
	 * other states are not sent.
	 */
	private final BroadcastReceiver btStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
				case BluetoothAdapter.STATE_OFF:
					UnitySendMessage("ReportBluetoothStateChange", "4");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					UnitySendMessage("ReportBluetoothStateChange", "6");
					break;
				case BluetoothAdapter.STATE_ON:
					UnitySendMessage("ReportBluetoothStateChange", "5");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					UnitySendMessage("ReportBluetoothStateChange", "7");
					break;
				}
			}
		}
	};

	private BluetoothAdapter bluetoothAdapter;
	private boolean receiverRegistered;
	
	/**
	 * Constructor.
	 */
	public BluetoothState(){}
	
	/**
	 * Initializes the class and registers for Bluetooth state changes.
	 * @param logging Whether to log or not.
	 */
	public void Init(boolean logging){
		init(logging);
		
		// The receiver is registered on the first call only, so calling Init twice still delivers
		// each change once.
		if (!receiverRegistered) {
			getActivity().registerReceiver(this.btStateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			receiverRegistered = true;
		}
	}
	
	/**
	 * Whether the device supports BLE or not.
	 * @return <c>true</c> if BLE is featured, otherwise false.
	 */
	public boolean IsBLEFeatured(){
		// BLE needs API 18 (Jelly Bean MR2) as well as the hardware feature.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 
				&& getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	/**
	 * Whether Bluetooth is available or not.
	 * @return <c>true</c> if Bluetooth is available, otherwise false.
	 */
	public boolean IsBluetoothAvailable(){
		return getBluetoothAdapter() != null;
	}

	/**
	 * Whether Bluetooth is turned ON or OFF.
	 * @return <c>true</c> if Bluetooth is turned ON, otherwise false.
	 */
	public boolean IsBluetoothTurnedOn(){
		// On a device without Bluetooth the adapter is null and this throws; check
		// IsBluetoothAvailable first.
		return getBluetoothAdapter().isEnabled();
	}

	/**
	 * Requests Bluetooth feature to be enabled. 
	 */
	public void EnableBluetooth(){
		// This only asks the user; the result comes through the state-change receiver.
		getActivity().startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
	}
	
	private BluetoothAdapter getBluetoothAdapter(){
		if(bluetoothAdapter == null)
			bluetoothAdapter = ((BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	
		return bluetoothAdapter;
	}
}
