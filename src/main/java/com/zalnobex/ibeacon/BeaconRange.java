package com.zalnobex.ibeacon;

/**
 * How far a beacon is; its ordinal is what Unity receives.
 */
public enum BeaconRange {
	/**
	 * Unity receives the ordinal, so reordering or inserting constants changes what Unity
	 * receives.
	 */
	UNKNOWN,
	IMMEDIATE,
	NEAR,
	FAR
}
