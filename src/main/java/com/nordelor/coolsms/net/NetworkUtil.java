/*
 * Static helpers that inspect the active network through ConnectivityManager and read proxy and
 * SIM operator details. They also build an HttpGet routed through the current proxy with fixed
 * timeouts, and use reflection to clear the DNS cache or rebuild a ServiceState from intent
 * extras. The methods keep no state between calls, and every boolean check returns false for a
 * null context.
 */
package com.nordelor.coolsms.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Bundle;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.util.Loger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkUtil {
	public static int OPERATOR_MOBILE = 0;
	public static int OPERATOR_UNICOM = 1;
	public static int OPERATOR_TELECOM = 2;
	
	public static boolean isNetworkAvailable(Context context) {
		boolean isNetAvailable = false;
		if (context == null) return isNetAvailable;
		
		// "connectivity" is the value of Context.CONNECTIVITY_SERVICE; isAvailable only says a
		// connection is possible, while isNetworkConnected asks whether one is up.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null)
	      isNetAvailable = networkInfo.isAvailable();
		return isNetAvailable;
	}
	
	public static boolean isWifi(Context context){
		boolean wifiNetworkAvailable = false;
	    if (context != null)
	    {
		    ConnectivityManager cm
		    	= (ConnectivityManager)context.getSystemService("connectivity");
		    	NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		    	if ((networkInfo != null) && (networkInfo.isAvailable())){
		    		// Type 1 is ConnectivityManager.TYPE_WIFI.
		    		wifiNetworkAvailable = (networkInfo.getType() == 1);
		    	}
	    }
	    return wifiNetworkAvailable;
	}

	public static boolean isMobileNetwork(Context context){
		boolean mobileNetworkAvailable = false;
		if (context != null)
		{
			ConnectivityManager cm
				= (ConnectivityManager)context.getSystemService("connectivity");
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if ((networkInfo != null) && (networkInfo.isAvailable())){
				mobileNetworkAvailable = (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
			}
		}
		return mobileNetworkAvailable;
	}

	public static boolean isWapProxy(Context context){
		boolean wapProxy = false;
		if (context == null) return wapProxy;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null) {
			boolean isWifiNet = networkInfo.getType() == 1;
			// A proxy counts only off Wi-Fi, and then either the system default host or the host
			// for this context must be set.
			wapProxy = !isWifiNet && ((Proxy.getDefaultHost() != null) || (Proxy.getHost(context) != null));
		}
		return wapProxy;
	}
	
	/**
	 * Matches the start of the SIM's MCC+MNC string; e.g. "46002" maps to OPERATOR_MOBILE, and an
	 * unlisted or empty value gives -1.
	 */
	public static int getOperatorType(Context context) {  
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
		String simOperator = telephonyManager.getSimOperator();  
		if (simOperator != null) {  
			if (simOperator.startsWith("46000") || simOperator.startsWith("46002")) {  
				return OPERATOR_MOBILE;
			} else if (simOperator.startsWith("46001")) {  
				return OPERATOR_UNICOM;
			} else if (simOperator.startsWith("46003")) {  
				return OPERATOR_TELECOM;
			}  
		}  
		return -1;  
	}  
	
	public static String getProxyHost(Context context){
		String proxyAddress;
	    proxyAddress = android.net.Proxy.getHost(context);
	    return proxyAddress;
	}
	
	public static int getProxyPort(Context context) {
		int proxyPort;
	    proxyPort = android.net.Proxy.getPort(context);
	    return proxyPort;
	}
	
	public final static HttpHost getHttpProxy(Context ctx) {
		final String proxyHost = getProxyHost(ctx);
		final int proxyPort = getProxyPort(ctx);
		HttpHost proxy = null;
		// Both a host and a port other than -1 are needed; otherwise null is returned, which
		// leaves requests without a proxy.
		if (proxyHost != null && proxyPort != -1) {
			proxy = new HttpHost(proxyHost, proxyPort, "http");
		}
		return proxy;
	}
	
	public static String getNetworkDescription(Context ctx) {
		final ConnectivityManager connectManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetInfo = connectManager.getActiveNetworkInfo();
		
		String result = "unkown";	
		if (activeNetInfo != null) {
			final String netType = activeNetInfo.getTypeName();
			final String extraType = activeNetInfo.getExtraInfo();
			// Concatenation prints a null as "null", so a Wi-Fi network with no extra info gives
			// "null_WIFI".
			result = extraType + "_" + netType;
		}
		return result;
	}
	
	public static HttpGet createHttpGet(String url) {
		HttpGet get = new HttpGet(url);
		HttpParams params = get.getParams();
		// A null proxy from getHttpProxy leaves the request unproxied; the connect and read
		// timeouts are both 30 000 ms.
		ConnRouteParams.setDefaultProxy(params, getHttpProxy(com.nordelor.coolsms.MmsApp.getApplication()));
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		return get;
	}
	
	/**
	 * Returns true only when the active network is actually connected; any missing piece along the
	 * way gives false.
	 */
	public static boolean isNetworkConnected(Context tweetActivity) {
		if (tweetActivity == null) {
			return false;
		}
		
		ConnectivityManager connectivityManager = (ConnectivityManager) tweetActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return false;
		}
		
		return networkInfo.isConnected();
	}

	@SuppressWarnings("unchecked")
	public static void clearDnsCache() {
		try {
			// The first attempt calls InetAddress.clearDnsCache through reflection, invoked as a
			// static method with a null receiver.
			Method clearDnsCacheMethod = InetAddress.class.getDeclaredMethod("clearDnsCache");
			clearDnsCacheMethod.setAccessible(true);
			clearDnsCacheMethod.invoke(null);
		} catch (Throwable e) {
			// fall back to clearing the address cache map directly
			try {
				// Clears the map inside InetAddress's static addressCache field; if this also
				// fails the error is swallowed and the cache is left as it is.
				Class addressCacheClass = Class.forName("java.net.AddressCache");
				Field addressCacheField = InetAddress.class
						.getDeclaredField("addressCache");
				addressCacheField.setAccessible(true);
				Object fieldValue = addressCacheField.get(null);
				Field cachedField = addressCacheClass
						.getDeclaredField("map");
				cachedField.setAccessible(true);
				((Map) cachedField.get(fieldValue)).clear();
			} catch (Throwable e1) {
			}
		}
	}
	
	/**
	 * A null intent gives null; otherwise its extras are handed to the reflective builder.
	 */
	public static ServiceState getServiceState(Intent intent) {
        if (intent == null) {
            return null;
        }
        return getServiceStateFromBundle(intent.getExtras());
    }

    private static ServiceState getServiceStateFromBundle(Bundle data) {
        ServiceState state = null;
        try {
            // newFromBundle is looked up by reflection; any failure is logged and yields null.
            Method method = ServiceState.class.getMethod("newFromBundle", Bundle.class);
            state = (ServiceState) method.invoke(null, data);
        } catch (Throwable th) {
            Loger.e("NetUtil", "", th);
        }
        return state;
    }
}
