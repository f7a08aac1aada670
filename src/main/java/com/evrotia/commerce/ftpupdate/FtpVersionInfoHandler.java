/*
 * Fetches the latest version info from a version server and hands it to a listener. startTask
 * builds a GET URL whose query holds the app key, URL-safe Base64 device JSON and a timestamp,
 * signs it into an X-Auth-Token header and queues it on AdvertHttpAdapter with this object as
 * callback. onFinish parses the reply into a VersionBean, forwards it only when non-empty and
 * uploads a statistic; onException logs and forwards the bean parsed from null. The static query
 * string is written by getUrl and then read for signing, so that order matters.
 */
package com.evrotia.commerce.ftpupdate;

import static com.evrotia.commerce.ftpupdate.FtpUpdateApi.TAG;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.gau.net.http.IConnectListener;
import com.gau.net.http.request.THttpRequest;
import com.gau.net.http.response.IResponse;
import com.jb.ga0.commerce.util.AppUtils;
import com.jb.ga0.commerce.util.LogUtils;
import com.jb.ga0.commerce.util.io.ResourcesProvider;
import com.evrotia.commerce.ad.http.AdvertHttpAdapter;
import com.evrotia.commerce.ad.http.AdvertJsonOperator;
import com.evrotia.commerce.ftpupdate.entity.Device;
import com.evrotia.commerce.ftpupdate.entity.VersionBean;
import com.evrotia.commerce.ftpupdate.entity.VersionRequestResult;
import com.evrotia.commerce.ftpupdate.security.Base64;
import com.evrotia.commerce.ftpupdate.security.Signature;
import com.evrotia.commerce.statistics.FtpSdkOperationStatistic;
import com.evrotia.commerce.utils.GoogleMarketUtils;
import com.evrotia.commerce.utils.JsonUtil;
import com.evrotia.commerce.utils.StringUtils;
import com.evrotia.commerce.utils.SystemUtils;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

/**
 * ftp检测版本信息的分析下载handler类
 */
public class FtpVersionInfoHandler implements IConnectListener{


	/**
	 * Public, static and non-final, so other code can repoint the host before startTask builds the
	 * URL.
	 */
	public static String UPFATEHOST = "http://version.api.example";

	private static String UPFATEREQUERYURI = "/api/v4/product/versions";

	/**
	 * Set in getUrl and reused by startTask when signing, so the signed query equals the one sent.
	 */
	private static String UPFATEREQUERYSTRING;

	private Context mContext;
	private final int mChannel;

	private IFtpUpdateVersionInfoGetListener mIFtpUpdateVersionInfoGetListener;

	/**
	 * Recomputed on every startTask.
	 */
	private String xAuthToken = "";


	public FtpVersionInfoHandler(Context context, IFtpUpdateVersionInfoGetListener iFtpUpdateVersionInfoGetListener, int channel) {
		mContext = context;
		mIFtpUpdateVersionInfoGetListener = iFtpUpdateVersionInfoGetListener;
		mChannel = channel;
	}

	@Override
	public void onStart(THttpRequest request) {
	}

	@Override
	public void onFinish(THttpRequest request, IResponse response) {
		// The reply is turned into a string and parsed as version JSON.
		String responseStr = StringUtils.toString(response.Code());
		//成功获取数据的回调
		if (LogUtils.isShowLog()) {
			LogUtils.i(TAG, "FtpVersionInfoHandler responseStr=" + responseStr);
		}
		// Statistic result: 1 when a bean is forwarded, 2 when the parse gave null or an empty
		// bean.
		int result = 1;
		VersionBean bean = VersionBean.parseJsonStr(responseStr);
		if(bean != null) {
			LogUtils.d(TAG, "FtpVersionInfoHandler parseJsonStr得到bean信息为: " + bean.toString());
		}

		// An empty or unparsable reply never reaches the listener, so the local cached version
		// info is left unchanged.
		if(bean != null && !bean.isEmptyJson()){
			mIFtpUpdateVersionInfoGetListener.onFinish(bean);
		} else {
			result = 2;
			LogUtils.i(TAG, "FtpVersionInfoHandler 无最新版本信息,不更新本地缓存信息");
		}
		// The statistic id comes from an integer resource, not from the response.
		int statisticId = ResourcesProvider.getInstance(mContext).getInteger("cfg_commerce_statistic_id_105");
		FtpSdkOperationStatistic.uploadIssuedConfig(mContext, String.valueOf(statisticId), result);
	}

	@Override
	public void onException(THttpRequest request, int reason) {
		VersionRequestResult.getVersionRequestResult(reason);
		String errorInfor = "未知错误";
		// Only 400 and 500 get specific text; every other reason logs as unknown.
		switch (reason) {
			case 400:
				errorInfor = "参数错误/必要参数未设置";
				break;
			case 500:
				errorInfor = "服务器异常";
				break;
			default:
				break;
		}
		LogUtils.e(TAG, "FtpVersionInfoHandler onException reason=" + reason + "--" + errorInfor);
		// The listener is still notified on failure, with whatever parseJsonStr returns for null
		// input.
		mIFtpUpdateVersionInfoGetListener.onFinish(VersionBean.parseJsonStr(null));
	}

	/**
	 * Overload that ignores the HttpResponse and reports just the code.
	 */
	public void onException(THttpRequest request, HttpResponse response, int code) {
		onException(request, code);
	}



	public void startTask() {
		// Without a listener the result could not be delivered, so no request is sent.
		if (mIFtpUpdateVersionInfoGetListener == null) {
			return;
		}

		THttpRequest request = null;
		String url = null;
		try {
			url = getUrl();
			if (LogUtils.isShowLog()) {
				LogUtils.i(TAG, "FtpVersionInfoHandler url=" + url);
			}
			request = new THttpRequest(url, this);
		} catch (URISyntaxException e) {
			LogUtils.e(TAG, "FtpVersionInfoHandler Create THttpRequest Exception", e);
		} catch (NullPointerException e) {
			request = null;
			LogUtils.e(TAG, "FtpVersionInfoHandler NullPointerException", e);
		}

		if (request != null) {
			String appSecretKey = ResourcesProvider.getInstance(mContext).getString("cfg_commerce_ftpupdate_app_secret_key");
			// Must follow getUrl, because the query string and its timestamp are set there;
			// signing it later would cover a different timestamp than the URL carries.
			xAuthToken = Signature.sign("GET", UPFATEREQUERYURI, appSecretKey, UPFATEREQUERYSTRING, "");
			request.addHeader("Content-Type", "application/json");
			request.addHeader("X-Auth-Token", xAuthToken);
			request.setProtocol(0);
			request.setOperator(new AdvertJsonOperator(false));
			// 15-second timeout.
			request.setTimeoutValue(15000);
			request.setRequestPriority(10);

			AdvertHttpAdapter httpAdapter = AdvertHttpAdapter.getInstance(mContext);
			httpAdapter.addTask(request, true);

		}
	}

	private String getUrl() throws NullPointerException{
		StringBuffer url = new StringBuffer();
		UPFATEREQUERYSTRING = getQueryString();
		// Values are appended without URL encoding; the device value is URL-safe Base64 and needs
		// none.
		url.append(UPFATEHOST).append(UPFATEREQUERYURI).append("?").append(UPFATEREQUERYSTRING);
		return url.toString();
	}

	private Map getParams() {
		Map<String, String> params = new HashMap<String, String>();
		String appPublicKey = ResourcesProvider.getInstance(mContext).getString("cfg_commerce_ftpupdate_app_public_key");

		String deviceJsonStr = getDeviceJson(mChannel);
		// A null device JSON is encoded as an empty byte array, giving an empty device value.
		byte[] deviceJsonByte = new byte[0];
		if (deviceJsonStr != null) {
			deviceJsonByte = deviceJsonStr.getBytes();
		}
		params.put("app_key", appPublicKey);
		params.put("device", Base64.encodeBase64URLSafeString(deviceJsonByte));
		// Millisecond timestamp, so each call to getQueryString yields a different string.
		params.put("timestamp", System.currentTimeMillis() + "");

		return params;
	}

	private String getDeviceJson(int cid) {
		String deviceId = SystemUtils.getAndroidId(mContext);
		String language = StringUtils.toLowerCase(Locale.getDefault().getLanguage());
		String mcc = SystemUtils.getLocal(mContext);
		boolean supportGp =  GoogleMarketUtils.isMarketExist(mContext);

		int versionNumber = getVersionNumber(mContext);
		Device device = new Device(mcc, cid, versionNumber, language, deviceId, 1, supportGp);

		String deviceJson = "";
		try {
			deviceJson = JsonUtil.simpleObjectToJsonStr(device, true);
			// Textual rewrite of the camelCase key to version_number; it hits any occurrence of
			// that text in the JSON.
			deviceJson = deviceJson.replace("versionNumber", "version_number");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		LogUtils.d(TAG, "FtpVersionInfoHandler getDeviceJson deviceJson:"+deviceJson);
		return deviceJson;
	}

	private int getVersionNumber(Context context) {
		PackageInfo packageInfo = AppUtils.getAppPackageInfo(context, context.getPackageName());
		// versionCode of the running app's own package.
		return packageInfo.versionCode;
	}

	public String getQueryString(){
		StringBuilder queryStringBuilder = new StringBuilder();
		Map<String, String> params = getParams();
		Set<String> keys = params.keySet();
		// HashMap iteration order is unspecified, so parameter order may vary; the URL and
		// signature share one string and so agree.
		for(String key : keys){
			String keyValue = key + "=" + params.get(key) + "&";
			queryStringBuilder.append(keyValue);
		}
		// Drops the trailing '&'; the map always holds three entries, so the builder is never
		// empty here.
		int lastIndexof = queryStringBuilder.length() -1;
		queryStringBuilder.deleteCharAt(lastIndexof);
		String queryString = queryStringBuilder.toString();
		LogUtils.d(TAG, queryString);
		return queryString;
	}



	public interface IFtpUpdateVersionInfoGetListener {
		void onFinish(VersionBean versionBean);
	}
}
