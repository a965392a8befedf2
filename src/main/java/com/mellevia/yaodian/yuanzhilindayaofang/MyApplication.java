/*
 * Keeps a static handle to the running Application, set in onCreate, and starts the X5 web core
 * environment on demand at most once per process, logging whether the X5 core itself was loaded.
 */
package com.mellevia.yaodian.yuanzhilindayaofang;

import android.app.Application;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

public class MyApplication extends Application {
    /**
     * Null until onCreate runs; getInstance returns it unchecked.
     */
    private static MyApplication instance;
    private boolean webCoreStarted = false;//X5内核只初始化一次

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void initWebCore() {
        if (webCoreStarted)
            return;
        webCoreStarted = true;
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                Log.d("MyApplication", "X5 core loaded: " + isX5);
            }
        });
    }
}
