/*
 * Reports Mopub refresh requests through the inherited uploadOperationStatisticData, always with
 * function id 904 and the operation code mopub_refresh_request. The product id from
 * BaseSeq105OperationStatistic and the module id from MopubConfigManager fill data fields. The
 * position and unit id are sent as decimal strings, with result 1.
 */
package com.evrotia.commerce.statistics;

import android.content.Context;

import com.evrotia.commerce.mopub.params.MopubConfigManager;

/**
 * 关于Mopub刷新的统计
 */
public class MopubRefreshStatics extends BaseSeq101OperationStatistic {

	protected static final String OC_REFRESH_REQUEST = "mopub_refresh_request"; //mopub刷新请求
	
	public static final int FUNCTION_ID_REFRESH_REQUEST = 904;
	
	public static void uploadRefreshRequest(final Context context, final String sender, final int position, int unitId) {
		uploadOperationStatisticData(
				context, 
				getFunctionId(OC_REFRESH_REQUEST), 
				sender, 
				OC_REFRESH_REQUEST, 
				1, 
				BaseSeq105OperationStatistic.sPRODUCT_ID + "", 
				MopubConfigManager.getInstance(context).getModuleId(),
				String.valueOf(position), 
				null, 
				String.valueOf(unitId));
	}
	
	/**
	 * The argument is ignored, and the method returns 904 every time.
	 */
	private static int getFunctionId(String optionCode) {
		return FUNCTION_ID_REFRESH_REQUEST;
	}
}
