/*
 * Service for push testing. It builds a test payload from the extras of its start Intent and
 * broadcasts it to WeCloudMessageShow. The message then takes the same parsing, filtering and
 * dispatch path as a real push from WeCloudService.
 */
package com.nordelor.coolsms.wecloudpush;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.util.Loger;

/**
 * 用于推送测试
 */
public class WeCloudServiceTest extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service can get a null Intent; in that case nothing is sent.
        if (intent != null) {
            String actionType = intent.getStringExtra("action_type");
            String dType = intent.getStringExtra("d_type");
            String type = intent.getStringExtra("type");
            String no = intent.getStringExtra("position");
            // If action_type is missing, action type "6", dType "2" and type "1" are used
            // together, replacing any d_type or type extras that were given. The position extra is
            // kept as supplied, even if null.
            if (actionType == null) {
                actionType = "6";
                dType = "2";
                type = "1";
            }
            String message = PushMessageParser.buildTestPayload(dType, actionType, type, no);
            // The application context is used rather than the service's own.
            sendBroadcastMessage(MmsApp.getApplication(), message);
        }
        // The value 1 is START_STICKY, so the system may restart the service after it is killed.
        return 1;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    private void sendBroadcastMessage(Context context, String message) {
        try {
            if (!TextUtils.isEmpty(message)) {
                Intent intent = new Intent(context, WeCloudMessageShow.class);
                intent.putExtra("msg", message);
                // Sent as a plain broadcast, unlike WeCloudService's ordered one; the receiving
                // code is the same.
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (Loger.isD()) {
                Loger.e("WeCloudService ", "WeCloudService sendNotification Exception : ", e);
            }
        }
    }
}
