/*
 * Creates the EgretNativeAndroid runtime for this activity, shows its root layout, and then
 * initialises TapAd with that runtime and this activity.
 */
package org.egret.android_template;

import android.app.Activity;
import android.os.Bundle;

import org.egret.egretnativeandroid.EgretNativeAndroid;

public class MainActivity extends Activity {
    EgretNativeAndroid nativeAndroid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nativeAndroid = new EgretNativeAndroid(this);
        setContentView(nativeAndroid.getRootFrameLayout());
        new TapAd(nativeAndroid, this).init();
    }
}
