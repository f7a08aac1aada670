/*
 * Works out where and how to send an MMS for one SIM: the MMSC URL, the optional proxy and port,
 * and the HTTP header set to send with the request. The constructor reads operator codes from the
 * telephony service, replacing them with per-SIM values when dual SIM is active, and then runs
 * resolveApn. resolveApn tries a fixed chain of lookup sources and stops at the first one that
 * yields settings. Each lookup writes the shared mmsc/proxy/port fields and records its source in
 * apnType. On a failed send, retryApn first steps through the other header sets on the same APN,
 * then moves to lookup sources that come after apnType, skipping settings already tried; it stops
 * after a 60 s window or 60 advances.
 */
package com.nordelor.coolsms.transaction;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import android.database.sqlite.SqliteWrapper;
import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.contact.PhoneNumberHelper;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.dualsim.GalaxyDuosApi;
import com.nordelor.coolsms.transaction.apn.ApnPreferences;
import com.nordelor.coolsms.transaction.apn.ApnReportFlag;
import com.nordelor.coolsms.transaction.apn.ApnSetting;
import com.nordelor.coolsms.transaction.apn.CarrierParams;
import com.nordelor.coolsms.transaction.apn.CarrierParamsFactory;
import com.nordelor.coolsms.transaction.apn.ConfApnLoader;
import com.nordelor.coolsms.transaction.apn.CountryParams;
import com.nordelor.coolsms.transaction.apn.CountryParamsFactory;
import com.nordelor.coolsms.transaction.apn.HttpParams;
import com.nordelor.coolsms.transaction.apn.MmscOverride;
import com.nordelor.coolsms.transaction.apn.OperConfApnLoader;
import com.nordelor.coolsms.transaction.apn.RetrySwitcher;
import com.nordelor.coolsms.transaction.apn.SmsSplitSwitcher;
import com.nordelor.coolsms.transaction.apn.StockMmsConfig;
import com.nordelor.coolsms.transaction.apn.SystemApnReader;
import com.nordelor.coolsms.util.AddressUtil;
import com.nordelor.coolsms.util.DeviceUtils;
import com.nordelor.coolsms.util.Loger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TransactionSettings {
    /**
     * APN methods
     * APN_1: service中保存的apn
     */
    private static final int APN_1 = 1;
    /**
     * APN_2: Sharedpreference
     */
    private static final int APN_2 = 2;

    /**
     * APN_3: 数据库第1次查询
     */
    private static final int APN_3 = 3;

    /**
     * APN_4: 数据库第2次查询
     */
    private static final int APN_4 = 4;

    /**
     * APN_5: 数据库第3次查询
     */
    private static final int APN_5 = 5;

    /**
     * APN_6: 数据库第4次查询
     */
    private static final int APN_6 = 6;

    /**
     * APN_7: 从本地进行查询
     */
	private static final int APN_7 = 7;

    /**
     * APN_8: 从carriers.conf查询
     */
    private static final int APN_8 = 8;

    /**
     * APN_9: 从oper.conf查询
     */
    private static final int APN_9 = 9;

    /**
     * APN_10: 从xml配置查询
     */
    private static final int APN_10 = 10;

    /**
     * Source code set by findApnFromDbAnyMmsc: any row of the carrier table that has a non-empty
     * mmsc.
     */
    private static final int APN_11 = 11;

    /**
     * Source code set by findApnFromSystemProperties: system MMS properties, or fixed values
     * chosen by device and carrier checks.
     */
    private static final int APN_12 = 12;

    /**
     * Source code set by findApnFromCountry: the next candidate from the lazily built
     * CountryParams.
     */
    private static final int APN_13 = 13;

    /**
     * Http param types
     * HTTP_PARAM_USED: 已经使用过的HttpParams
     */
    private static final int HTTP_PARAM_USED = 0;
    
    /**
     * HTTP_PARAM_DEFAULT: 新建默认UAP地址
     */
    private static final int HTTP_PARAM_DEFAULT = 1;
    
    /**
     * HTTP_PARAM_SPECIAL: 针对特定设备新建UAP地址
     */
    private static final int HTTP_PARAM_SPECIAL = 2;

    /**
	 * HTTP_PARAM_LOCAL: 根据本地配置生成uap地址
	 */
	private static final int HTTP_PARAM_LOCAL = 3;

    /**
	 * HTTP_PARAM_STK: 根据系统彩信配置生成uap地址
	 */
	private static final int HTTP_PARAM_STK = 4;

    /**
     * For all auth to supply User-Agent
     */
    private static final int HTTP_PARAM_ALL_AUTH = 5;
    
    /**
     * 项目中需要调用到的所有列
     */
    private static final String[] MMS_COLUMNS = {"type", "mmsc", "mmsproxy", "mmsport", "proxy", "port", "numeric" };
    
    /**
     * Separator for the carrier table's type column, which holds a list such as "default,mms";
     * matchesApnType splits on it.
     */
    private static final String TERMINATOR = ",";

    private Context context;
    
    private int simId;

    private String apnName;
    
    private String mmsc;
    private String proxy;
    /**
     * -1 means no port; every lookup resets it to -1 before parsing, so an unparsed port never
     * carries over from an earlier source.
     */
    private int port = -1;
    
    private boolean viaWifi = false;
    
    /**
     * 0 means no source matched during construction; adjustApn then starts its fall-through chain
     * at the user-config lookup.
     */
    private int apnType = 0;
    /**
     * Set only by queryApnTable: true after a SecurityException, false after any query that
     * completes. While it is true, resolveApn and adjustApn skip most database lookups and try the
     * local APN sooner.
     */
    private boolean queryFailed = false;
    
    /**
     * Selects where adjustHttpParams resumes its chain of header sets; loadHttpParams resets it to
     * HTTP_PARAM_USED or HTTP_PARAM_DEFAULT.
     */
    private int httpParamsType = HTTP_PARAM_DEFAULT;
    private HttpParams httpParams;
    /**
     * Carrier table queried by the database lookups; replaced by a per-SIM URI when the
     * subscription column is in use.
     */
    private Uri apnUri = Telephony.Carriers.CONTENT_URI;
    //最多重试次数，不能大于60
    private int retryCount;
    /**
     * Set once in the constructor, so the retry timeout counts from object creation, not from the
     * last retry.
     */
    private long startTime;
    /**
     * Snapshots from getCurrentApn for settings already attempted; containsApn compares them with
     * ApnSetting.equals.
     */
    private List triedApns = new ArrayList();
    /**
     * Header sets already attempted on the current APN; cleared by loadHttpParams whenever a new
     * APN is taken.
     */
    private List triedHttpParams = new ArrayList();
    /**
     * 60000 ms, so retryApn refuses further attempts once 60 seconds have passed since
     * construction.
     */
    private long timeoutMillis = 60000L;

    private String networkOperator;
    private String networkOperatorName;
    private String simOperator;
    private String simOperatorName;
    /**
     * Built once on first use and then advanced by nextApn, so each call to findFromCarriersConf
     * can return the next entry rather than the same one.
     */
    private CarrierParams carrierParams;
    /**
     * Built lazily like carrierParams; repeated findApnFromCountry calls walk through its
     * candidates in turn.
     */
    private CountryParams countryParams;
    public void setTracing(boolean trace){
    }
    public void setVerbose(boolean verbose){
    }

    /**
     * All resolution happens here, so the getters hold a result, or nulls and -1 if every source
     * failed, as soon as the constructor returns.
     */
    public TransactionSettings(Context context, String apnName, int simId) {
        this.context = context;
        this.simId = simId;
        this.apnName = apnName;
        this.retryCount = 0;
        this.startTime = System.currentTimeMillis();
        // If the telephony service fails, the operator fields stay null; findFromOperConf then
        // skips itself because networkOperator is empty.
        try {
            // "phone" is the value of Context.TELEPHONY_SERVICE.
            TelephonyManager tm = (TelephonyManager)context.getSystemService("phone");
            networkOperator = tm.getNetworkOperator();
            networkOperatorName = tm.getNetworkOperatorName();
            simOperator = tm.getSimOperator();
            simOperatorName = tm.getSimOperatorName();
        } catch (Throwable t) {
            Loger.e(TAG, "", t);
        }
        // Per-SIM operator values replace the defaults only when non-empty, and only for a real
        // SIM id; -1 keeps the default-SIM values.
        if (DualSimUtil.getSubIdColumn()) {
            if (simId != -1) {
                String s1 = DualSimUtil.getInstance().getNetworkOperator(simId);
                String s3 = DualSimUtil.getInstance().getNetworkOperatorName(simId);
                if (!TextUtils.isEmpty(s1)) {
                    networkOperator = s1;
                }
                if (!TextUtils.isEmpty(s3)) {
                    networkOperatorName = s3;
                }
            }
            // If the per-SIM APN URI cannot be obtained, queries fall back to the default carrier
            // table.
            try {
                apnUri = DualSimUtil.getInstance().getApnUri(simId);
            } catch (Throwable t) {
                apnUri = Telephony.Carriers.CONTENT_URI;
            }
        }
        Loger.i(TAG, "TransactionSettings apnName=" + apnName
                + " netoper=" + networkOperator + "-" + networkOperatorName
                + " simoper=" + simOperator + "-" + simOperatorName);
        // Runs last because the lookups read networkOperator, simOperator and apnUri, which are
        // set above.
        resolveApn();
    }

    /**
     * 顺序查询各类型APN的方法；
     * 不要修改该方法中的顺序
     */
    private void resolveApn() {
        // 填充默认Http参数;
        loadHttpParams();
		// Refreshed stored APN preferences are read afterwards by findApnFromPreference; the
		// dual-SIM refresh is added only when the subscription column is in use.
		ApnPreferences.refresh(context);
        if (DualSimUtil.getSubIdColumn()) {
            ApnPreferences.refreshDualSim(context);
        }

		// Java's short-circuit || stops at the first lookup that returns true. Every attempted
		// lookup overwrites mmsc/proxy/port, so the fields left behind belong to the winner. If
		// the exact DB query hits a SecurityException, queryFailed is true, the local APN is tried
		// at once, and the guarded DB lookups are skipped. Otherwise the local APN comes only
		// after the name, current and numeric queries, so it runs at most once. The final
		// isReported term makes the condition true when a report was already sent, which
		// suppresses the upload below.
		if ((findApnFromConfig())// 用户在设置里面手动设置的APN
            || (findApnFromSystemProperties())// 根据厂商指定的APN
			|| (findApnFromPreference())// 是否用了service中自行保存的apn
            || (findApnFromDbExact())// 根据apn name+type+current is not null; 这个是精确查询
			|| (queryFailed && findApnFromLocal())// 是否数据库异常导致
            || ((queryFailed == false) && findApnFromDbByName())// 根据apn name, 这个是非精确查询
            || ((queryFailed == false) && findApnFromDbAll())// 查询current apn
			|| ((queryFailed == false) && findApnFromDbNumeric())// 根据运营商代码
			|| ((queryFailed == false) && findApnFromLocal())// 数据库未异常时从本地查询
			|| (findFromCarriersConf())// 是否在carriers.conf;可能存在一些预制配置，不太靠谱；
			|| (findFromOperConf()) // 运营商的conf
			|| (findApnFromXml())// xml配置;可能存在一些预制配置，不太靠谱；
			|| ((queryFailed == false) && findApnFromDbAnyMmsc())// 根据mmsc + not null;
			|| (findApnFromCountry())// 国家相关;可能存在一些预制配置，不太靠谱；
            // 已经上报过则不再上报
		    || (ApnReportFlag.isReported(context))) {
			
		} else {
            // Reached only when no source matched and no earlier report exists; setting the flag
            // stops later unresolved instances from reporting again.
            StatisticsUploader.upload("apn_not_found", String.valueOf(networkOperator));
            ApnReportFlag.setReported(context, true);
		}

	}

    /**
     * Strictest database match: non-empty mmsc, apn equal to the trimmed apnName, and a non-null
     * current column. With a null apnName it returns false without querying, so queryFailed keeps
     * its earlier value.
     */
    public boolean findApnFromDbExact() {
		boolean found = false;
		try {
			if (apnName == null)  {
                return found;
            }
            String where = "length(mmsc)>0 and (apn=?) and current IS NOT NULL";
            // The sim_id filter is added only when the dual-SIM API also reports support; simId is
            // an int, so it is appended as a literal.
            if (DualSimUtil.getSubIdColumn() && GalaxyDuosApi.checkSupported()) {
                where += " and (sim_id=" + simId + ")";
            }

            // apnName is bound through the ? placeholder, so its text is not spliced into the SQL.
            found = queryApnTable(context, apnUri, where, new String[] {apnName.trim()});

			if (found) {
                apnType = APN_3;
                Loger.i(TAG, "findApnFromDb1 fount "
                        + getCurrentApn().toString());
            } else {
                Loger.i(TAG, "findApnFromDb1 not fount");
            }
		} catch (Throwable t) {
            Loger.e(TAG, "", t);
		}
		return found;
	}

    /**
     * Same as the exact match without the current-column condition, so any row for this APN name
     * with an mmsc can match; sets APN_4.
     */
    public boolean findApnFromDbByName() {
        boolean found = false;
		try {
            if (apnName == null)  {
                return found;
            }
            String where = "length(mmsc)>0 and (apn=?)";
            if (DualSimUtil.getSubIdColumn() && GalaxyDuosApi.checkSupported()) {
                where += " and (sim_id=" + simId + ")";
            }

            found = queryApnTable(context, apnUri, where, new String[] {apnName.trim()});

			if (found) {
                apnType = APN_4;
                Loger.i(TAG, "findApnFromDb2 fount "
                        + getCurrentApn().toString());
            } else {
                Loger.i(TAG, "findApnFromDb2 not fount");
            }
		} catch (Throwable t) {
            Loger.e(TAG, "", t);
		}
		return found;
	}

    public boolean findApnFromDbAll() {
        boolean found = false;
		try {
            // Queries the provider's "current" sub-path with no selection and takes whatever rows
            // it returns as current.
            Uri uri = Uri.withAppendedPath(apnUri, "current");

            found = queryApnTable(context, uri, null, null);

			if (found) {
                apnType = APN_5;
                Loger.i(TAG, "findApnFromDb3 fount "
                        + getCurrentApn().toString());
            } else {
                Loger.i(TAG, "findApnFromDb3 not fount");
            }
		} catch (Throwable t) {
            Loger.e(TAG, "", t);
		}
		return found;
	}

    /**
     * Matches rows whose numeric column equals the network operator of the default
     * TelephonyManager, not the per-SIM networkOperator field; sets APN_6.
     */
    public boolean findApnFromDbNumeric() {
		boolean found = false;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
                String where = "length(mmsc)>0 and (numeric=?)";

                found = queryApnTable(context, apnUri, where,
                        new String[] {String.valueOf(tm.getNetworkOperator())});

				if (found) {
                    apnType = APN_6;
                    Loger.i(TAG, "findApnFromDb4 fount "
                            + getCurrentApn().toString());
                } else {
                    Loger.i(TAG, "findApnFromDb4 not fount");
                }
            }
		} catch (Throwable t) {
            Loger.e(TAG, "", t);
		}
		return found;
	}

    public boolean findApnFromDbAnyMmsc() {
        // Widest database match: the first row of type mms with a non-empty mmsc, whatever its APN
        // name or operator. queryApnTable already swallows query errors, so no try block is needed
        // here.
        boolean found = queryApnTable(context, apnUri, "length(mmsc)>0", null);
		if (found) {
            apnType = APN_11;
            Loger.i(TAG, "findApnFromDb5 fount "
                    + getCurrentApn().toString());
        } else {
            Loger.i(TAG, "findApnFromDb5 not fount");
        }
		return found;

    }

    /**
     * Reads the APN saved for this SIM. An empty saved mmsc means not found. With no proxy, proxy
     * is cleared and port is -1. With a proxy, the port must be empty or numeric; a saved port of
     * "x80" leaves found false, although mmsc and proxy were already overwritten.
     */
    public boolean findApnFromPreference() {
		boolean found = false;
        ApnSetting apn = ApnPreferences.getSavedApn(this.context, this.simId);
        if(apn!=null){
            if(!TextUtils.isEmpty(apn.getMmsc())){
                String mmsc = apn.getMmsc();
                setMmsc(mmsc);
                if(!TextUtils.isEmpty(apn.getProxy())){
                    String proxy = apn.getProxy();
                    setProxy(proxy);
                    port = -1;
                    if(!TextUtils.isEmpty(apn.getPort())){
                        try{
                            port = Integer.valueOf(apn.getPort());
                            found = true;
                        }catch(Exception e){
                        }
                    }else{
                        found = true;
                    }
                }else{
                    proxy = null;
                    port = -1;
                    found = true;
                }
            }
        }
		if (found) {
            apnType = APN_1;
            Loger.i(TAG, "findApnFromPreference fount "
                    + getCurrentApn().toString());
        } else {
            Loger.i(TAG, "findApnFromPreference not fount");
        }

		return found;
	}

    /**
     * The country code, operator codes and SIM id are used only when CountryParams is first
     * created; later calls keep drawing the next candidate from the same instance. found needs a
     * non-empty normalized mmsc. A port is parsed only when a proxy exists, and a non-numeric port
     * turns the result into not found.
     */
    public boolean findApnFromCountry() {
		boolean found = false;
		if (countryParams == null) {
            countryParams = CountryParamsFactory.create(context, DeviceUtils.getCountryCode(),
                    networkOperator, simOperator, simId);
        }
		ApnSetting apn = countryParams.nextApn();
		if (apn != null) {
            setMmsc(apn.getMmsc());
			found = !TextUtils.isEmpty(mmsc);
            setProxy(apn.getProxy());
			port = -1;
			if (!TextUtils.isEmpty(proxy)) {
                String p = apn.getPort();
				if (!TextUtils.isEmpty(p)) {
                    try {
						port = Integer.parseInt(p);
                    } catch (Throwable e) {
                        found = false;
                    }
                }
            }
        }
		if (found) {
            apnType = APN_13;
            Loger.i(TAG, "findApnFromCountry fount "
                    + getCurrentApn().toString());
        } else {
            Loger.i(TAG, "findApnFromCountry not fount");
        }
		return found;
	}

    /**
     * Loads an APN by apnName from the packaged configuration, using the same mmsc/proxy/port
     * rules as the other file-based sources. It uploads a success or failure statistic on every
     * call, including each retry that reaches it.
     */
    public boolean findApnFromXml() {
		boolean found = false;
        ApnSetting apn = ConfApnLoader.load(
                context, apnName);
		if (apn != null) {
            setMmsc(apn.getMmsc());
			found = !TextUtils.isEmpty(mmsc);
            setProxy(apn.getProxy());
			port = -1;
			if (!TextUtils.isEmpty(proxy)) {
                String p = apn.getPort();
				if (!TextUtils.isEmpty(p)) {
                    try {
						port = Integer.parseInt(p);
                    } catch (Throwable e) {
                        found = false;
                    }
                }
            }
        }
		if (found) {
            apnType = APN_10;
			StatisticsUploader.upload("conf_apn", "success");
            Loger.i(TAG, "findApnFromXml fount "
                    + getCurrentApn().toString());
        } else {
            StatisticsUploader.upload("conf_apn", "failure");
            Loger.i(TAG, "findApnFromXml not fount");
        }
		return found;
	}

    /**
     * Copies the device-local APN as it is, including its int port. found depends only on
     * getLocalApn returning non-null, not on the mmsc being non-empty.
     */
    public boolean findApnFromLocal() {
		boolean found = false;
		DeviceUtils.LocalApn localApn = DeviceUtils.getLocalApn();
		if (localApn != null) {
            setMmsc(localApn.mmsc);
            setProxy(localApn.proxy);
			port = localApn.port;
			found = true;
            apnType = APN_7;
            Loger.i(TAG, "findApnFromLocal fount "
                    + getCurrentApn().toString());
        } else {
            Loger.i(TAG, "findApnFromLocal not fount");
        }
		return found;
	}

    /**
     * System MMS properties take priority. The later branches assign fixed settings for particular
     * devices and carriers; they write the fields directly, so they skip the normalization in
     * setMmsc/setProxy. The model check runs only when nothing before it matched, including when
     * the system properties were present but unusable.
     */
    public boolean findApnFromSystemProperties() {
        boolean found = false;
        if (DeviceUtils.hasSystemMmsProperties()) {
            // 系统属性
            ApnSetting apn = SystemApnReader.read();
            if (apn != null) {
                setMmsc(apn.getMmsc());
                found = !TextUtils.isEmpty(mmsc);
                setProxy(apn.getProxy());
                port = -1;
                if (!TextUtils.isEmpty(proxy)) {
                    String p = apn.getPort();
                    if (!TextUtils.isEmpty(p)) {
                        try {
                            port = Integer.parseInt(p);
                        } catch (Throwable e) {
                            found = false;
                        }
                    }
                }
            }
            
        }  else if(DeviceUtils.isTracfone()) {
            mmsc = "http://mms-tf.net";
            proxy = "mms3.tracfone.com";
            port = 80;
            found = true;
        } else if (DeviceUtils.isMetroPcs(context) || DeviceUtils.isLgMs770()) {
            mmsc = "http://mms.metropcs.net:3128/mmsc";
            proxy = null;
            port = -1;
            found = true;
        } else if(DeviceUtils.isVerizon()) {
            mmsc = "http://mms.vtext.com/servlets/mms";
            proxy = "";
            port = 80;
            found = true;
        } else if(DeviceUtils.isSprint()) {
            // Reads a stored MMSC override. When it holds the first known value, a fixed proxy and
            // port are used and the override is replaced. Later instances therefore read the
            // replacement and take the no-proxy branch.
            mmsc = MmscOverride.get();
            if("http://mms.plspictures.com".equals(mmsc)) {
                proxy = "68.28.31.7";
                port = 80;
                MmscOverride.set("http://115.89.146.85/servlets/mms_s");
            } else {
                proxy = null;
                port = -1;
            }
            found = true;
        }
		// C5155机型使用固定的配置
		if (!found && "C5155".equals(Build.MODEL)) {
			mmsc = "http://mmsc.vmobl.com:8080/mms";
            proxy = "205.239.233.136";
            port = 81;
            found = true;
        }
		if (found) {
            apnType = APN_12;
            Loger.i(TAG, "findApnFromSystemProperties fount "
                    + getCurrentApn().toString());
        } else {
            Loger.i(TAG, "findApnFromSystemProperties not fount");
        }
		return found;
	}

    /**
     * 查询APN表，并进行匹配
     * @param context
     * @param uri 查询指向的uri
     * @param where 查询的where语句
     * @param selectionArgs where语句中?对应的参数
     * @return 是否查询到结果
     */
    private boolean queryApnTable(Context context, Uri uri, String where, String[] selectionArgs) {
        // Uses a null projection, so every column is returned and scanCursor can read MMS_COLUMNS
        // by name. A SecurityException sets queryFailed. Any other exception returns false and
        // leaves queryFailed unchanged. A completed query clears queryFailed, which re-enables the
        // guarded lookups. The finally block closes the cursor on every path.
        boolean found = false;
        Cursor cursor = null;
		try {
			cursor = SqliteWrapper.query(context, context
					.getContentResolver(),uri,null,where,selectionArgs,
							null);
			if (cursor != null) {
				found = scanCursor(cursor);
			}
			queryFailed = false;
		} catch (SecurityException e) {
			queryFailed = true;
		} catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return found;
    }

    public boolean findFromCarriersConf() {
        boolean found = false;
        if (carrierParams == null) {
            carrierParams = CarrierParamsFactory.create(context, apnName,
                    networkOperator, networkOperatorName, simOperator,
                    simOperatorName);
        }
        ApnSetting apn = carrierParams.nextApn();
        if (apn != null) {
            setMmsc(apn.getMmsc());
            found = !TextUtils.isEmpty(mmsc);
            setProxy(apn.getProxy());
            port = -1;
            if (!TextUtils.isEmpty(proxy)) {
                String p = apn.getPort();
                if (!TextUtils.isEmpty(p)) {
                    try {
                        port = Integer.parseInt(p);
                    } catch (Throwable e) {
                        found = false;
                    }
                }
            }
        }
        if (found) {
            apnType = APN_8;
            Loger.i(TAG, "findFromCarriersConf fount "
                    + getCurrentApn().toString());
        } else {
            Loger.i(TAG, "findFromCarriersConf not fount");
        }
        return found;
    }

    public boolean findFromOperConf() {
        boolean found = false;
        if (!TextUtils.isEmpty(networkOperator)) {
            ApnSetting apn = OperConfApnLoader.load(context, networkOperator);
            if (apn != null) {
                setMmsc(apn.getMmsc());
                found = !TextUtils.isEmpty(mmsc);
                setProxy(apn.getProxy());
                port = -1;
                if (!TextUtils.isEmpty(proxy)) {
                    String p = apn.getPort();
                    if (!TextUtils.isEmpty(p)) {
                        try {
                            port = Integer.parseInt(p);
                        } catch (Throwable e) {
                            found = false;
                        }
                    }
                }
            }
            if (found) {
                apnType = APN_9;
                Loger.i(TAG, "findFromOperConf fount "
                        + getCurrentApn().toString());
            } else {
				StatisticsUploader.upload("operapn_not_found", networkOperator);
                Loger.i(TAG, "findFromOperConf not fount");
            }
        }
        return found;
    }
    
    /**
	 * scan cursor and find a specify network in all networks.
	 */
    private boolean scanCursor(Cursor cursor) {
		boolean found = false;
		boolean resolved = false;
		mmsc = null;
        while (cursor.moveToNext() && TextUtils.isEmpty(mmsc)) {
            if (matchesApnType(cursor.getString(cursor
					.getColumnIndex(MMS_COLUMNS[0])), "mms")) {
                setMmsc(cursor.getString(cursor
						.getColumnIndex(MMS_COLUMNS[1])));
                setProxy(cursor.getString(cursor
						.getColumnIndex(MMS_COLUMNS[2])));
				port = -1;

				if (hasProxy()) {
                    found = true;
					String s = cursor.getString(cursor
							.getColumnIndex(MMS_COLUMNS[3]));
                    try {
						// Integer.parseInt throws NumberFormatException for null as well as
						// non-numeric text, so a missing port is logged as a warning and port
						// stays -1.
						port = Integer.parseInt(s);
					} catch (NumberFormatException e) {
                        if (TextUtils.isEmpty(s)) {
                            Loger.w(TAG, "mms port not set!");
                        } else {
                            Loger.e(TAG, "Bad port number format: " + s, e);
                        }
                    }
                } else {
                    setProxy(cursor.getString(cursor
							.getColumnIndex(MMS_COLUMNS[4])));
					if (hasProxy()) {
                        found = true;
						String s = cursor.getString(cursor
								.getColumnIndex(MMS_COLUMNS[5]));
                        try {
							port = Integer.parseInt(s);
						} catch (NumberFormatException e) {
                            if (TextUtils.isEmpty(s)) {
                                Loger.w(TAG, "mms port not set!");
                            } else {
                                Loger.e(TAG, "Bad port number format: " + s, e);
                            }
                        }
                    } else {
                        // With neither proxy column set, the row still counts as found, with no
                        // proxy and port -1.
                        found = true;
                    }
                }

            }

            // found is never reset inside the loop, so once a row matches, each later row visited
            // is logged too; the loop continues only while mmsc is still empty.
            if (found) {
                resolved = true;
                try {
					logValidApn(cursor);
                } catch (Throwable e) {
                    Loger.e(TAG, "print apn error", e);
                }
            }
        }
        // A matching row with an empty mmsc is logged as an error but still returns false, letting
        // the chain move on.
        if (resolved && !TextUtils.isEmpty(mmsc)) {
            return true;
        } else if (resolved && TextUtils.isEmpty(mmsc)) {
            Loger.e(TAG, "TransactionSettings: APN found but MMSC NULL");
		}
		return false;
	}

    /**
     * Dumps every column of the current row, with the column count first, as "name:value|" pairs
     * for diagnostics.
     */
    private void logValidApn(Cursor cursor) {
		StringBuilder builder = new StringBuilder();
		builder.append("Saw Valid APN: ").append(cursor.getColumnCount()).append("|");
		for (String s : cursor.getColumnNames()) {
			builder.append(s).append(":")
					.append(cursor.getString(cursor.getColumnIndex(s)))
					.append("|");
        }
		Loger.i(TAG, builder.toString());
	}

    /**
     * Reads the user's manual MMS settings from the default SharedPreferences, using the "_sim2"
     * keys when simId equals the second SIM's id. It returns true only when the enable flag is on
     * and the saved mmsc is non-empty. An empty or non-numeric port becomes -1. When the flag is
     * on but mmsc is empty, nothing is logged and mmsc is left empty.
     */
    public boolean findApnFromConfig() {
        String pref_used = "pref_key_used_mms_apn_setting";
        String pref_mmsc = "pref_key_mmsc_mms_apn_setting";
        String pref_proxy = "pref_key_proxy_mms_apn_setting";
        String pref_port = "pref_key_port_mms_apn_setting";
        if (DualSimUtil.getSubIdColumn()) {
            if (DualSimUtil.getInstance().getSim2Id() == simId) {
                pref_used = "pref_key_used_mms_apn_setting_sim2";
                pref_mmsc = "pref_key_mmsc_mms_apn_setting_sim2";
                pref_proxy = "pref_key_proxy_mms_apn_setting_sim2";
                pref_port = "pref_key_port_mms_apn_setting_sim2";
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean used = prefs.getBoolean(pref_used, false);
        if (used) {
            setMmsc(prefs.getString(pref_mmsc, ""));
            if (TextUtils.isEmpty(mmsc)) {
                used = false;
            } else {
                String proxy = prefs.getString(pref_proxy, "");
                setProxy(proxy);
                try {
                    String sp = prefs.getString(pref_port, "-1");
                    if (TextUtils.isEmpty(sp)) {
                        this.port = -1;
                    } else {
                        this.port = Integer.parseInt(sp);
                    }

                } catch (NumberFormatException e) {
                    this.port = -1;
                }

                apnType = APN_2;
                Loger.i(TAG, "findApnFromConfig fount "
                        + getCurrentApn().toString());
            }
        } else {
            Loger.i(TAG, "findApnFromConfig not fount");
        }
		return used;
	}

    /**
     * Uses saved header parameters if any, else defaults. Clearing triedHttpParams means every
     * header set is tried again on each newly chosen APN.
     */
    private void loadHttpParams() {
		if (!fillHttpParamsFromPreference()) {
            fillHttpParamsFromDefault();
        }
		triedHttpParams.clear();
    }

    /**
     * Saved parameters are marked HTTP_PARAM_USED, so adjustHttpParams tries the defaults next.
     */
    private boolean fillHttpParamsFromPreference() {
		boolean filled = false;
		HttpParams p = ApnPreferences.getSavedHttpParams(context);
		if (p != null) {
			httpParams = p;
			httpParamsType = HTTP_PARAM_USED;
            Loger.i(TAG, "fillHttpParamsFromPreference "
                    + httpParams.toString());
			filled = true;

		}

		return filled;
    }

    /**
     * Always succeeds; the default set carries no line-number header template.
     */
    private boolean fillHttpParamsFromDefault() {
	    httpParams = new HttpParams();
	    httpParams.setUserAgent(MmsConfig.getUserAgent());
	    httpParams.setUaProfHeader(MmsConfig.getUaProfHeader());
	    httpParams.setUaProfUrl(MmsConfig.getUaProfUrl());
	    httpParams.setLine1Node(null);
	    httpParamsType = HTTP_PARAM_DEFAULT;
	    Loger.i(TAG, "fillHttpParamsFromDefault " + httpParams.toString());
	    return true;
    }

    /**
     * Applies only when the country ISO is empty or "US". It sets a fixed User-Agent, profile
     * header and profile URL, plus a "|"-separated list of header:value templates that share the
     * ##LINE1## token; returns false elsewhere so the chain moves on.
     */
    private boolean fillHttpParamsFromAllAuth() {
        boolean ret = false;
        String country = PhoneNumberHelper.getCountryIso(context);
        if (TextUtils.isEmpty(country) || "US".equals(country)) {
            ret = true;
          httpParams = new HttpParams();
          httpParams.setUserAgent("Android-Mms/2.0");
          httpParams.setUaProfHeader("x-wap-profile");
          httpParams.setUaProfUrl("http://www.google.com/oha/rdf/ua-profile-kila.xml");
          httpParams.setLine1Node("X-DEVICE-MIN:1##LINE1##|X-metropcs-MDN:##LINE1##|x-pcs-mdn:##LINE1##|X-SPRINT-MDN:1##LINE1##|X-Cricket-MDN:1##LINE1##|X_VZW_MDN:1##LINE1##|x-up-calling-line-id:##LINE1##|x-vzw-mdn:##LINE1##|X-MDN:##LINE1##|X-CS3G-MDN:##LINE1##");
          httpParamsType = HTTP_PARAM_ALL_AUTH;
          Loger.i(TAG, "fillHttpParamsFromAllAuth " + httpParams.toString());
        }
        return ret;
    }

    /**
     * Checks devices in order and the first match wins. Two branches copy the stock MMS app's
     * agent and profile; they differ only in the line-number header template.
     */
    private boolean fillHttpParamsFromSpecial() {
        boolean ret = false;
        if (DeviceUtils.isLgMs770()) {
            ret = true;
            httpParams = new HttpParams();
            httpParams.setUserAgent("LG-MS770");
            httpParams.setUaProfHeader("Profile");
            httpParams.setUaProfUrl("http://uaprof.metropcs.net/UAProf/LG-MS770.xml");
            httpParams.setLine1Node("X-DEVICE-MIN:1##LINE1##");
        } else if (DeviceUtils.isMetroPcs(context)) {
            ret = true;
            httpParams = new HttpParams();
            httpParams.setUserAgent(StockMmsConfig.getInstance().getUserAgent());
            httpParams.setUaProfHeader(StockMmsConfig.getInstance().getUaProfHeader());
            httpParams.setUaProfUrl(StockMmsConfig.getInstance().getUaProfUrl());
            httpParams.setLine1Node("X-DEVICE-MIN:1##LINE1##");
        } else if (DeviceUtils.hasSystemMmsProperties()) {
            ret = true;
            httpParams = new HttpParams();
            httpParams.setUserAgent(StockMmsConfig.getInstance().getUserAgent());
            httpParams.setUaProfHeader(StockMmsConfig.getInstance().getUaProfHeader());
            httpParams.setUaProfUrl(StockMmsConfig.getInstance().getUaProfUrl());
            httpParams.setLine1Node("x-pcs-mdn:##LINE1##");
        }
        if (ret) {
            httpParamsType = HTTP_PARAM_SPECIAL;
            Loger.i(TAG, "fillHttpParamsFromSpecial " + httpParams.toString());
		}

        return ret;
    }
	
	/**
	 * Succeeds only when a line-number template is configured, pairing it with the default agent
	 * and profile values.
	 */
	private boolean fillHttpParamsFromLocal() {
            boolean ret = false;
        String line1Format = MmsConfig.getLine1Template();
            if (line1Format != null) {
                ret = true;
                httpParams = new HttpParams();
            httpParams.setUserAgent(MmsConfig.getUserAgent());
            httpParams.setUaProfHeader(MmsConfig.getUaProfHeader());
            httpParams.setUaProfUrl(MmsConfig.getUaProfUrl());
                httpParams.setLine1Node(line1Format);
                httpParamsType = HTTP_PARAM_LOCAL;
            Loger.i(TAG, "fillHttpParamFromLocal " + httpParams.toString());
            }
            return ret;
        }

    /**
     * Always succeeds, using the stock MMS app's values. If the stock line-number key differs from
     * the app's placeholder, every occurrence of the key is replaced, so the template uses the
     * same placeholder as the other sets. A blank node or key leaves the line-number node unset.
     */
    private boolean fillHttpParamsFromStockMms() {
        httpParams = new HttpParams();
        httpParams.setUserAgent(StockMmsConfig.getInstance().getUserAgent());
        httpParams.setUaProfHeader(StockMmsConfig.getInstance().getUaProfHeader());
        httpParams.setUaProfUrl(StockMmsConfig.getInstance().getUaProfUrl());
        String line1_node = StockMmsConfig.getInstance().getLine1Node();
        String line1_key = StockMmsConfig.getInstance().getLine1Key();
        if (!TextUtils.isEmpty(line1_node) && !TextUtils.isEmpty(line1_key)) {
            if (!line1_key.equals(MmsConfig.getLine1Placeholder())) {
                line1_node = line1_node.replace(line1_key,
                        MmsConfig.getLine1Placeholder());
            }
            httpParams.setLine1Node(line1_node);
        }
        httpParamsType = HTTP_PARAM_STK;
        Loger.i(TAG, "fillHttpParamFromStockMms " + httpParams.toString());
        return true;
    }
    public String getMmsc() {
		return mmsc;
    }
    
    public String getProxy() {
		// Returns "" instead of null, so callers can concatenate or compare without a null check.
		return null == proxy ? "" : proxy;
    }
    
    public int getPort() {
		return port;
    }

    public int getParamsType() {
		return httpParamsType;
    }
    
    /**
     * A proxy made only of whitespace counts as no proxy.
     */
    public boolean hasProxy() {
		return (proxy != null) && (proxy.trim().length() != 0);
    }

    /**
     * An empty type list matches any request. Otherwise the list is split on commas and each entry
     * is compared exactly, so "default,mms" matches "mms" and "supl" does not. "*" matches any
     * type.
     */
    private static boolean matchesApnType(String apnTypeList, String requestedType) {
		/*
		* If APN type is unspecified, assume APN_TYPE_ALL.
		*/

		if (TextUtils.isEmpty(apnTypeList)) {
            return true;
        }

		for (String s : apnTypeList.split(TERMINATOR)) {
			if (s.equals("*") || s.equals(requestedType)) {
                return true;
            }
        }
		return false;
    }

    public int getSimId() {
		return simId;
    }

    public String getApnName() {
        return apnName;
    }

    public void setViaWifi(boolean viaWifi) {
        this.viaWifi = viaWifi;
    }

    public boolean isViaWifi() {
        return viaWifi;
    }

    /**
     * The result decides whether retryApn triggers the retry or SMS-split switchers, which run
     * only off Wi-Fi.
     */
    public void refreshViaWifi(Context context) {
        if (AddressUtil.isConnectedViaWifiOrWimax(context)) {
            Loger.i(TAG, "refreshViaWifiOrWimax true");
            setViaWifi(true);
        } else {
            Loger.i(TAG, "refreshViaWifiOrWimax false");
            setViaWifi(false);
        }
    }

    /**
     * Example: created at time T, so any call at T+60000 ms or later reports a timeout.
     */
    private boolean isRetryTimeout() {
        return (System.currentTimeMillis() - startTime >= timeoutMillis);
    }

    /**
     * Header sets are exhausted on the current APN before the APN changes, and a new APN resets
     * the header chain through loadHttpParams. The switchers run only when another attempt exists
     * and the device is not on Wi-Fi; the retry switch takes precedence over SMS splitting.
     * retryCount grows only on a successful advance, so the 60th advance reports and returns false
     * instead of retrying.
     */
    public synchronized boolean retryApn() {
        if (isRetryTimeout()) {
            return false;
        }

        boolean hasNext = false;
        if (adjustHttpParams()) {
            hasNext = true;
        } else {
            hasNext = adjustApn();
        }
        if (hasNext && !isViaWifi()) {
            if (MmsConfig.isRetrySwitchEnabled(context)) {
                RetrySwitcher.onRetry(context);
            } else if (MmsConfig.isSmsSplitAllowed(context)) {
                SmsSplitSwitcher.onRetry(context);
            }
        }
        if (hasNext) {
            retryCount = retryCount + 1;
            if (retryCount >= 60) {
                StatisticsUploader.upload("mms_retry_too_many", String.valueOf(apnType));
                return false;
            }
        }
        return hasNext;
    }

    /**
     * Records the current settings as tried, then uses switch fall-through: the case for the
     * current source tries the next source in resolveApn's order. Example: apnType APN_3 starts at
     * DbByName and, if that fails or repeats, continues down. A source that finds an already-tried
     * setting falls through too. On success the header chain is reloaded for the new APN.
     */
    private boolean adjustApn() {
        boolean hasNext = true;
        Loger.i(TAG, "------adjustApn found type:" + apnType);
        ApnSetting current = getCurrentApn();
        if (!containsApn(current)) {
            triedApns.add(current);
        }
        // 从当前类型之后的查询方式开始依次向下尝试
        switch(apnType) {
            // Nothing matched during construction, so the chain restarts at the user-config
            // lookup.
            case 0:
                if (findApnFromConfig()) {
                    if (!containsApn(getCurrentApn())) {
                        loadHttpParams();
                        break;
                    }
                }
            case APN_2:
                if (findApnFromSystemProperties()) {
                    if (!containsApn(getCurrentApn())) {
                        loadHttpParams();
                        break;
                    }
                }
            case APN_12:
                if (findApnFromPreference()) {
                    if (!containsApn(getCurrentApn())) {
                        loadHttpParams();
                        break;
                    }
                }
            case APN_1:
                if (findApnFromDbExact()) {
                    if (!containsApn(getCurrentApn())) {
                        loadHttpParams();
                        break;
                    }
                }
            case APN_3:
                if (!queryFailed) {
                    if (findApnFromDbByName()) {
                        if (!containsApn(getCurrentApn())) {
                            loadHttpParams();
                            break;
                        }
                    }
                }
            case APN_4:
                if (!queryFailed) {
                    if (findApnFromDbAll()) {
                        if (!containsApn(getCurrentApn())) {
                            loadHttpParams();
                            break;
                        }
                    }
                }
            case APN_5:
                if (!queryFailed) {
                    if (findApnFromDbNumeric()) {
                        if (!containsApn(getCurrentApn())) {
                            loadHttpParams();
                            break;
                        }
                    }
                }
            // Unlike resolveApn, the local APN here follows the numeric query whatever the state
            // of queryFailed.
            case APN_6:
                if (findApnFromLocal()) {
                    if (!containsApn(getCurrentApn())) {
                        loadHttpParams();
                        break;
                    }
                }
            case APN_7:
            case APN_8:
                // Keeps pulling carriers.conf entries until one has not been tried or the list
                // runs out. It returns directly because the loop, not the switch, handles success.
                while (findFromCarriersConf()) {
                    if (!containsApn(getCurrentApn())) {
                        loadHttpParams();
                        return hasNext;
                    }
                }
                if (findFromOperConf()) {
                    if (!containsApn(getCurrentApn())) {
                        loadHttpParams();
                        break;
                    }
                }
            case APN_9:
                if (findApnFromXml()) {
                    if (!containsApn(getCurrentApn())) {
                        loadHttpParams();
                        break;
                    }
                }
            case APN_10:
                if (!queryFailed) {
                    if (findApnFromDbAnyMmsc()) {
                        if (!containsApn(getCurrentApn())) {
                            loadHttpParams();
                            break;
                        }
                    }
                }
            case APN_11:
            // Ends the chain at the country source. Because countryParams advances on each call,
            // later retries from APN_13 can still yield further candidates.
            case APN_13:
                if (findApnFromCountry()) {
                    if (!containsApn(getCurrentApn())) {
                        loadHttpParams();
                        break;
                    }
                }
            // Reached by fall-through when every later source failed or repeated a tried setting,
            // and directly for any unlisted type.
            default:
                hasNext = false;
                break;
        }
        return hasNext;
    }

    /**
     * Records the current header set as tried, except when the APN came from the saved preference
     * with saved headers (1 and 0 equal APN_1 and HTTP_PARAM_USED). It then falls through to the
     * next set. A fill whose result repeats a tried set keeps going. The fill methods overwrite
     * httpParams even when the result is then rejected. Once the chain is exhausted,
     * httpParamsType stays HTTP_PARAM_STK and later calls return false at once until
     * loadHttpParams resets it.
     */
    private boolean adjustHttpParams() {
        boolean hasNext = true;
        Loger.i(TAG, "++++++adjustHttpParams type:" + httpParamsType);
        if (!isHttpParamsTried() && !(apnType == 1 && httpParamsType == 0)) {
            triedHttpParams.add(httpParams);
        }

        // 从当前类型之后的参数开始依次向下尝试
        switch (httpParamsType) {
            case HTTP_PARAM_USED:
                if (fillHttpParamsFromDefault()) {
                    if (!isHttpParamsTried()) {
                        break;
                    }
                }
            // Order after defaults: all-auth, then device-specific, then local template, then
            // stock MMS values.
            case HTTP_PARAM_DEFAULT:
                if (fillHttpParamsFromAllAuth()) {
                    if (!isHttpParamsTried()) {
                        break;
                    }
                }
            case HTTP_PARAM_ALL_AUTH:
                if (fillHttpParamsFromSpecial()) {
                    if (!isHttpParamsTried()) {
                        break;
                    }
                }
            case HTTP_PARAM_SPECIAL:
                if (fillHttpParamsFromLocal()) {
                    if (!isHttpParamsTried()) {
                        break;
                    }
                }
            case HTTP_PARAM_LOCAL:
                if (fillHttpParamsFromStockMms()) {
                    if (!isHttpParamsTried()) {
                        break;
                    }
                }
            default:
                hasNext = false;
        }
        return hasNext;
    }

    /**
     * 判断当前的apn是否已经进行过尝试
     * @param current
     * @return 如果triedApns中已经有了，返回true；否则返回false
     */
    private boolean containsApn(ApnSetting current) {
        // Equality depends on ApnSetting.equals over snapshots built by getCurrentApn.
        boolean tried = false;
        Iterator i = triedApns.iterator();
        while (i.hasNext()) {
            ApnSetting apn = (ApnSetting) i.next();
            if (current.equals(apn)) {
                tried =  true;
                break;
            }
        }
        return tried;
    }

    private boolean isHttpParamsTried() {
        // A null set counts as tried, so the fall-through chain treats it as a repeat and moves
        // on.
        if (httpParams == null) {
            return true;
        }

        Iterator i = triedHttpParams.iterator();
        while (i.hasNext()) {
            HttpParams tried = (HttpParams) i.next();
            if (httpParams.equals(tried)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new snapshot on each call, so later field changes do not alter entries stored in
     * triedApns. The port is stored as text, with -1 becoming "-1".
     */
    public ApnSetting getCurrentApn() {
        ApnSetting current = new ApnSetting();
        current.setMmsc(mmsc);
        current.setProxy(proxy);
        String p = String.valueOf(port);
        current.setPort(p);
        return current;
    }

    public HttpParams getHttpParams() {
        // The constructor already loads parameters through resolveApn; this only covers a null
        // value.
        if (httpParams == null) {
            loadHttpParams();
        }
        return httpParams;
    }

    private void setMmsc(String mmsc) {
        // Lookups that go through this setter store the normalized form; the fixed values in
        // findApnFromSystemProperties are assigned directly and skip it.
        this.mmsc = AddressUtil.normalize(mmsc);
    }

    private void setProxy(String proxy) {
        this.proxy = AddressUtil.normalize(proxy);
    }

    @Override
    public String toString() {
        return "mmsc:" + mmsc + ",proxy:" + proxy + ",port:" + port;
    }

    /**
     * Log tag shared by every Loger call in this class.
     */
    static final String TAG = "Transaction";
}
