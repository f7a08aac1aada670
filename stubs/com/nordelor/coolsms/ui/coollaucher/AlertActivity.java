// Stand-in: replaces the platform's hidden alert activity (com.android.internal.app.AlertActivity) for the chooser clone.
package com.nordelor.coolsms.ui.coollaucher;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * An activity shown as an alert. Subclasses fill mAlertParams and call setupAlert().
 */
public abstract class AlertActivity extends Activity implements DialogInterface {

    protected AlertController.AlertParams mAlertParams = new AlertController.AlertParams(this);

    protected void setupAlert() {
        setContentView(mAlertParams.createContent());
    }

    @Override
    public void cancel() {
        finish();
    }

    @Override
    public void dismiss() {
        if (!isFinishing()) {
            finish();
        }
    }
}
