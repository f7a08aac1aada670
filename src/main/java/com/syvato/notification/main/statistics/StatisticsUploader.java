/*
 * Hands finished text records to the statistics SDK's StatisticsManager, choosing between an
 * options-based upload and the plain one.
 */
package com.syvato.notification.main.statistics;

import android.content.Context;

import com.syvato.notification.DebugConfig.Logger;
import com.gau.go.gostaticsdk.OnInsertDBListener;
import com.gau.go.gostaticsdk.StatisticsManager;
import com.gau.go.gostaticsdk.beans.OptionBean;
import com.jb.ga0.commerce.util.io.StringUtils;

/**
 * 统计数据上传
 */
public abstract class StatisticsUploader {

    /**
     * isSpecial returns false for every id, so the choice rests on extra. With an element,
     * extra[0] must be a Boolean, or the cast throws a ClassCastException, and it goes into
     * OptionBean(0, ...). With none, uploadStaticData runs with a null listener. send passes no
     * extra, so its records take the plain call.
     */
    protected static void upload(Context context, int mapId, int functionId, StringBuffer sb, Object... extra) {
        // This method only ever turns the manager's logging on, never off.
        if (Logger.isEnabled()) {
            StatisticsManager.getInstance(context)
                    .enableLog(true);
        }
        if (isSpecial(functionId)) {
            StatisticsManager.getInstance(context)
                    .uploadStaticDataForOptions(mapId, functionId, StringUtils.toString(sb), null,
                            new OptionBean(3, true));
        } else {
            if (extra.length > 0) {
                StatisticsManager.getInstance(context)
                        .uploadStaticDataForOptions(mapId, functionId, StringUtils.toString(sb), null,
                                new OptionBean(0, (Boolean) extra[0]));
            } else {
                StatisticsManager.getInstance(context)
                        .uploadStaticData(mapId, functionId, StringUtils.toString(sb),
                                (OnInsertDBListener) null);
            }
        }

    }

    private static boolean isSpecial(int funId) {
        return false;
    }

}
