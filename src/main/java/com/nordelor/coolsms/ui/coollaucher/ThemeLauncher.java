/*
 * Opens an external launcher's themes screen through an implicit action, adding extras that mark
 * where the request came from; every failure, including a missing handler, is ignored. launch only
 * forwards to it.
 */
package com.nordelor.coolsms.ui.coollaucher;

import android.content.Context;
import android.content.Intent;

public class ThemeLauncher
{
	
	public static void openMyThemes(Context context) {
		if (context != null) {
			Intent intent = new Intent();
			intent.setAction("com.zeroteam.zerolauncher.MyThemes");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("from_where", 8);
			intent.putExtra("entrance", "message");
			try {
				context.startActivity(intent);
			} catch (Throwable ignored) {
			}
		}
	}

	public static void launch(Context context) {
		openMyThemes(context);
	}
}
