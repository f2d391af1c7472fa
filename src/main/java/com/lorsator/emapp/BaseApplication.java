/*
 * Holds the app-wide state in one Application subclass: static fields for the signed-in user,
 * login data, the shared device map, the ECU connection flag and software version, and instance
 * fields for the connected device's link, storage and MQTT details, reached through getInstance.
 * onCreate must run first, since it stores the instance that getInstance, getContext and
 * getLanguage depend on. Values go in through setters and come back through getters, and
 * clearLocalStorage puts the per-device fields back to their starting values. It also turns a
 * stored operating-mode code into display text and shows a tips dialog that can't be dismissed
 * without a button.
 */
package com.lorsator.emapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.lorsator.emapp.apStorage.bean.StorageBaseInfo;
import com.lorsator.emapp.apStorage.bean.StorageDeviceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cn.apsystems.ema.R;
import config.FunctionType;
import com.lorsator.emapp.po.FullUser;
import com.lorsator.emapp.po.User;
import skin.SkinManager;

/**
 * The application, and the one app-wide state that every screen reads and writes.
 */
public class BaseApplication extends Application {

    /**
     * Set in onCreate and null before it, so until then getInstance and getContext return null and
     * getLanguage fails.
     */
    private static BaseApplication instance;
    private static FullUser fullUser;
    private static Object loginData;
    /**
     * Final and returned as is by getDeviceData, so callers edit this one shared map;
     * clearLocalStorage empties it but never replaces it.
     */
    private static final Map<String, Object> deviceData = new HashMap<>();
    private static boolean ecuConnected;
    private static String softwareVersion;

    /** "online" for a cloud account, "offline" for a local connection. */
    private String onlineFlag = "offline";
    /** This app is the "emaApp" type (the installer app is another type). */
    private final String appType = "emaApp";
    private String appArea;
    private int pvFlag;
    private int storageFlag;
    private boolean mqttFlag;
    private boolean bluFiFlag;
    /**
     * Device and system ids start as empty strings rather than null, and clearLocalStorage resets
     * them to empty strings.
     */
    private String currentDeviceId = "";
    private String systemId = "";
    /** "AP", "LAN", "BltConnected" or "BltUnConnected". */
    private String connectToEcuType = "";
    private String localIp;
    private List<StorageDeviceInfo> listStorageDeviceInfo;
    private String model = "";
    private StorageBaseInfo storageBaseInfo;
    private String mqttUsername;
    private String mqttPassword;
    private String storageOperatingMode;
    private String socMin = "0";
    private String storageSoftwareVersion = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything else runs, so any call made from here on can already reach the
        // app through getInstance.
        instance = this;
        SkinManager.getInstance().init(this);
        // the tab pages load on their enter animation, which the new state manager skips for the
        // first page (added before the window shows)
        FragmentManager.enableNewStateManager(false);
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static FullUser getFullUser() {
        return fullUser;
    }

    public static void setUser(FullUser user) {
        fullUser = user;
    }

    public static void setLoginData(Object data) {
        loginData = data;
    }

    /** The saved app language, else the system's, as "language_COUNTRY". */
    public static String getLanguage() {
        // Reads the "language" key from the private "EmaApp" preferences; a missing or empty value
        // falls through to the system locale.
        String saved = instance.getSharedPreferences("EmaApp", MODE_PRIVATE).getString("language", "");
        if (!saved.isEmpty()) {
            return saved;
        }
        Locale locale = Locale.getDefault();
        // For an English, United States locale this yields "en_US"; a locale without a country
        // gives "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    public static Map<String, Object> getDeviceData() {
        return deviceData;
    }

    public static void setEcuConnected(boolean connected) {
        ecuConnected = connected;
    }

    public static boolean isEcuConnected() {
        return ecuConnected;
    }

    public static void setSoftwareVersion(String version) {
        softwareVersion = version;
    }

    public static String getSoftwareVersion() {
        return softwareVersion;
    }

    public boolean getDemoFlag() {
        // A missing FullUser or User, or a demo flag that is null or anything other than
        // Boolean.TRUE, gives false.
        User user = fullUser == null ? null : fullUser.getUser();
        return user != null && Boolean.TRUE.equals(user.getDemo_flag());
    }

    public String getOnlineFlag() {
        return onlineFlag;
    }

    public void setOnlineFlag(String onlineFlag) {
        this.onlineFlag = onlineFlag;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppArea(String appArea) {
        this.appArea = appArea;
    }

    public String getAppArea() {
        return appArea;
    }

    public int getPvFlag() {
        return pvFlag;
    }

    public void setPvFlag(int pvFlag) {
        this.pvFlag = pvFlag;
    }

    public int getStorageFlag() {
        return storageFlag;
    }

    public void setStorageFlag(int storageFlag) {
        this.storageFlag = storageFlag;
    }

    public boolean getMqttFlag() {
        return mqttFlag;
    }

    public void setMqttFlag(boolean mqttFlag) {
        this.mqttFlag = mqttFlag;
    }

    public boolean isBluFiFlag() {
        return bluFiFlag;
    }

    public void setBluFiFlag(boolean bluFiFlag) {
        this.bluFiFlag = bluFiFlag;
    }

    public String getCurrentDeviceId() {
        return currentDeviceId;
    }

    public void setCurrentDeviceId(String currentDeviceId) {
        this.currentDeviceId = currentDeviceId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getConnectToEcuType() {
        return connectToEcuType;
    }

    public void setConnectToEcuType(String connectToEcuType) {
        this.connectToEcuType = connectToEcuType;
    }

    /** The device's address on the local link. */
    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public List<StorageDeviceInfo> getListStorageDeviceInfo() {
        return listStorageDeviceInfo;
    }

    public void setListStorageDeviceInfo(List<StorageDeviceInfo> list) {
        this.listStorageDeviceInfo = list;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setStorageBaseInfo(StorageBaseInfo storageBaseInfo) {
        this.storageBaseInfo = storageBaseInfo;
    }

    public boolean getSupportFunction(FunctionType type) {
        // False while no storage base info is set, which includes the time after clearLocalStorage
        // until setStorageBaseInfo is called again, and false when that info has no function data;
        // otherwise the function data decides.
        return storageBaseInfo != null && storageBaseInfo.getFunction() != null
                && storageBaseInfo.getFunction().supports(type);
    }

    public String getMqttUsername() {
        return mqttUsername;
    }

    public void setMqttUsername(String mqttUsername) {
        this.mqttUsername = mqttUsername;
    }

    public String getMqttPassword() {
        return mqttPassword;
    }

    public void setMqttPassword(String mqttPassword) {
        this.mqttPassword = mqttPassword;
    }

    public void setStorageOperatingMode(String mode) {
        this.storageOperatingMode = mode;
    }

    /** The operating mode's name, as the home page shows it. */
    public String getStorageOperatingModeTranslation() {
        // The position in this array is the mode code, so the stored mode must be exactly the
        // decimal text of 0 to 6.
        int[] names = {R.string.ess_peak_valley_time_mode, R.string.redundant_energy_control_mode,
                R.string.manual_control_mode, R.string.mixed_mode, R.string.backup_battery_mode,
                R.string.ess_peak_shaving_mode, R.string.intelligence};
        for (int mode = 0; mode < names.length; mode++) {
            // Compares as text, so "3" picks mixed_mode, while null, "03", " 3" or "7" match
            // nothing and end at "--".
            if (String.valueOf(mode).equals(storageOperatingMode)) {
                return getString(names[mode]);
            }
        }
        return "--";
    }

    public String getSocMin() {
        return socMin;
    }

    public void setSocMin(String socMin) {
        this.socMin = socMin;
    }

    public String getStorageSoftwareVersion() {
        return storageSoftwareVersion;
    }

    public void setStorageSoftwareVersion(String version) {
        this.storageSoftwareVersion = version;
    }

    /** Forgets the connected device, before another connection or a sign-out. */
    public void clearLocalStorage() {
        // Every instance field except appType and appArea goes back to its initial value; the
        // static user, login data, connection flag and software version are kept, and only the
        // device map is emptied.
        onlineFlag = "offline";
        pvFlag = 0;
        storageFlag = 0;
        mqttFlag = false;
        bluFiFlag = false;
        currentDeviceId = "";
        systemId = "";
        connectToEcuType = "";
        localIp = null;
        listStorageDeviceInfo = null;
        model = "";
        storageBaseInfo = null;
        mqttUsername = null;
        mqttPassword = null;
        storageOperatingMode = null;
        socMin = "0";
        storageSoftwareVersion = "";
        deviceData.clear();
    }

    /** A message with OK (and cancel when onCancel is given); the dialog can't be dismissed otherwise. */
    public void showTipsDialog(Activity activity, String message, Runnable onOk, Runnable onCancel) {
        // setCancelable(false) stops the back key and outside touches from closing the dialog, so
        // a button must be pressed; onOk runs unconditionally on OK and so must not be null.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onOk.run());
        // Without onCancel the dialog offers only OK.
        if (onCancel != null) {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancel.run());
        }
        builder.show();
    }
}
