/*
 * Replacement for the Secure Element service's SmartcardError parcelable, which no registry serves.
 * It carries the error that a call reports through its result parameter.
 */
package org.simalliance.openmobileapi.service;

import android.os.Parcel;
import android.os.Parcelable;

public class SmartcardError implements Parcelable {
    private String clazz;
    private String message;

    // Records the error; the class is sent by name, as a class object cannot cross a parcel.
    public void set(Class<? extends Exception> clazz, String message) {
        this.clazz = clazz.getName();
        this.message = message;
    }

    public boolean isSet() {
        return clazz != null;
    }

    public String getClazz() {
        return clazz;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(clazz);
        out.writeString(message);
    }

    // Refills this object with what writeToParcel wrote.
    public void readFromParcel(Parcel in) {
        clazz = in.readString();
        message = in.readString();
    }
}
