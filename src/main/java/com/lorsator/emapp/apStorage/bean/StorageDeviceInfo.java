/*
 * Record of one storage unit, filled by one of three constructors, one for each source. The LAN
 * constructor sets ip, version, model and the function flags. The Bluetooth constructor sets the
 * device, name, address, signal strength and flags. The account-list constructor sets the system,
 * order, timezone and id fields. Fields a constructor does not set keep Java defaults: null for
 * objects, 0 for ints and false for bltFunction. Only ecuDevId is set by all three, so it is the
 * one field readers can count on for any source.
 */
package com.lorsator.emapp.apStorage.bean;

import android.bluetooth.BluetoothDevice;

/**
 * A storage unit found on the LAN, over Bluetooth, or in the account's storage list.
 */
public class StorageDeviceInfo {

    private String ecuDevId;
    private String ip;
    private String softVersion;
    private String model;
    /**
     * Set by the LAN and Bluetooth constructors only; rows from the account list read 0 here and
     * in pvFunction.
     */
    private int storageFunction;
    private int pvFunction;
    private BluetoothDevice bluetoothDevice;
    private String name;
    private String address;
    /**
     * Signal strength stored as the caller passed it; 0 for entries that did not come from a
     * Bluetooth scan.
     */
    private int rssi;
    private boolean bltFunction;
    private String systemId;
    private String ecuCfgOrderId;
    private String timezone;
    private String timezoneId;
    private String id;
    private String ecuInfoId;

    /** Found on the LAN. */
    public StorageDeviceInfo(String ecuDevId, String ip, String softVersion, String model,
                             int storageFunction, int pvFunction) {
        this.ecuDevId = ecuDevId;
        this.ip = ip;
        this.softVersion = softVersion;
        this.model = model;
        this.storageFunction = storageFunction;
        this.pvFunction = pvFunction;
    }

    /** Found by a Bluetooth scan. */
    public StorageDeviceInfo(String ecuDevId, BluetoothDevice bluetoothDevice, String name, String address,
                             int rssi, boolean bltFunction, int storageFunction, int pvFunction) {
        this.ecuDevId = ecuDevId;
        this.bluetoothDevice = bluetoothDevice;
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.bltFunction = bltFunction;
        this.storageFunction = storageFunction;
        this.pvFunction = pvFunction;
    }

    /** A row of the account's storage list. */
    public StorageDeviceInfo(String ecuDevId, String systemId, String ecuCfgOrderId, String timezone,
                             String timezoneId, String id, String ecuInfoId) {
        this.ecuDevId = ecuDevId;
        this.systemId = systemId;
        this.ecuCfgOrderId = ecuCfgOrderId;
        this.timezone = timezone;
        this.timezoneId = timezoneId;
        this.id = id;
        this.ecuInfoId = ecuInfoId;
    }

    public String getEcuDevId() {
        return ecuDevId;
    }

    public String getIp() {
        return ip;
    }

    public int getStorageFunction() {
        return storageFunction;
    }

    public int getPvFunction() {
        return pvFunction;
    }

    /**
     * Null unless the entry was built by the account-list constructor.
     */
    public String getSystemId() {
        return systemId;
    }

    public boolean getBltFunction() {
        return bltFunction;
    }

    /**
     * Null unless the entry was built by the Bluetooth constructor, so LAN and account-list
     * entries cannot be connected through it.
     */
    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
