/*
 * Single-method callback implemented by the dialog "open" actions.
 */
package com.tapsdk.tapad;

public interface ClickListener {
    void onClick();
}
