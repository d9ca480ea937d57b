package com.zalnobex.ibeacon;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the classes that Unity calls: keeps the logging flag and carries messages back to Unity.
 */
public abstract class PluginBase {
	/**
	 * The game object in the Unity scene that receives every message of this package.
	 */
	static final String RECEIVER = "BeaconReceiver";

	protected boolean logging;

	protected void init(boolean logging) {
		this.logging = logging;
	}

	protected Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	/**
	 * Every message goes to the same receiver; only the method name and text vary.
	 */
	void UnitySendMessage(String method, String message) {
		UnityPlayer.UnitySendMessage(RECEIVER, method, message);
	}

	/**
	 * Writes the bytes as "0x" and two lower-case hex digits a byte, the form Identifier.parse reads.
	 */
	protected static String byteArrayToString(byte[] bytes) {
		// A negative byte still gives two digits, so {0x0a, (byte) 0xff} gives "0x0aff". An empty
		// array gives "0x".
		StringBuilder builder = new StringBuilder("0x");
		for (byte b : bytes)
			builder.append(String.format("%02x", b));
		return builder.toString();
	}
}
