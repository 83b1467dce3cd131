// Stand-in for the Egret Native runtime: an empty root view plus the JS <-> native
// interface tables, not the real engine (no game is loaded or run here).
package org.egret.egretnativeandroid;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {
    private static final String TAG = "EgretNativeAndroid";

    private final FrameLayout rootFrameLayout;
    // 游戏侧调用原生：按名称取出并调用 callback
    public final Map<String, INativePlayer.INativeInterface> externalInterfaces = new HashMap<>();
    // 原生调用游戏侧的记录：{name, value}
    public final List<String[]> calledInterfaces = new ArrayList<>();

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        externalInterfaces.put(name, nativeInterface);
    }

    public void callExternalInterface(String name, String value) {
        calledInterfaces.add(new String[]{name, value});
        Log.d(TAG, "callExternalInterface " + name + ": " + value);
    }
}
