/*
 * Decides whether an SMS event repeats one seen moments earlier. It keeps a static, synchronized
 * window of at most five records. Each call scans the window for a record with a matching number
 * (PhoneNumberUtils.compare), equal text and a timestamp within the allowed gap, and then records
 * the new event. A match replaces the old record at the tail; otherwise the new event is appended.
 */
package com.nordelor.coolsms.transaction.duplicate;

import android.telephony.PhoneNumberUtils;

import com.nordelor.coolsms.util.Loger;

import java.util.ArrayList;
import java.util.List;

public class DuplicateMessageChecker {
    private static List recentRecords = new ArrayList(5);

    public static synchronized boolean isDuplicate(String address, String content, long time, long rcvTime, int kind){
        boolean isDuplicate = false;
        // A null address or text, or no positive timestamp at all, returns false without touching
        // the window.
        if(address == null || content == null || (time<=0 && rcvTime<=0)){
            return isDuplicate;
        }
        int indexDuplicate = -1;
        for(int i=0; i<recentRecords.size(); i++){
            RecentMessageRecord record = (RecentMessageRecord) recentRecords.get(i);
            if(PhoneNumberUtils.compare(address, record.address) && content.equals(record.content)) {
                long deviation = 10000L;//时间相差10秒以内的认为是重复信息，收发类型不同时放宽到60秒
                if ((record.kind == 0 && kind == 1) ||
                        (record.kind == 1 && kind == 0)) {
                    deviation = 60000L;
                }
                // Either pair of timestamps may match: rcvTime against a stored time, or time
                // against a stored date. Example: a stored kind 0 at 1,000,000 and a kind 1 event
                // at 1,045,000 differ by 45,000, which is within 60,000, so the event is a
                // duplicate; with equal kinds it is not.
                if (((rcvTime > 0 && record.time > 0 && Math.abs(rcvTime - record.time) <= deviation)
                        || (time > 0 && record.date > 0 && Math.abs(time - record.date) <= deviation))) {
                    indexDuplicate = i;
                    break;
                }
            }
        }

        RecentMessageRecord newRecord = new RecentMessageRecord();
        newRecord.address = address;
        newRecord.content = content;
        newRecord.time = rcvTime;
        newRecord.date = time;
        newRecord.kind = kind;
        if(indexDuplicate >= 0){//发现重复短信
            isDuplicate = true;
            RecentMessageRecord delRecord = (RecentMessageRecord) recentRecords.remove(indexDuplicate);
            if(delRecord != null){
                // Timestamps the new call lacks are copied from the removed record, so the
                // replacement can still match on both.
                if(rcvTime <= 0){
                    newRecord.time = delRecord.time;
                }
                if(time <= 0){
                    newRecord.date = delRecord.date;
                }
            }
            recentRecords.add(newRecord);
            Loger.e("DuplicateMsgCheckHelper", "duplicate message address:"+address);
        }else{
            // The oldest record is evicted first, so the window never exceeds five entries.
            if (recentRecords.size() >= 5) {
                recentRecords.remove(0);
            }
            recentRecords.add(newRecord);
        }
        return isDuplicate;
    }
}
