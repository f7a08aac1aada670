/*
 * Stand-in for the push SDK's ClientService (outside code; the callback names are the SDK's
 * obfuscated ones that the app overrides). The push network is not rebuilt: a message reaches
 * the app when someone starts the service with ACTION_MESSAGE and the payload in EXTRA_MESSAGE
 * (see deliver), which calls Code(Context, String). ACTION_ERROR calls Code(b_2), ACTION_STATUS
 * calls Code(Context, int); V() runs when the service is created and Code() when it is
 * destroyed.
 */
package io.wecloud.message;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import io.wecloud.message.d.b_2;

public abstract class ClientService extends Service {

    public static final String ACTION_MESSAGE = "io.wecloud.message.action.MESSAGE";
    public static final String ACTION_ERROR = "io.wecloud.message.action.ERROR";
    public static final String ACTION_STATUS = "io.wecloud.message.action.STATUS";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_CODE = "code";

    /** Starts the app's push service component with one message payload. */
    public static ComponentName deliver(Context context, Class<? extends ClientService> service, String message) {
        Intent intent = new Intent(context, service);
        intent.setAction(ACTION_MESSAGE);
        intent.putExtra(EXTRA_MESSAGE, message);
        return context.startService(intent);
    }

    /** The service is up. */
    protected abstract void V();

    /** The SDK reports an error. */
    protected abstract void Code(b_2 errorCode);

    /** The service goes down. */
    protected abstract void Code();

    /** A push message arrived. */
    protected abstract void Code(Context context, String message);

    /** The result of a registration or report call. */
    protected abstract void Code(Context context, long timestamp, String appKey, String pushId, String taskId,
            int resultCode, String errorDescription, int statusCode);

    /** The connection status changed. */
    protected abstract void Code(Context context, int status);

    @Override
    public void onCreate() {
        super.onCreate();
        V();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_MESSAGE.equals(action)) {
                Code(this, intent.getStringExtra(EXTRA_MESSAGE));
            } else if (ACTION_ERROR.equals(action)) {
                Code(new b_2(intent.getIntExtra(EXTRA_CODE, 0), intent.getStringExtra(EXTRA_MESSAGE)));
            } else if (ACTION_STATUS.equals(action)) {
                Code(this, intent.getIntExtra(EXTRA_CODE, 0));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Code();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
