/*
 * Stand-in for the switch listeners that the app's build of the kpswitch library carries under an
 * obfuscated name: a listener told only whether the panel shows, and two triggers sharing one
 * panel, which the served library's KPSwitchConflictUtil lacks. It hands on to that class.
 */
package cn.dreamtobe.kpswitch.b;

import android.view.View;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;

public class a_2 {

    /** Told whether the panel is now shown (true) or the keyboard took its place (false). */
    public interface a_3 {
        void Code(boolean visible);
    }

    /** One trigger: each click switches between the panel and the keyboard of focusView. */
    public static void Code(View panel, View trigger, View focusView, final a_3 listener) {
        KPSwitchConflictUtil.attach(panel, trigger, focusView, new KPSwitchConflictUtil.SwitchClickListener() {
            @Override
            public void onClickSwitch(View v, boolean switchToPanel) {
                if (listener != null) {
                    listener.Code(switchToPanel);
                }
            }
        });
    }

    /**
     * Two triggers share one panel. A click on the trigger that opened the panel goes back to the
     * keyboard; a click on the other trigger keeps the panel open for that trigger.
     */
    public static void Code(final View panel, final View trigger1, final View trigger2, final View focusView,
            final a_3 listener1, final a_3 listener2) {
        final View[] current = new View[1];
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a_3 listener = v == trigger1 ? listener1 : listener2;
                boolean toPanel;
                if (panel.getVisibility() == View.VISIBLE && current[0] == v) {
                    KPSwitchConflictUtil.showKeyboard(panel, focusView);
                    current[0] = null;
                    toPanel = false;
                } else {
                    KPSwitchConflictUtil.showPanel(panel);
                    current[0] = v;
                    toPanel = true;
                }
                if (listener != null) {
                    listener.Code(toPanel);
                }
            }
        };
        if (trigger1 != null) {
            trigger1.setOnClickListener(click);
        }
        if (trigger2 != null) {
            trigger2.setOnClickListener(click);
        }
    }
}
