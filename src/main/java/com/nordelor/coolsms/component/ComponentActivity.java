/*
 * Base activity that, right after the skin activity's own onCreate, hands the application's
 * AppComponent to the subclass's inject method so it can receive its dependencies.
 */
package com.nordelor.coolsms.component;

import android.os.Bundle;

import com.nordelor.coolsms.app.AppBaseApplication;
import com.nordelor.coolsms.app.AppComponent;
import com.nordelor.coolsms.coolsmscom.BasicSkinActivity;

public abstract class ComponentActivity extends BasicSkinActivity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    inject(AppBaseApplication.get(this).getAppComponent());
  }

  protected abstract void inject(AppComponent appComponent);
}
