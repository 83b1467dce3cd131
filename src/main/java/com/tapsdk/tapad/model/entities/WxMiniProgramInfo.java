/*
 * Parcelable data for jumping to a mini program, nested in InteractionInfo. The four strings are
 * written and read in the order appId, userName, path, packageName, and changing one side alone
 * shifts every later field. In LandingNavigatorTest, an empty appId leads to the
 * opensdk_not_integrated fallback.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 微信小程序跳转信息
 */
public class WxMiniProgramInfo implements Parcelable {
    public String appId;
    // 小程序原始 id
    public String userName;
    public String path;
    public String packageName;

    public WxMiniProgramInfo() {
    }

    private WxMiniProgramInfo(Parcel in) {
        appId = in.readString();
        userName = in.readString();
        path = in.readString();
        packageName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(userName);
        dest.writeString(path);
        dest.writeString(packageName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WxMiniProgramInfo> CREATOR = new Creator<WxMiniProgramInfo>() {
        @Override
        public WxMiniProgramInfo createFromParcel(Parcel in) {
            return new WxMiniProgramInfo(in);
        }

        @Override
        public WxMiniProgramInfo[] newArray(int size) {
            return new WxMiniProgramInfo[size];
        }
    };
}
