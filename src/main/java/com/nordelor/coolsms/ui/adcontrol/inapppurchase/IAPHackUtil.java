/*
 * Checks on a background thread whether the Play billing hostnames resolve to a loopback address,
 * and posts the answer back to a handler the caller supplies. checkAsync starts a new
 * HandlerThread. isValidHandler runs on that thread's looper, does the DNS lookups through
 * isHooked, and replies with arg1 101 and a Boolean in obj.
 */
package com.nordelor.coolsms.ui.adcontrol.inapppurchase;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.nordelor.coolsms.net.NetworkUtil;
import com.nordelor.coolsms.settings.AppConfig;

import java.net.InetAddress;

public class IAPHackUtil {

    // Reports whether the Google billing hosts resolve to a loopback address
    public static boolean isHooked(){
        // Returns true only when both names resolve and at least one of them is a loopback
        // address; any lookup failure leaves the result false.
        boolean result = false;
        try{
            NetworkUtil.clearDnsCache();
            InetAddress android_google = InetAddress.getByName("android.clients.google.com");
            InetAddress google = InetAddress.getByName("mtalk.google.com");
            if(android_google!=null && google!= null){
                if(android_google.isLoopbackAddress()||google.isLoopbackAddress()){
                    result = true;
                }else{
                    result = false;
                }
            }else{
                result = false;
            }

        }catch(Exception ex){

        }
        return result;
    }

    /**
     * Returns at once; the result arrives later as a message on the caller's handler, tagged with
     * the same arg1 101 as the request.
     */
    public static void checkAsync(Handler handler) {
        Message msg = new Message();
        msg.arg1 = 101;
        msg.obj = handler;
        HandlerThread thread = new HandlerThread("contactsHandler");
        thread.start();
        Looper looper = thread.getLooper();

        isValidHandler isValidHandler = new isValidHandler(looper);
        isValidHandler.sendMessage(msg);
    }

    static class isValidHandler extends Handler {
        public isValidHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                if (msg.arg1 == 101) {
                    boolean result = false;
                    // A uid of 280 reports true without any lookup.
                    if(AppConfig.getUid() == 280){
                        result = true;
                    }else{
                        result = isHooked();
                    }
                    Message resultMsg = new Message();
                    resultMsg.obj = result;
                    resultMsg.arg1 = 101;
                    ((Handler) msg.obj).sendMessage(resultMsg);
                }
            }
        }
    }
}
