/*
 * Parcelable name/value pair that AdInfo keeps in lists and that the web views turn into a header
 * map. name is written before value and must be read in that order; either one comes back null if
 * it was null.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 请求时附带的 HTTP 头
 */
public class DynamicHeader implements Parcelable {
    public String name;
    public String value;

    public DynamicHeader() {
    }

    private DynamicHeader(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DynamicHeader> CREATOR = new Creator<DynamicHeader>() {
        @Override
        public DynamicHeader createFromParcel(Parcel in) {
            return new DynamicHeader(in);
        }

        @Override
        public DynamicHeader[] newArray(int size) {
            return new DynamicHeader[size];
        }
    };
}
