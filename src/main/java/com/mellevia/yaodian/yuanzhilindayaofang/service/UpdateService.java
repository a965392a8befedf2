/*
 * Started service that fetches an APK from the apkUrl extra on a background thread and writes it
 * to a fixed file in the app's external downloads directory. Back on the main thread it opens the
 * package installer, or shows a failure toast when download returned null. Each start stops itself
 * by its own startId, so the service stays alive while a later start is still pending.
 */
package com.mellevia.yaodian.yuanzhilindayaofang.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import utils.CommonUtils;

//下载新版本apk，完成后打开安装界面
public class UpdateService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String apkUrl = intent.getStringExtra("apkUrl");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File apk = download(apkUrl);
            // Installing and toasting are posted to the main looper because the download runs off
            // the UI thread.
            mainHandler.post(() -> {
                if (apk != null)
                    install(apk);
                else
                    CommonUtils.showToast(this, "下载失败");
                stopSelf(startId);
            });
        }).start();
        // Not restarted after being killed, so an interrupted download is dropped.
        return START_NOT_STICKY;
    }

    private File download(String apkUrl) {
        // Every download overwrites the same update.apk.
        File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        try (InputStream in = new URL(apkUrl).openStream(); OutputStream out = new FileOutputStream(apk)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return apk;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
