/*
 * Holds the signed-in user's profile strings and demo flag, and carries them between components
 * through a Parcel. The Parcel constructor reads every field in the order writeToParcel writes
 * them. Apart from the public no-argument constructor and the Parcel constructor, the only way to
 * change a field in this class is setPassword.
 */
package com.lorsator.emapp.po;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The signed-in user, as the cloud answers it (field names are the answer's keys).
 */
public class User implements Parcelable {

    private String id;
    private String userName;
    private String password;
    private String userGrade;
    private Boolean demo_flag;
    private String country;
    private String country_name;
    private String state;
    private String state_code;
    private String city;
    private String user_addr;
    private String user_tel;
    private String email;
    private String true_name;
    private String firstName;
    private String lastName;
    private String integratorId;
    private String stc_power;

    /**
     * With no arguments, every field starts as null.
     */
    public User() {
    }

    /**
     * The reads must follow the order of writeToParcel exactly. Adding a field means adding it at
     * the same position in both methods, or every later field shifts.
     */
    protected User(Parcel in) {
        id = in.readString();
        userName = in.readString();
        password = in.readString();
        userGrade = in.readString();
        // demo_flag is a Boolean object, not a primitive, so it goes through readValue and
        // writeValue, which also carry null. readValue needs a class loader to rebuild the value.
        demo_flag = (Boolean) in.readValue(Boolean.class.getClassLoader());
        country = in.readString();
        country_name = in.readString();
        state = in.readString();
        state_code = in.readString();
        city = in.readString();
        user_addr = in.readString();
        user_tel = in.readString();
        email = in.readString();
        true_name = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        integratorId = in.readString();
        stc_power = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeString(userGrade);
        // This is paired with readValue in the constructor so that a null demo_flag comes back as
        // null.
        dest.writeValue(demo_flag);
        dest.writeString(country);
        dest.writeString(country_name);
        dest.writeString(state);
        dest.writeString(state_code);
        dest.writeString(city);
        dest.writeString(user_addr);
        dest.writeString(user_tel);
        dest.writeString(email);
        dest.writeString(true_name);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(integratorId);
        dest.writeString(stc_power);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild User objects and arrays from a Parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * This is the only setter in the class, so the password is the only field that can be replaced
     * after construction.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserGrade() {
        return userGrade;
    }

    /**
     * Returns the Boolean as stored, so it can be null, for example after the no-argument
     * constructor.
     */
    public Boolean getDemo_flag() {
        return demo_flag;
    }

    public String getCountry() {
        return country;
    }

    public String getCountry_name() {
        return country_name;
    }

    public String getState() {
        return state;
    }

    public String getState_code() {
        return state_code;
    }

    public String getCity() {
        return city;
    }

    public String getUser_addr() {
        return user_addr;
    }

    public String getUser_tel() {
        return user_tel;
    }

    public String getEmail() {
        return email;
    }

    public String getTrue_name() {
        return true_name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getIntegratorId() {
        return integratorId;
    }

    public String getStc_power() {
        return stc_power;
    }
}
