/*
 * Works out the user's region and language from the SIM first, then falls back to the device
 * locale, and for the China check also to the time zone. Results found from the SIM are kept in
 * static caches for the life of the process. Locale-based fallbacks are recomputed on each call.
 */
package com.nordelor.coolsms.util;

import android.content.Context;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nordelor.coolsms.MmsApp;

import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegionUtil {
	
	/**
	 * Null means the answer is not yet known. Once set, the value is never cleared.
	 */
	private static Boolean cachedChina = null;
	private static String cachedCountry;	//小写国家编码

	public static String getCountryCode() {
		if (cachedCountry == null) {
			Context context = MmsApp.getApplication();
			if (context != null) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					boolean isSimReady = TelephonyManager.SIM_STATE_READY == tm.getSimState();
					String iso = tm.getSimCountryIso();
					// A two-letter code from the SIM is lowercased and cached, so "US" becomes
					// "us". Anything else, such as "usa", caches the locale's country instead.
					if (!TextUtils.isEmpty(iso)) {
						iso = iso.toLowerCase();
						/*
						 * ISO 3166-1 alpha-2.
						 */
						Pattern pattern = Pattern.compile("^[a-z]{2}$");
						Matcher matcher = pattern.matcher(iso);
						if (matcher != null && matcher.matches()) {
							cachedCountry = iso;
							return cachedCountry;
						} else {
							cachedCountry = Locale.getDefault().getCountry().toLowerCase();
							return cachedCountry;
						}
					} else if (isSimReady) {
						cachedCountry = Locale.getDefault().getCountry().toLowerCase();
						return cachedCountry;
					}
				}
			}
			//	default
			return Locale.getDefault().getCountry().toLowerCase();
		} else {
			return cachedCountry;
		}
	}
	
	/** The language of the SIM's country (by the locales the system knows), else the device's. */
	public static String getSimLanguage() {
		String country = getCountryCode();
		if (!TextUtils.isEmpty(country)) {
			// The first available locale for the country wins. For a country with several
			// languages, the result therefore depends on the order in which the system lists
			// locales.
			for (Locale l : Locale.getAvailableLocales()) {
				if (country.equalsIgnoreCase(l.getCountry()) && !TextUtils.isEmpty(l.getLanguage())) {
					return l.getLanguage();
				}
			}
		}
		return Locale.getDefault().getLanguage();
	}

	public static boolean isChina() {
		boolean ret = false;
		if (cachedChina != null) {
			return cachedChina.booleanValue();
		} else {
			Context context = MmsApp.getApplication();
			if (context != null) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					String mcc = tm.getSimOperator();
					if (!TextUtils.isEmpty(mcc)) {
						/*
						 * mobile country code (MCC) + mobile network code (MNC)
						 * 中国的MCC为460
						 */
						ret = mcc.startsWith("460");
						cachedChina = ret;
						return cachedChina;
					} else {
						String iso = tm.getSimCountryIso();
						if (!TextUtils.isEmpty(iso) && iso.length() == 2) {
							/*
							 * ISO 3166-1 alpha-2
							 * cn
							 */
							ret = "cn".equals(iso); 
							cachedChina = ret;
							return cachedChina;
						}
					}
				}
			}
			
			//	way #2
			String lang = Locale.getDefault().getCountry().toLowerCase();
			if (!TextUtils.isEmpty(lang)) {
				if ("cn".equals(lang)) {
					String tz = TimeZone.getDefault().getDisplayName(Locale.ENGLISH);
					if (tz != null && tz.toUpperCase().contains("CHINA")) {
						ret = true;
					}
				}
			}
		}
		return ret;
	}
	
    public static Locale getLocale(Context context) {  
    	Locale locale = null;
    	try {
    		// Any failure, including a null context, is swallowed and the default locale is used
    		// instead.
    		Configuration config = context.getApplicationContext().getResources().getConfiguration();
    		locale = config.locale;
    	} catch (Exception e) {
    	}
    	
        if(locale == null){
        	locale = Locale.getDefault();
        }
        return locale;  
    }
    
    public static String getLanguage(Context context) {
    	String ret = null;
    	Locale locale = getLocale(context);
    	if (locale != null) {
    		ret = locale.getLanguage();
    		if (ret != null) {
    			ret = ret.toLowerCase();
    		}
    	}
    	return ret;
    }
}
