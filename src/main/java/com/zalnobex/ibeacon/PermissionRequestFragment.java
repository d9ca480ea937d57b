/*
 * Shows the coarse location prompt from a fragment without a view: BeaconService.Scan adds it,
 * onStart asks, and the result either binds the scanner or reports code 3 to Unity, after which
 * the fragment removes itself.
 */
package com.zalnobex.ibeacon;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * Requests the coarse location permission and starts scanning once it is granted.
 */
public class PermissionRequestFragment extends Fragment {
	private final static int PERMISSION_REQUEST_COARSE_LOCATION = 1;

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onStart() {
		super.onStart();
		requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// getInstance is set by BeaconService.Init, which must therefore have run before Scan
		// added this fragment.
		final BeaconService beaconService = BeaconService.getInstance();
		Log.i("NoodlePermissionGranter","onRequestPermissionsResult");
      
		if(requestCode == PERMISSION_REQUEST_COARSE_LOCATION){
			// An empty result array, as from a cancelled request, sends nothing and only removes
			// the fragment.
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					beaconService.getBeaconManager().bind(beaconService);
				}
				else{
					beaconService.UnitySendMessage("ReportBluetoothStateChange", "3");
				}
			}
		}
		
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.remove(this);
		transaction.commit();
	}

}
