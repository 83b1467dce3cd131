package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInfo implements Parcelable {
    // 应用包名
    public String c;

    public AppInfo() {
    }

    private AppInfo(Parcel in) {
        c = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(c);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
