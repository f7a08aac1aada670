/*
 * Builds and reads clickable tip text for message rows. A tip is stored in a message body as an id
 * wrapped in #tps#/#tpe# markers, which buildTipMarker writes and parseTipId, hasTipMarkers and
 * stripTipMarkers read back. Display text wraps a link in #lks#/#lke# markers, with an optional
 * #prs# marker; applySpan removes these markers and turns the enclosed text into a ClickableSpan
 * whose listener knows the tip id. Tip ids 1 (group messages) and 2 (sender info) map to strings,
 * settings screens, on/off settings and statistics events.
 */
package com.nordelor.coolsms.ui.listitem;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.transaction.settings.SifSettings;
import com.nordelor.coolsms.ui.preference.AppAdvancePreference;
import com.nordelor.coolsms.ui.preference.MainPreference;
import com.nordelor.coolsms.util.Loger;

public class MessageTipsHelper {

    private static final String TIP_BEGIN = "#tps#";
    private static final String TIP_END = "#tpe#";
    private static final String LINK_BEGIN = "#lks#";
    private static final String LINK_END = "#lke#";
    private static final String LINK_PRESS = "#prs#";

    /**
     * Callback for a tapped link; linkName is the text before #prs#, or null when the link has no
     * #prs# marker.
     */
    private interface OnTipClickListener {
        void onTipClick(View widget, String linkName);
    }

    /**
     * Started from the application context rather than an activity, so each intent needs
     * FLAG_ACTIVITY_NEW_TASK; ids other than 1 and 2 do nothing.
     */
    private static void openTipSettings(final int tipId, String linkName) {
        Context context = MmsApp.getApplication();
        switch (tipId) {
            case 2: // sender info tip
                StatisticsUploader.logEvent("tip_sif_click", "");
                Intent sifIntent = new Intent(context, AppAdvancePreference.class);
                sifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(sifIntent);
                break;

            case 1: // group message tip
                StatisticsUploader.logEvent("tip_gmsg_click", "");
                Intent intent = new Intent(context, MainPreference.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;

        }
    }

    /**
     * Wraps the whole localized tip in link markers so applySpan makes all of it clickable;
     * unknown ids give null.
     */
    private static String getTipText(final int tipId) {

        Context context = MmsApp.getApplication();
        String text = "";
        switch (tipId) {

            case 1: // group message tip
                text = context.getString(R.string.group_message_msg_tips_preference);
                text = LINK_BEGIN + text + LINK_END;
                break;

            case 2: // sender info tip
                text = context.getString(R.string.send_issue_tips_preference);
                text = LINK_BEGIN + text + LINK_END;
                break;

            default:
                text = null;
                break;
        }

        return text;
    }

    /**
     * Returns null for an unknown tip id; otherwise the returned text has its markers removed and
     * a tap opens that tip's settings screen.
     */
    public static SpannableStringBuilder buildTipSpannable(final int tipId) {
        String rawText = getTipText(tipId);
        SpannableStringBuilder builder = null;
        if (rawText != null) {
            builder = new SpannableStringBuilder(rawText);
            applySpan(LINK_BEGIN, LINK_END, LINK_PRESS, builder, new OnTipClickListener() {

                @Override
                public void onTipClick(View widget, String linkName) {
                    openTipSettings(tipId, linkName);
                }

            });
        }
        return builder;
    }

    /**
     * Removes any tip-id marker from a message body before applying the link span; a null body
     * gives null, and taps go to onTipAction with the tip id.
     */
    public static SpannableStringBuilder buildClickableTip(final int tipId, String str) {

        str = MessageTipsHelper.stripTipMarkers(str);
        SpannableStringBuilder result = null;
        if (str != null) {
            result = new SpannableStringBuilder(str);
            applySpan(LINK_BEGIN, LINK_END, LINK_PRESS, result,
                    new OnTipClickListener() {

                        @Override
                        public void onTipClick(View widget, String linkName) {
                            onTipAction(tipId, linkName);
                        }

                    });
        }
        return result;
    }

    private static void onTipAction(final int tipId, String linkName) {
    }

    /**
     * Reads the live setting behind each tip; unknown ids report false.
     */
    public static boolean isTipEnabled(int tipId) {

        Context context = MmsApp.getApplication();
        boolean enabled = false;
        switch (tipId) {

            case 1: // group message tip
                enabled = MmsConfig.isGroupMessageEnabled(context);
                break;

            case 2: // sender info tip
                enabled = SifSettings.isSifEnabled(context);
                break;
            default:
                enabled = false;
                break;

        }
        return enabled;
    }

    /**
     * Id 1 writes the group-tips-shown flag and id 2 the sender-info setting, each logging an
     * event; other ids change and log nothing.
     */
    public static void setTipEnabled(int tipId, boolean enabled) {

        Context context = MmsApp.getApplication();
        switch (tipId) {

            case 1: // group message tip
                MmsConfig.setGroupTipsShown(context, enabled);
                StatisticsUploader.logEvent("tip_gmsg_switch", "");
                break;

            case 2: // sender info tip
                SifSettings.setSifEnabled(context, enabled);
                StatisticsUploader.logEvent("tip_sif_switch", "");
                break;
        }
    }

    /**
     * Handles only the first link: lke is the first #lke# anywhere in the text and must come after
     * #lks#, and a #prs# at or past #lke# is ignored. Any exception is logged and false returned,
     * and deletes already made stay in the builder.
     */
    public static boolean applySpan(String linkStart, String linkEnd,
            String linkPress, SpannableStringBuilder spannableStringBuilder,
            OnTipClickListener listener) {
        boolean succ = false;
         try {
            int lks = spannableStringBuilder.toString().indexOf(linkStart);
            int lksLength = linkStart.length();
            int lkeLength = linkEnd.length();

            if (lks >= 0) {
                int lke = spannableStringBuilder.toString().indexOf(linkEnd);
                if (lke > lks) {
                    int lps = spannableStringBuilder.toString().indexOf(
                            linkPress, lks);
                    int lpsLength = linkPress.length();
                    if (lps >= lke)
                        lps = -1;

                    final String linkName = lps >= 0 ? spannableStringBuilder
                            .toString().substring(lks + lksLength, lps) : null;
                    // The end marker is deleted first so the earlier indices lks and lps stay
                    // valid for the second delete.
                    spannableStringBuilder.delete(lke, lke + lkeLength);
                    final String cbName = linkName;
                    spannableStringBuilder
                            .delete(
                                    lks,
                                    lps >= 0 ? lps + lpsLength : lks
                                            + lksLength);
                    ClickableSpan span = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            listener.onTipClick(widget, cbName);
                        }
                    };
                    // Worked case: "#lks#go#prs#Open#lke#" gives lks 0, lps 7, lke 16 and linkName
                    // "go"; after the deletes the text is "Open" and spanEnd is 16-5-5-2 = 4.
                    // Without #prs#, "#lks#Settings#lke#" leaves "Settings" and spanEnd 13-5 = 8.
                    int spanEnd = lps >= 0 ? lke - lksLength - lpsLength
                            - (linkName == null ? 0 : linkName.length()) : lke
                            - lksLength;
                    spannableStringBuilder.setSpan(span, lks, spanEnd,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    succ = true;
                }
            }
      } catch (Throwable ex) {
            Loger.e("MessageTipsHelper", "", ex);
        }
        return succ;
    }

    /**
     * Inverse of parseTipId: id 2 becomes "#tps#2#tpe#".
     */
    public static String buildTipMarker(int tipId) {
        return TIP_BEGIN + tipId + TIP_END;
    }

    public static boolean hasTipMarkers(String str) {

        return !TextUtils.isEmpty(str) && str.contains(TIP_BEGIN)
                && str.contains(TIP_END);
    }

    /**
     * For "#tps#2#tpe#", ps is 0 and pe 6, so "2" is parsed. Returns -1 when the body is empty, a
     * marker is missing or out of order, the id is empty, or it is not an integer (logged).
     */
    public static int parseTipId(String body) {

        int tipId = -1;
        if (!TextUtils.isEmpty(body)) {
            int ps = body.indexOf(TIP_BEGIN);
            int pe = body.indexOf(TIP_END);
            if (ps >= 0 && pe > 0 && ps + TIP_BEGIN.length() < pe) {
                try {
                    tipId = Integer.parseInt(body.substring(ps
                            + TIP_BEGIN.length(), pe));
                } catch (Throwable ex) {
                    Loger.e("MessageTipsHelper", "", ex);
                }
            }
        }
        return tipId;
    }

    /**
     * Cuts everything from the first #tps# through the first #tpe#, so "Hi #tps#1#tpe#there"
     * becomes "Hi there"; otherwise, including null or empty input, the body comes back unchanged.
     */
    public static String stripTipMarkers(String body) {
        
        if (!TextUtils.isEmpty(body)) {
            try {
                int ps = body.indexOf(TIP_BEGIN);
                int pe = body.indexOf(TIP_END);
                if (ps >= 0 && pe >= 0 && ps < pe) {
                    String sandbox = body.substring(0, ps);
                    sandbox += body.substring(pe + TIP_END.length());
                    body = sandbox;
                }
            } catch (Throwable ex) {
                Loger.e("MessageTipsHelper", "", ex);
            }
        }
        return body;
    }

    /**
     * A body holding both tip markers is shown as the generic tips label instead of its raw text.
     */
    public static String getDisplayText(Context context, String bodylt){
        if(hasTipMarkers(bodylt)){
            bodylt = context.getString(R.string.tips_message_tips_type);
        }
        return bodylt;
    }
}
