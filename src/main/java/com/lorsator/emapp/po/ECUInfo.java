/*
 * Holds one ECU's ids, name and time zone as four strings that can be passed between components
 * through a Parcel. The Parcel constructor reads the strings back in the same order that
 * writeToParcel writes them.
 */
package com.lorsator.emapp.po;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ECU of the user: its cloud id, the id it shows (its serial number), name and time zone.
 */
public class ECUInfo implements Parcelable {

    private String ecuId;
    private String showEcuId;
    private String ecuName;
    private String timezone_name;

    /**
     * The reads must follow the order of writeToParcel exactly. Reordering either method would put
     * the values into the wrong fields.
     */
    protected ECUInfo(Parcel in) {
        ecuId = in.readString();
        showEcuId = in.readString();
        ecuName = in.readString();
        timezone_name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ecuId);
        dest.writeString(showEcuId);
        dest.writeString(ecuName);
        dest.writeString(timezone_name);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild ECUInfo objects and arrays from a
     * Parcel.
     */
    public static final Creator<ECUInfo> CREATOR = new Creator<ECUInfo>() {
        @Override
        public ECUInfo createFromParcel(Parcel in) {
            return new ECUInfo(in);
        }

        @Override
        public ECUInfo[] newArray(int size) {
            return new ECUInfo[size];
        }
    };

    public String getEcuId() {
        return ecuId;
    }

    public String getShowEcuId() {
        return showEcuId;
    }

    public String getEcuName() {
        return ecuName;
    }

    public String getTimezone_name() {
        return timezone_name;
    }
}
