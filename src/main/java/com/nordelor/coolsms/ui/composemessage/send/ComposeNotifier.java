/*
 * Reports whether the SMS popup activity is the base activity of the foreground task. If the
 * activity manager or the task list can't be obtained, the error is swallowed and the answer is
 * false.
 */
package com.nordelor.coolsms.ui.composemessage.send;

import android.app.ActivityManager;
import android.content.Context;

import com.nordelor.coolsms.smspopup.DraftStore;
import com.nordelor.coolsms.util.Loger;

import java.util.Iterator;
import java.util.List;

public class ComposeNotifier {
    public static boolean isSmsPopupForeground(Context context) {
        ActivityManager am = null;
        try {
            am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        } catch (Throwable e) {
        }

        if (am == null) {
            return false;
        }

        List<ActivityManager.RunningTaskInfo> taskList = null;
        try {
            taskList = am.getRunningTasks(1);
        } catch (Throwable e) {
        }

        if (taskList == null) {
            return false;
        }

        // Only the top task is checked.
        Iterator<ActivityManager.RunningTaskInfo> iterator = taskList.iterator();
        // getRunningTasks(1) gives at most one entry. An empty list falls through to false.
        if (iterator.hasNext()) {
            ActivityManager.RunningTaskInfo info = iterator.next();
            if (info != null && info.baseActivity.getClassName().equals(DraftStore.SMS_POPUP_ACTIVITY)) {
                return true;
            }
        }
        Loger.i("TT", "end isSmsPopupUI");
        return false;
    }
}
