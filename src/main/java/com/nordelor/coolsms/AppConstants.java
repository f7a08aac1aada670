package com.nordelor.coolsms;

/**
 * Names the app is known by: the application id, the Java base package, the prefix of its own
 * broadcast actions and the authorities of its content providers.
 */
public class AppConstants {

    /** Application id (manifest package). */
    public static final String packageName = "com.nordelor.sms";
    public static final String appPrefix = packageName;
    /** Java package that holds the app's classes; class names are built from it. */
    public static final String basePackage = "com.nordelor.coolsms";
    public static final String PACKAGE_NAME = basePackage;
    public static final String rootPackage = basePackage;
    /** Prefix of the app's own broadcast actions. */
    public static final String actionPrefix = basePackage;
    /** Prefix of the actions of the scheduled jobs. */
    public static final String checkUpdateUrl = basePackage + ".schedule";
    /** Authorities of the private-box stores are AUTHORITY_PREFIX + ".sms", ".mms", ".mms-sms". */
    public static final String AUTHORITY_PREFIX = packageName + ".provider";
    /** Authority of the statistics SDK's provider. */
    public static final String sdkProviderAuthority = packageName + ".statistics";
    /** Store id used in market links. */
    public static final String marketUrl = packageName;
    public static final String TAG = "CoolSms";
    public static final String logTagPrefix = TAG;
}
