/*
 * One OAID source: supported() throws to reject it, and doGet reports through an IGetter.
 */
package com.tapsdk.tapad.oaid;

/**
 * 厂商 OAID 获取方式
 */
public interface IOAID {
    String getName();

    /**
     * 不支持时抛出 OaidException
     */
    void supported();

    void doGet(IGetter getter);
}
