/*
 * Static helpers around an Android context: the installed version name, a string from the default
 * shared preferences, and a runtime request for external-storage read and write that reports a
 * single boolean through PermissionCallback.
 */
package com.mellevia.yaodian.yuanzhilindayaofang;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.yanzhenjie.permission.AndPermission;

public class AppUtils {
    /**
     * Receives the outcome of checkPermissions: true from AndPermission's granted branch, false
     * from its denied branch.
     */
    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // An unknown package name yields an empty string instead of an exception.
            return "";
        }
    }

    public static String readPreference(String key, Context context) {
        // Null means the key was never stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    //拍照和下载更新都要写存储
    public static void checkPermissions(Activity activity, PermissionCallback callback) {
        AndPermission.with(activity).runtime().permission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                .onGranted(permissions -> callback.onResult(true))
                .onDenied(permissions -> callback.onResult(false))
                .start();
    }
}
