package com.lorsator.emapp;

import android.app.Application;
import android.content.Context;

/**
 * The application, and the one app-wide state that every screen reads and writes.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    /** "online" for a cloud account, "offline" for a local connection. */
    private String onlineFlag = "offline";
    private boolean bluFiFlag;
    private String currentDeviceId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public String getOnlineFlag() {
        return onlineFlag;
    }

    public void setOnlineFlag(String onlineFlag) {
        this.onlineFlag = onlineFlag;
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
}
