/*
 * Started service that reacts to a package-install notice carried in the intent's pkg extra. The
 * work runs on a new thread: a match with one specific package reloads the emoji set, then a
 * pending install record in the installmonitor preferences is cleared when its package name
 * matches. Both branches end by stopping the service.
 */
package com.nordelor.coolsms.monitor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.emoji.EmojiManager;

public class InstallMonitorService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(final Intent intent, int startId) {
        // A null intent, which the system can deliver when restarting a service, is ignored.
        if (intent != null) {
            processInstall(intent);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void processInstall(final Intent intent) {
        // pkg：主要用于判断是否是ZERO专用的包在安装
        final String pkg = intent.getStringExtra("pkg");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (pkg.equals("com.jb.zerosms.emoji")) {
                    EmojiManager.getInstance().reload();
                }

                SharedPreferences sp = MmsApp.getApplication()
                        .getSharedPreferences("installmonitor", Context.MODE_PRIVATE);
                // 需要进行安装的包名
                String installVideoPackageName = sp.getString("install_apk", null);
                // 需要进行安装的安装类型
                int installVideoType = sp.getInt("install_type", -1);
                // An install_type of -1 means nothing is pending; any other value stays stored
                // until the matching package name arrives, compared without regard to case, and is
                // then reset to -1 with a synchronous commit.
                if (installVideoType == -1) {
                    // 说明不需要处理
                    InstallMonitorService.this.stopSelf();
                } else {
                    if (installVideoPackageName.equalsIgnoreCase(pkg)) {
                        switch (installVideoType) {

                        }
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putInt("install_type", -1);
                        edit.commit();
                    }

                    InstallMonitorService.this.stopSelf();
                }
            }
        }).start();
    }

}
