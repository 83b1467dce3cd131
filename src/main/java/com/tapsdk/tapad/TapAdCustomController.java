/*
 * Abstract hooks the host app implements to grant or withhold each kind of device data: WiFi
 * state, location, IMEI, OAID, phone state, external storage and Android ID.
 */
package com.tapsdk.tapad;

/**
 * 用户自定义隐私控制
 */
public abstract class TapAdCustomController {
    public abstract boolean alist();

    public abstract boolean isCanUseWifiState();

    public abstract TapAdLocation getTapAdLocation();

    public abstract String getDevImei();

    public abstract String getDevOaid();

    public abstract boolean isCanUsePhoneState();

    public abstract boolean isCanUseWriteExternal();

    public abstract boolean isCanUseAndroidId();

    public abstract boolean isCanUseLocation();
}
