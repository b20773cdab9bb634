/*
 * Parcelable holder for one entitlement string, so it can cross a binder between the sign-in app's
 * user service and a client. writeToParcel writes the single string, and CREATOR reads it back in
 * the same order; adding a field means changing both sides together. A null entitlement survives
 * the round trip, because writeString and readString carry null.
 */
package com.norletor.userservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The entitlement that the sign-in app's user service reports for the signed-in user.
 */
public class UserEntitlement implements Parcelable {

    private final String entitlement;

    public UserEntitlement(String entitlement) {
        this.entitlement = entitlement;
    }

    public String getEntitlement() {
        return entitlement;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(entitlement);
    }

    public static final Creator<UserEntitlement> CREATOR = new Creator<UserEntitlement>() {
        @Override
        public UserEntitlement createFromParcel(Parcel source) {
            // Reads the fields in the order writeToParcel wrote them.
            return new UserEntitlement(source.readString());
        }

        @Override
        public UserEntitlement[] newArray(int size) {
            return new UserEntitlement[size];
        }
    };
}
