/*
 * Defines the per-vendor dual-SIM contract used by the messaging code. Vendor subclasses supply
 * SIM ids, column and extra names, sending, network-feature handling and SIM state, while the base
 * gives defaults built on the platform SmsManager, SmsDivider, DraftStore and the standard
 * carriers URI. Resource lookups map a style code and a SIM id, compared against getSim1Id and
 * getSim2Id, to drawable or string ids. A long run of alias methods forwards to the core members,
 * so a subclass override of a core method also changes its aliases.
 */
package com.nordelor.coolsms.sim.dual;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.smspopup.DraftStore;
import com.nordelor.coolsms.transaction.SmsDivider;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.google.android.mms.pdu.GenericPdu;

import java.util.ArrayList;

public abstract class DualSimApi {

  public abstract void initialize(Context context);

  public SmsManager getSmsManager(Context context, int simId) {
    return SmsManager.getDefault();
  }

  /**
   * Ignores simId and the context and splits with the given manager; vendor classes override it to
   * use their own splitter.
   */
  public ArrayList divideMessage(Context context, SmsManager manager, String text, int simId) {
    return SmsDivider.divideMessage(manager, text);
  }

  public abstract void sendMultipartText(Context context, SmsManager manager, String destinationAddress, String scAddress, ArrayList parts,
                                         ArrayList sentIntents, ArrayList deliveryIntents, int simId);

  public abstract String getSimExtraKey();

  /**
   * The extra is written only when this instance has a non-empty key, and its name comes from the
   * API returned by DualSimUtil.getApi.
   */
  public void putSimIdExtra(Intent intent, int simId) {
    if (!TextUtils.isEmpty(getSimExtraKey())) {
      intent.putExtra(DualSimUtil.getApi().getSimExtraKey(), simId);
    }
  }

  /**
   * Tries the vendor extra, then "subscription", then "sub_id", taking the first that is not -1;
   * msg is not read, and -1 comes back when none is set.
   */
  public int getSimIdFromPdu(GenericPdu msg, Intent intent) {
    int simId = intent.getIntExtra(DualSimUtil.getApi().getSimExtraKey(), -1);
    if (simId == -1) {
      simId = intent.getIntExtra("subscription", -1);
    }

    if (simId == -1) {
      simId = intent.getIntExtra("sub_id", -1);
    }

    return simId;
  }

  public abstract int getSimIdFromMessage(SmsMessage message, Intent intent);

  /**
   * idx -1 resolves getSimIdColumn and -2 resolves getCursorSimIdColumn; any other value is used
   * directly as a column index. For example, idx -2 on a vendor whose cursor column is "sub_id"
   * reads that column, and a cursor without it yields -1.
   */
  public int getSimIdFromCursor(Cursor cursor, int idx) {
    if (idx == -1) {
      idx = cursor.getColumnIndex(getSimIdColumn());
    } else if (idx == -2) {
      idx = cursor.getColumnIndex(getCursorSimIdColumn());
    }
    if (idx != -1) {
      return cursor.getInt(idx);
    } else {
      Loger.e("DualSimApi", "getSimIDFromCursor idx == -1");
      return -1;
    }
  }

  public abstract String getSimIdColumn();

  public abstract String getSubIdColumn();

  public abstract String getCursorSimIdColumn();

  public boolean hasMobileConnection(Context context, ConnectivityManager connManager) {
    return SmsDivider.hasMobileConnection(context, connManager);
  }

  public boolean isMobileNetwork(NetworkInfo nwInfo) {
    // From API level 5 the check is for type 2, the MMS mobile type, and below that for type 0,
    // the plain mobile type; nwInfo must not be null.
    return (Build.VERSION.SDK_INT >= 5) ? nwInfo.getType() == 2 : nwInfo.getType() == 0;
  }

  public abstract int getSimIdForNetwork(Context context, NetworkInfo nwInfo);

  public Uri getCarriersUri(int simId) {
    return Telephony.Carriers.CONTENT_URI;
  }

  public abstract String getSmsSimIdColumn();

  public abstract int getSim1Id();

  public abstract int getSim2Id();

  public abstract int startUsingNetworkFeature(ConnectivityManager connectivitymanager, int type, String feature, int simId);

  public abstract int stopUsingNetworkFeature(ConnectivityManager connectivitymanager, int type, String feature, int simId);

  /**
   * The base ignores simId and asks for the route over type 2 from API level 5 and over type 0
   * below it, matching isMobileNetwork.
   */
  public boolean requestRouteToHost(ConnectivityManager connectivitymanager, int hostAddress, int simId) {
    if (Build.VERSION.SDK_INT >= 5) {
      return connectivitymanager.requestRouteToHost(2, hostAddress);
    } else {
      return connectivitymanager.requestRouteToHost(0, hostAddress);
    }
  }

  public SmsMessage[] getMessagesFromIntent(Intent intent) {
    return DraftStore.getMessagesFromIntent(intent);
  }

  public abstract boolean isSim1Active();

  public abstract boolean isSim2Active();

  public abstract void addCallback(DualSimUtil.SimStateListener callback);

  public abstract void removeCallback(DualSimUtil.SimStateListener callback);

  /**
   * Instance state set and read only through setSimId and the no-argument getSimId; nothing else
   * in this class uses it.
   */
  private int simId;

  public int getSimId() {
    return simId;
  }

  public void setSimId(int simId) {
    this.simId = simId;
  }

  // simStyle selects the icon set, simId picks its SIM 1 / SIM 2 variant
  public int getSimIconResId(int simStyle, int simId) {
    // Returns 0 for any style not listed. Styles 772 and 776 also give 0 for an id matching
    // neither SIM, 773 and 777 treat every id other than SIM 1 as SIM 2, and 769, 770 and 771 fall
    // back to a resource without a SIM mark.
    int resId = 0;
    switch (simStyle) {
      case 772:
        if (simId == getSim1Id()) {
          resId = R.drawable.sim1;
        } else if (simId == getSim2Id()) {
          resId = R.drawable.sim2;
        }
        break;
      case 773:
        if (simId == getSim1Id()) {
          resId = R.drawable.cooltheme_smspopup_sim1_normal;
        } else {
          resId = R.drawable.cooltheme_smspopup_sim2_normal;
        }
        break;

      case 776:
        if (simId == getSim1Id()) {
          resId = R.string.sim1;
        } else if (simId == getSim2Id()) {
          resId = R.string.sim2;
        }
        break;

      case 777:
        if (simId == getSim1Id()) {
          resId = R.drawable.cooltheme_send_button_sim1_selector_go;
        } else {
          resId = R.drawable.cooltheme_send_button_sim2_selector_go;
        }
        break;

      case 770:
        if (simId == getSim1Id()) {
          resId = R.drawable.cooltheme_ic_sms_mms_delivered_sim1;
        } else if (simId == getSim2Id()) {
          resId = R.drawable.cooltheme_ic_sms_mms_delivered_sim2;
        } else {
          resId = R.drawable.cooltheme_ic_sms_mms_delivered;
        }
        break;

      case 769:
        if (simId == getSim1Id()) {
          resId = R.drawable.ic_list_alert_sms_failed_sim1;
        } else if (simId == getSim2Id()) {
          resId = R.drawable.ic_list_alert_sms_failed_sim2;
        } else {
          resId = R.drawable.ic_list_alert_sms_failed;
        }
        break;

      case 771:
        if (simId == getSim1Id()) {
          resId = R.drawable.cooltheme_lock_sim1;
        } else if (simId == getSim2Id()) {
          resId = R.drawable.cooltheme_lock_sim2;
        } else {
          resId = R.drawable.cooltheme_ic_lock_message_sms;
        }
        break;
    }

    return resId;
  }

  // simId 1025 selects the SIM 1 text, anything else the SIM 2 text
  public int getSimTextResId(int simStyle, int simId) {
    // Any other style, including the icon styles handled above, returns 0.
    int resId = 0;
    switch (simStyle) {
      case 776:
        resId = (simId == 1025) ? R.string.sim1 : R.string.sim2;
        break;
      case 774:
        resId = (simId == 1025) ? R.string.chatroom_sendbutton_sim1 : R.string.chatroom_sendbutton_sim2;
        break;
      case 775:
        resId = (simId == 1025) ? R.string.send_by_sim1 : R.string.send_by_sim2;
        break;
    }
    return resId;
  }

  /**
   * Resolves the constant named defFieldName on the hidden column class and, only if it equals
   * columnName, probes that column on the SMS provider; a missing class or field, a mismatch or a
   * failing query all give false.
   */
  public static boolean isTextColumnAvailable(Context context, String defFieldName, String columnName) {
    try {
      Class cls = Class.forName("android.provider.Telephony$TextBasedSmsColumns");
      String simSlotColumn = (String) cls.getDeclaredField(defFieldName).get(null);
      if (columnName.equals(simSlotColumn)) {
        String[] projection = {columnName};
        Cursor c = context.getContentResolver().query(Uri.parse("content://sms/"), projection, "_id = 1", null, null);
        if (c != null) {
          c.close();
        }
        return true;
      }
    } catch (Throwable e) {
    }
    return false;
  }


  /**
   * Queries the pending-messages table with columnName as its only projection; true unless the
   * query throws, and the cursor is closed if one comes back.
   */
  public static boolean isSmsColumnQueryable(Context context, String defFieldName, String columnName) {
    try {
      String[] projection = {columnName};
      Cursor c = context.getContentResolver().query(Telephony.MmsSms.PendingMessages.CONTENT_URI, projection,
          "_id = 1", null, null);
      if (c != null) {
        c.close();
      }
      return true;
    } catch (Throwable e) {
    }
    return false;

  }

  // The names below are the ones callers use for the members above.

  public String getSimIdExtra() {
    return getSimExtraKey();
  }

  public String getExtraName() {
    return getSimExtraKey();
  }

  public String getSubscriptionExtra() {
    return getSimExtraKey();
  }

  public String getSimExtra() {
    return getSimExtraKey();
  }

  public String getKey() {
    return getSimExtraKey();
  }

  public String getExtraKey() {
    return getSimExtraKey();
  }

  public String getSubIdKey() {
    return getSimExtraKey();
  }

  /**
   * Aliases of getSubIdColumn, not of getSimIdColumn, so they follow a subclass's sub id column
   * name.
   */
  public String getColumnName() {
    return getSubIdColumn();
  }

  public String getSubscriptionColumn() {
    return getSubIdColumn();
  }

  public SmsMessage[] parseMessages(Intent intent) {
    return getMessagesFromIntent(intent);
  }

  /**
   * Overloads of getSimId by argument type: the message, cursor and pdu forms each delegate to
   * their core lookup, while the no-argument form returns the stored field.
   */
  public int getSimId(SmsMessage message, Intent intent) {
    return getSimIdFromMessage(message, intent);
  }

  public int getSimId(Cursor cursor, int idx) {
    return getSimIdFromCursor(cursor, idx);
  }

  public int getSimId(GenericPdu pdu, Intent intent) {
    return getSimIdFromPdu(pdu, intent);
  }

  public ArrayList divideDualSim(Context context, SmsManager manager, String text, int simId) {
    return divideMessage(context, manager, text, simId);
  }

  public void sendDualSim(Context context, SmsManager manager, String destinationAddress, String scAddress, ArrayList parts,
                          ArrayList sentIntents, ArrayList deliveryIntents, int simId) {
    sendMultipartText(context, manager, destinationAddress, scAddress, parts, sentIntents, deliveryIntents, simId);
  }

  public void attachSimId(Intent intent, int simId) {
    putSimIdExtra(intent, simId);
  }

  public boolean requestRoute(ConnectivityManager connectivitymanager, int hostAddress, int simId) {
    return requestRouteToHost(connectivitymanager, hostAddress, simId);
  }

  public Uri getApnUri(int simId) {
    return getCarriersUri(simId);
  }

  /**
   * getSimIconRes, getSimIconResource and getStatusIcon all reach getSimIconResId, while
   * getSimResource reaches the text lookup getSimTextResId.
   */
  public int getSimIconRes(int simStyle, int simId) {
    return getSimIconResId(simStyle, simId);
  }

  public int getSimIconResource(int simStyle, int simId) {
    return getSimIconResId(simStyle, simId);
  }

  public int getSimResource(int simStyle, int simId) {
    return getSimTextResId(simStyle, simId);
  }

  public int getStatusIcon(int simStyle, int simId) {
    return getSimIconResId(simStyle, simId);
  }

  public int getFirstSubId() {
    return getSim1Id();
  }

  public int getSecondSubId() {
    return getSim2Id();
  }

  /**
   * Both pairs of availability aliases give the same result as isSim1Active and isSim2Active.
   */
  public boolean isSim1Available() {
    return isSim1Active();
  }

  public boolean isSim2Available() {
    return isSim2Active();
  }

  public boolean isFirstSimAvailable() {
    return isSim1Active();
  }

  public boolean isSecondSimAvailable() {
    return isSim2Active();
  }

  public abstract String getNetworkOperator(int simId);

  public abstract String getNetworkOperatorName(int simslot);

  public abstract String getPhoneNumber(int simslot);

  /** A send that failed before it reached the radio is reported to each sent intent as a generic failure. */
  protected static void reportSendFailure(ArrayList sentIntents) {
    if (sentIntents != null) {
      for (Object sentIntent : sentIntents) {
        // Entries that are not PendingIntent are skipped, and a cancelled intent is ignored so the
        // remaining ones still get the result.
        if (sentIntent instanceof PendingIntent) {
          try {
            ((PendingIntent) sentIntent).send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
          } catch (PendingIntent.CanceledException ignored) {
          }
        }
      }
    }
  }
}
