/*
 * Parcelable model of one ad, passed between components inside Intents and Bundles. writeToParcel
 * and the private Parcel constructor must handle the fields in exactly the same order with
 * matching read and write calls; a field added at different positions shifts every later one. The
 * Wrapper getters let callers loop over header lists without null checks.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

/**
 * 一条广告的数据
 */
public class AdInfo implements Parcelable {
    /**
     * Boxed, so it is written with writeValue, which lets a null spaceId come back as null.
     */
    public Long spaceId;
    public String trackId;
    public TrackBackData trackBackData;
    public AppInfo appInfo;
    public InteractionInfo viewInteractionInfo;
    public InteractionInfo btnInteractionInfo;

    // 监测链接
    public List<String> dpSuccessMonitorUrlsList;
    public List<String> dpFailedMonitorUrlsList;
    public List<String> openDeeplinkMonitorUrls;
    public List<String> installedMonitorUrls;
    public List<String> installStartMonitorUrls;
    /**
     * PackageInstallerHelper only compares this with 0: any positive value marks the install
     * session for reporting.
     */
    public int sampleRatioInstall;

    // 请求头，通过对应的 get...HeaderListWrapper() 读取
    public List<DynamicHeader> installedMonitorHeaderList;
    public List<DynamicHeader> installStartMonitorHeaderList;
    public List<DynamicHeader> landingHeaderList;
    public List<DynamicHeader> openDeepLinkMonitorHeaderList;

    // 0 使用 SDK 网页弹窗，其他值用外部浏览器打开
    public int defaultOpenWebMode;
    // 1 表示把广告的点击监听交给内置浏览器
    public int innerWebViewIsSelf;

    public AdInfo() {
    }

    private AdInfo(Parcel in) {
        spaceId = (Long) in.readValue(Long.class.getClassLoader());
        trackId = in.readString();
        // writeParcelable writes a marker for null and readParcelable returns null for it, so
        // absent nested objects round-trip.
        trackBackData = in.readParcelable(TrackBackData.class.getClassLoader());
        appInfo = in.readParcelable(AppInfo.class.getClassLoader());
        viewInteractionInfo = in.readParcelable(InteractionInfo.class.getClassLoader());
        btnInteractionInfo = in.readParcelable(InteractionInfo.class.getClassLoader());
        // createStringArrayList returns null when writeStringList got null. Any list comes back as
        // an ArrayList, whatever List type was written.
        dpSuccessMonitorUrlsList = in.createStringArrayList();
        dpFailedMonitorUrlsList = in.createStringArrayList();
        openDeeplinkMonitorUrls = in.createStringArrayList();
        installedMonitorUrls = in.createStringArrayList();
        installStartMonitorUrls = in.createStringArrayList();
        sampleRatioInstall = in.readInt();
        // Read with DynamicHeader.CREATOR to pair with writeTypedList; null lists also stay null.
        installedMonitorHeaderList = in.createTypedArrayList(DynamicHeader.CREATOR);
        installStartMonitorHeaderList = in.createTypedArrayList(DynamicHeader.CREATOR);
        landingHeaderList = in.createTypedArrayList(DynamicHeader.CREATOR);
        openDeepLinkMonitorHeaderList = in.createTypedArrayList(DynamicHeader.CREATOR);
        defaultOpenWebMode = in.readInt();
        innerWebViewIsSelf = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(spaceId);
        dest.writeString(trackId);
        dest.writeParcelable(trackBackData, flags);
        dest.writeParcelable(appInfo, flags);
        dest.writeParcelable(viewInteractionInfo, flags);
        dest.writeParcelable(btnInteractionInfo, flags);
        dest.writeStringList(dpSuccessMonitorUrlsList);
        dest.writeStringList(dpFailedMonitorUrlsList);
        dest.writeStringList(openDeeplinkMonitorUrls);
        dest.writeStringList(installedMonitorUrls);
        dest.writeStringList(installStartMonitorUrls);
        dest.writeInt(sampleRatioInstall);
        dest.writeTypedList(installedMonitorHeaderList);
        dest.writeTypedList(installStartMonitorHeaderList);
        dest.writeTypedList(landingHeaderList);
        dest.writeTypedList(openDeepLinkMonitorHeaderList);
        dest.writeInt(defaultOpenWebMode);
        dest.writeInt(innerWebViewIsSelf);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel in) {
            return new AdInfo(in);
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };

    public int getDefaultOpenWebMode() {
        return defaultOpenWebMode;
    }

    public int getInnerWebViewIsSelf() {
        return innerWebViewIsSelf;
    }

    // 以下 getter 不返回 null
    public List<DynamicHeader> getInstalledMonitorHeaderListWrapper() {
        return wrap(installedMonitorHeaderList);
    }

    public List<DynamicHeader> getInstallStartMonitorHeaderListWrapper() {
        return wrap(installStartMonitorHeaderList);
    }

    public List<DynamicHeader> getLandingHeaderListWrapper() {
        return wrap(landingHeaderList);
    }

    public List<DynamicHeader> getOpenDeepLinkMonitorHeaderListWrapper() {
        return wrap(openDeepLinkMonitorHeaderList);
    }

    /**
     * Returns the stored list itself, not a copy. For null it returns the immutable empty list, so
     * that result cannot be added to.
     */
    private static List<DynamicHeader> wrap(List<DynamicHeader> headers) {
        return headers != null ? headers : Collections.<DynamicHeader>emptyList();
    }
}
