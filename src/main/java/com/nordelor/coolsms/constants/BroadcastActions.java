package com.nordelor.coolsms.constants;

import com.nordelor.coolsms.AppConstants;

/**
 * Actions of the app's own broadcasts (AppUtil sends them).
 */
public class BroadcastActions {

	/** Something shown in the lists changed. */
	public static final String ACTION_UPDATE = AppConstants.packageName + ".action.UPDATE";

	/** The blacklist changed; extras "blacklist" (the numbers) and "type". */
	public static final String ACTION_BLACKLIST_UPDATE = AppConstants.packageName + ".action.BLACKLIST_UPDATE";
}
