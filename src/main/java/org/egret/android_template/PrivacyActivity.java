/*
 * Gate shown before MainActivity. If the agreed flag is already in the privacy preferences it
 * forwards at once. Otherwise a dialog that cannot be cancelled asks the user: accepting stores
 * the flag and forwards, declining only closes this activity. checkIfAlreadyAgreed is static so
 * other code can read the same flag without an Activity.
 */
package org.egret.android_template;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class PrivacyActivity extends Activity {
    private static final String PREFS_NAME = "privacy";
    private static final String KEY_AGREED = "agreed";

    /**
     * 是否已同意隐私协议
     */
    public static boolean checkIfAlreadyAgreed(Context context) {
        // A missing key counts as not agreed, so a fresh install always sees the dialog.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_AGREED, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkIfAlreadyAgreed(this)) {
            startMain();
            return;
        }
        // 同意只保存标记，SDK 在下次启动进程时由 MyApplication 初始化
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage("欢迎使用！我们会依据《隐私政策》收集设备信息（如设备标识、网络状态）用于广告展示与统计。请阅读并同意后继续使用。")
                .setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply writes to disk in the background but updates the in-memory value
                        // at once, so checkIfAlreadyAgreed sees true immediately.
                        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                                .putBoolean(KEY_AGREED, true)
                                .apply();
                        startMain();
                    }
                })
                .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    private void startMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
