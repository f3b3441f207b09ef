/*
 * JS sees the ordinal, so Unknown is 0 and BluetoothOff is 1, and reordering changes them.
 */
package com.obdetro.react.modules.roughlocation.bean;

/**
 * Beacon scan failures; JS gets the ordinal as "type".
 */
public enum BeaconError {
    RNXBeaconErrorTypeUnknown,
    RNXBeaconErrorTypeBluetoothOff
}
