/*
 * Parcelable description of what a click does, nested in AdInfo once for the view and once for the
 * button. interactionType picks the route, and the other fields feed it: deepLink, landingUrl with
 * landingType, or the mini program data. The five fields are written and read in one fixed order.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 点击后的交互方式
 */
public class InteractionInfo implements Parcelable {
    // 2 deep link，3 落地页，4 微信小程序
    public int interactionType;
    public String deepLink;
    /**
     * In LandingNavigatorTest, 0 opens the URL at once, 1 opens the inner browser or a text dialog
     * when that is switched off, and 2 opens a WebView dialog.
     */
    public int landingType;
    public String landingUrl;
    public WxMiniProgramInfo wxMiniProgramInfo;

    public InteractionInfo() {
    }

    private InteractionInfo(Parcel in) {
        interactionType = in.readInt();
        deepLink = in.readString();
        landingType = in.readInt();
        landingUrl = in.readString();
        wxMiniProgramInfo = in.readParcelable(WxMiniProgramInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(interactionType);
        dest.writeString(deepLink);
        dest.writeInt(landingType);
        dest.writeString(landingUrl);
        dest.writeParcelable(wxMiniProgramInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InteractionInfo> CREATOR = new Creator<InteractionInfo>() {
        @Override
        public InteractionInfo createFromParcel(Parcel in) {
            return new InteractionInfo(in);
        }

        @Override
        public InteractionInfo[] newArray(int size) {
            return new InteractionInfo[size];
        }
    };
}
