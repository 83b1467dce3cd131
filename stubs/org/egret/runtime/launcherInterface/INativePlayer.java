// Stand-in for the Egret Native runtime's launcher interface: only the callback type
// the app registers with EgretNativeAndroid, not the real engine.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String value);
    }
}
