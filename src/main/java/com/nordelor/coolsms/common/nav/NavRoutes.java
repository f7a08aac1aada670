/*
 * Holds one route constant built by suffixing the app's root package.
 */
package com.nordelor.coolsms.common.nav;

import com.nordelor.coolsms.AppConstants;

public class NavRoutes {
	public static final String MAIN_SCREEN = AppConstants.rootPackage + ".ui.mainscreen.(MainActivity)";
}
