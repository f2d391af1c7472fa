/*
 * Carries the sign-in result: the User, the flag that tells how sign-in went, and account-level
 * values such as the first-login, storage, PV, privacy and area-error indicators, the area code,
 * role, tips, version, and a nested SystemInfo that holds the meter flag. It only exposes getters,
 * so its values are set when the object is built.
 */
package com.lorsator.emapp.po;

/**
 * The sign-in answer: the user with the account's flags.
 */
public class FullUser {

    /** 1 ok, 4 disabled, 5 account of the other region, 6 tips to show. */
    private int flag;
    private User user;
    private int firstLogin;
    private int storageFlag;
    private int pvFlag;
    private int areaError;
    /**
     * The area-error text sits next to the areaError code.
     */
    private String areaErrorTips;
    private int privacyFlag;
    private String areaCode;
    private String application;
    private String role;
    private SystemInfo system;
    private String tips;
    private String version;

    /** The account's system. */
    public static class SystemInfo {
        /**
         * The meter flag is nested inside the account's system object instead of sitting on
         * FullUser itself.
         */
        private int meter_flag;

        public int getMeter_flag() {
            return meter_flag;
        }
    }

    public int getFlag() {
        return flag;
    }

    public User getUser() {
        return user;
    }

    public int getFirstLogin() {
        return firstLogin;
    }

    public int getStorageFlag() {
        return storageFlag;
    }

    public int getPvFlag() {
        return pvFlag;
    }

    public int getAreaError() {
        return areaError;
    }

    public String getAreaErrorTips() {
        return areaErrorTips;
    }

    public int getPrivacyFlag() {
        return privacyFlag;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getApplication() {
        return application;
    }

    public String getRole() {
        return role;
    }

    public SystemInfo getSystem() {
        return system;
    }

    public String getTips() {
        return tips;
    }

    public String getVersion() {
        return version;
    }
}
