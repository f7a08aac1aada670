/*
 * Static helpers that read country and operator codes through TelephonyManager, falling back to
 * the app's language setting for the country. normalizeNumber uses these codes to strip separators
 * and, for CN, some fixed prefixes or the country code. getSubscriberIdHash returns the subscriber
 * ID only in hashed form. Every TelephonyManager lookup here catches its own exceptions.
 */
package com.nordelor.coolsms.contact;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.hash.HashUtils;
import com.nordelor.coolsms.modules.lang.prefs.AppPreferences;

import java.util.Locale;

public class PhoneNumberHelper {
    // 运营商接入号
    public static String dialPrefixA = "12520";
    public static String dialPrefixB = "12593";
    public static String dialPrefixC = "17951";
    public static String dialPrefixD = "96139";
    public static String dialPrefixE = "17909";
    public static String dialPrefixF = "17911";
    /**
     * The length a number must have for prefix stripping in normalizeNumber: a five-character
     * prefix plus 11 remaining characters.
     */
    public static int fullNumberLength = 16;
    public static String countryCodeCN = "+86";
    public static String chinaMobileOperatorA = "46000";
    public static String chinaMobileOperatorB = "46002";
    /**
     * This code and chinaTelecomOperator are the ones normalizeNumber compares with the
     * getNetworkOperator result.
     */
    public static String chinaUnicomOperator = "46001";
    public static String chinaTelecomOperator = "46003";

    /**
     * Uses the SIM country when it has two characters, otherwise the network country, in upper
     * case. If the network lookup returns null, toUpperCase throws, the exception is caught and
     * iso stays null. A null or empty result falls back to the country of the language setting, or
     * of the default locale when the setting is null. For example, en_US gives US, while a bare en
     * gives an empty string.
     */
    public static String getCountryIso(Context c) {
        String iso = null;
        try {
            TelephonyManager manager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            iso = manager.getSimCountryIso(); // 获取SIM的国家代码
            if (iso == null || iso.length() != 2) {
                iso = manager.getNetworkCountryIso(); // 尝试获取网络的国家代码
            }
            iso = iso.toUpperCase(); // 大写
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (iso == null || "".equals(iso)) {
            Locale locale = toLocale(AppPreferences.getInstance(MmsApp.getApplication()).getLanguage());
            if (locale == null) {
                locale = Locale.getDefault();
            }
            if(locale != null){
                iso = locale.getCountry().toUpperCase();
            }
        }
        return iso;
    }

    /**
     * Strings of two characters or fewer become a language-only Locale. Longer strings are read as
     * language, separator and country, e.g. zh_CN gives language zh and country CN; characters
     * past the fifth are ignored.
     */
    public static Locale toLocale(String str) {
        if (str == null) {
            return null;
        }
        Locale mLocale;
        if (str.length() <= 2) {
            mLocale = new Locale(str);
        } else {
            String lang = str.substring(0, 2);
            String country = str.substring(3, 5);
            mLocale = new Locale(lang, country);
        }
        return mLocale;
    }

    /**
     * The local subscriberId always starts as null, so each call queries TelephonyManager. A
     * non-empty ID comes back as HashUtils.hash of it; null is returned when the ID is missing or
     * empty, or when hashing throws.
     */
    public static String getSubscriberIdHash(Context context) {
        String subscriberId = null;
        String tempSubscriberId = subscriberId;
        if (tempSubscriberId == null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                tempSubscriberId = telephonyManager.getSubscriberId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if (tempSubscriberId != null && tempSubscriberId.length() > 0) {
                String uid = HashUtils.hash(tempSubscriberId);
                subscriberId = uid;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        return subscriberId;
    }

    /**
     * normalize the number, remove some prefix
     * or change it to local style
     *
     * @param originNumber original number
     * @param context context
     * @return the result after convert
     */
    public static String normalizeNumber(String originNumber, Context context) {
        // result keeps the input as passed in, so only the CN branch returns a number with the
        // separators removed. A null number or country returns the input unchanged.
        String result = originNumber;
        String isoCountry = getCountryIso(context);
        if (originNumber == null || isoCountry == null) {
            return originNumber;
        }
        // remove -(, space)
        originNumber = originNumber.replaceAll("[\\-() ]", "");
        if (isoCountry.equalsIgnoreCase("CN")) {
            String operator = getNetworkOperator(context);
            // getNetworkOperator returns "unknown" rather than null when its lookup throws, so
            // this check passes in that case.
            if (operator == null) {
                return originNumber;
            }
            result = originNumber;
            // 如果是特定的运营商，且待呼叫号码的长度为16为，且包含接入号的情况，则需要进行剔除

            if (originNumber.length() == fullNumberLength) {
                // For example, a 16-character number starting with 17951 loses its first five
                // characters. All five prefixes checked here are five characters long, so the
                // length of dialPrefixB serves for each. A leading dialPrefixA is removed only
                // when the operator is chinaTelecomOperator or chinaUnicomOperator.
                if (originNumber.startsWith(dialPrefixB) || originNumber.startsWith(dialPrefixC)
                        || originNumber.startsWith(dialPrefixE) || originNumber.startsWith(dialPrefixF)
                        || originNumber.startsWith(dialPrefixD)) {
                    result = originNumber.substring(dialPrefixB.length());
                } else if (originNumber.startsWith(dialPrefixA)) {
                    if (chinaTelecomOperator.equals(operator) || chinaUnicomOperator.equals(operator)) {
                        result = originNumber.substring(dialPrefixA.length());
                    }
                }
            } else if (chinaTelecomOperator.equals(operator) && originNumber.startsWith(countryCodeCN)) {
                // 要是电信，且是+86开头则移除+86
                result = originNumber.substring(countryCodeCN.length());
            }
        } else if (isoCountry.equalsIgnoreCase("US")) {
            if (originNumber.length() == 11 && originNumber.startsWith("1")) {
                String operator = getNetworkOperator(context);
                if (operator == null) {
                } else if (operator.length() < 5) {
                }
            }
        }
        return result;
    }

    /**
     * normalizeNumber does not call this; it reads the network operator instead.
     */
    public static String getSimOperator(Context context) {
        String operator = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operator = tm.getSimOperator();
        } catch (Exception e) {
        }
        return operator;
    }

    /**
     * Defaults to "unknown" when the lookup throws, whereas getSimOperator returns null in that
     * case.
     */
    public static String getNetworkOperator(Context context) {
        String operator = "unknown";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operator = tm.getNetworkOperator();
        } catch (Exception e) {
        }
        return operator;
    }
}
