/*
 * Callback for an OAID lookup, with one method for the found id and one for the failure.
 */
package com.tapsdk.tapad.oaid;

public interface IGetter {
    void onOaidGetComplete(String oaid);

    void onOaidGetError(Exception e);
}
