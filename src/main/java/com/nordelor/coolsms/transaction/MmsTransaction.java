/*
 * Base class for MMS transactions that hold a TransactionSettings, a SIM id and a
 * TransactionState, and that send or fetch PDUs over HTTP through PduHttpClient. Before each
 * request that is not made over Wi-Fi, sendPost and sendGet first ask ConnectivityManager for a
 * route to the proxy or to the URL host. If that first attempt throws, they fall back to a
 * reflective, address-based route request. Subclasses supply execute and getTransactionType. On
 * success, traceSuccess stores the APN and HTTP parameters in use through ApnStore and records a
 * success flag for the send or receive direction.
 */
package com.nordelor.coolsms.transaction;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.preference.CustomPreference;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.transaction.apn.ApnSetting;
import com.nordelor.coolsms.transaction.support.ApnStore;
import com.nordelor.coolsms.transaction.apn.HttpParams;
import com.nordelor.coolsms.util.AddressUtil;
import com.nordelor.coolsms.util.Loger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class MmsTransaction extends Transaction {

    /**
     * Cached reflective handle for ConnectivityManager.requestRouteToHostAddress. It is shared by
     * every instance and filled on the first call to establishRouteByAddress.
     */
    private static Class routeClass;
    private static Method routeMethod;

    protected TransactionState state;

    // Service Id
    private final int serviceId;

    // The http parameters
    protected TransactionSettings httpParameters;

    protected Context context;

    protected String body;

    //sim id
    protected int simId;

    public MmsTransaction(Context context, int serviceId,
                           TransactionSettings connectionSettings, int simId) {
        this.context = context;
        // Each transaction starts with its own state object at status 0 with no URI.
        this.state = new TransactionState();
        this.serviceId = serviceId;
        this.httpParameters = connectionSettings;
        this.simId = simId;
    }

    public TransactionState getState() {
    	
        return state;
    }

    /**
     * Two transactions match when they are the same runtime subclass and their bodies are equal.
     * this.body must be non-null, or the call throws NullPointerException.
     */
    public boolean isSameAs(MmsTransaction newTransaction) {
        return this.getClass().equals(newTransaction.getClass()) &&
                this.body.equals(newTransaction.body);
    }

    public int getServiceId() {
        return serviceId;
    }

    public TransactionSettings getHttpParameters() {
        return httpParameters;
    }
    /**
     * Update the current TransactionSettings
     */
    public void setHttpParameters(TransactionSettings settings) {
        httpParameters = settings;
    }

    public abstract int getTransactionType();

    public abstract void execute();

    /**
     * Only logs the direction and APN-source flags and changes no state.
     */
    public void traceError(final boolean send, final boolean isT9apnSettings) {
        Loger.i("Transaction", "traceError " + send + isT9apnSettings);
    }

    /**
     * Saves the APN settings first. It then writes the "seventh" marker to the send or receive
     * success key only when the marker is not already there, so the commit runs at most once per
     * direction while the marker stays. Any Exception, including one from saveApnSettings, is
     * swallowed, so this bookkeeping cannot turn a finished transaction into an error.
     */
    public void traceSuccess(final String recipients, final boolean send,
                             final boolean isT9apnSettings, final boolean getApnOk) {
        Loger.i("Transaction", "traceSucc " + send + " " + isT9apnSettings);
        try {
            saveApnSettings();
            CustomPreference preference = CustomPreference.getInstance(context);
            String succ = send ? preference.getString("pref_key_mms_send_succ", "")
                    : preference.getString("pref_key_mms_rcv_succ", "");
            if (!succ.equals("seventh")) {
                if (send) {
                    preference.putString("pref_key_mms_send_succ", "seventh");
                } else {
                    preference.putString("pref_key_mms_rcv_succ", "seventh");
                }
                preference.commit(context);
            }
            int paramsType = httpParameters.getParamsType();
            if (paramsType == 0) {
                paramsType = ApnStore.loadParamsType(context);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A helper method to send a PDU to network.
     */
    protected byte[] sendPdu(byte[] pdu) throws IOException {
    	// Sends to the MMSC of the current settings with token -1.
    	return sendPost(-1, pdu, httpParameters.getMmsc());
    }

    protected byte[] sendPdu(byte[] pdu, String url) throws IOException {
    	return sendPost(-1, pdu, url);
    }

    protected byte[] sendPdu(long token, byte[] pdu) throws IOException {

    	Loger.i("Transaction", "sendPdu httpParameters:"+httpParameters.getHttpParams());
        return sendPost(token, pdu, httpParameters.getMmsc());

    }

    /**
     * On mobile data a route must exist before the HTTP call. Any Throwable from establishRoute
     * triggers establishRouteByAddress, and an IOException from that fallback propagates, so no
     * request is made. Over Wi-Fi, routing is skipped. The request goes to PduHttpClient with
     * method code 1 and the proxy, port and HTTP parameters of the current settings.
     */
    protected byte[] sendPost(long token, byte[] pdu, String url) throws IOException {
    	if(!httpParameters.isViaWifi()) {
    	try {
        	establishRoute(url, httpParameters);
        } catch(Throwable t) {
        	establishRouteByAddress(url, httpParameters);
        }
    	}
        return PduHttpClient.execute(context, token, url, pdu, 1,
                httpParameters.hasProxy(), httpParameters.getProxy(), httpParameters.getPort(),
                httpParameters.getHttpParams());
    }

    /**
     * Uses the same routing as sendPost, but sends no body, uses token -1 and passes method code
     * 2.
     */
    protected byte[] sendGet(final String url) throws IOException {
    	if(!httpParameters.isViaWifi()) {
    	try {
    		establishRoute(url, httpParameters);
        } catch(Throwable t) {
        	establishRouteByAddress(url, httpParameters);
        }
    	}
        return PduHttpClient.execute(context, -1, url, null,
                2,
                httpParameters.hasProxy(), httpParameters.getProxy(), httpParameters.getPort(),
                httpParameters.getHttpParams());
    }

    /**
     * Resolves the proxy host, or the URL host when there is no proxy, to an int address through
     * resolveHost; -1 means the name did not resolve and ends in an IOException. With the
     * subscription-id column present, the route is requested through DualSimUtil for the settings'
     * SIM. Otherwise it uses requestRouteToHost with TYPE_MOBILE_MMS on API level 5 and above, or
     * TYPE_MOBILE below that. A false result from any of these throws IOException.
     */
    private void establishRoute(final String url,final TransactionSettings serviceSettings) throws IOException {
        // Set up a route to a host with MMSProxy.
    	final ConnectivityManager c = (ConnectivityManager)
    	context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (serviceSettings.hasProxy()) {
            String proxyHost = serviceSettings.getProxy();
            int hostInet = resolveHost(proxyHost);
            if (hostInet == -1) {
            	clearRoute(c, proxyHost, url);
                throw new IOException("Cannot establish route for proxy " + url + ": Unknown host");
            } else {
                // Route to host
            	if (DualSimUtil.getSubIdColumn()) {
					if (!DualSimUtil.getInstance().requestRoute(c, hostInet, 
									serviceSettings.getSimId())) {
						clearRoute(c, proxyHost, url);
						throw new IOException("Cannot establish route to proxy " + hostInet);
					}
				} else if (Build.VERSION.SDK_INT >= 5) {
					if (!c.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_MMS, hostInet)) {
						clearRoute(c, proxyHost, url);
						throw new IOException("Cannot establish route to proxy " + hostInet);
					}
				}
				else {
					if (!c.requestRouteToHost(ConnectivityManager.TYPE_MOBILE, hostInet)) {
						clearRoute(c, proxyHost, url);
						throw new IOException("Cannot establish route to proxy " + hostInet);
					}
				}
            }
        } else {
            Uri uri = Uri.parse(url);
            int hostInet = resolveHost(uri.getHost());
            if (hostInet == -1) {
                throw new IOException("Cannot establish route for url " + url + ": Unknown host");
            } else {
                // Route to host
            	if (DualSimUtil.getSubIdColumn()) {
					if (!DualSimUtil.getInstance().requestRoute(c, hostInet,
									serviceSettings.getSimId())) {
						clearRoute(c, uri.getHost(), url);
						throw new IOException("Cannot establish route to url " + url +" inet:"+hostInet);
					}
				} else if (Build.VERSION.SDK_INT >= 5) {
					if (!c.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_MMS, hostInet)) {
						clearRoute(c, uri.getHost(), url);
						throw new IOException("Cannot establish route to url " + url +" inet:"+hostInet);
					}
				}
				else {
					if (!c.requestRouteToHost(ConnectivityManager.TYPE_MOBILE, hostInet)) {
						clearRoute(c, uri.getHost(), url);
						throw new IOException("Cannot establish route to url " + url +" inet:"+hostInet);
					}
				}
            }
        }
    }

    /**
     * Fallback that resolves the host to an InetAddress and calls requestRouteToHostAddress by
     * reflection. Every failure inside is replaced by one generic IOException without its cause,
     * including the deliberate failure when the subscription-id column is present. The statistics
     * event is logged only when a route was granted.
     */
    private void establishRouteByAddress(final String url,final TransactionSettings serviceSettings) throws IOException{
    	try
    	{
			if (DualSimUtil.getSubIdColumn()) {
				throw new IOException("htc one do not try requestRouteToHostAddress");
			}
    		// routeClass is set before the method lookup. If getDeclaredMethod throws once, later
    		// calls skip the lookup and reach the null check below instead of retrying.
    		if(routeClass==null)
        	{
        		routeClass = ConnectivityManager.class;
        		routeMethod = routeClass.getDeclaredMethod("requestRouteToHostAddress", int.class,InetAddress.class);
        		routeMethod.setAccessible(true);
    		}

        	if(routeMethod == null)
        	{
        		throw new IOException("requestRouteToHostAddress method not found.");
        	}

	        ConnectivityManager c = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        if (serviceSettings.hasProxy()) {
	            String proxyHost = serviceSettings.getProxy();
	            InetAddress hostAddress;
	            try {
	            	hostAddress = InetAddress.getByName(proxyHost);
				} catch (UnknownHostException e) {
                	throw new IOException("Cannot establish route for " + url + ": Unknown proxy " + proxyHost);
				}
                // Route to host
            	if (Build.VERSION.SDK_INT >= 5) {
    	            // 2 and 0 are the values of ConnectivityManager.TYPE_MOBILE_MMS and
    	            // TYPE_MOBILE, passed as plain ints because the call is reflective.
    	            if(!((Boolean) routeMethod.invoke(c, 2,hostAddress))) {
    	            	clearRoute(c, proxyHost, url);
    	            	throw new IOException("Cannot establish route to proxy " + hostAddress);
    	            }
            	} else {
  	            if(!((Boolean) routeMethod.invoke(c, 0, hostAddress))) {
            		throw new IOException("Cannot establish route to proxy " + hostAddress);
    	            }
            	}

	        } else {
	            Uri uri = Uri.parse(url);
	            InetAddress hostAddress;

	            try {
	            	hostAddress = InetAddress.getByName(uri.getHost());
				} catch (UnknownHostException e) {
					throw new IOException("Cannot establish route for " + url + ": Unknown host");
				}
                // Route to host
            	if (Build.VERSION.SDK_INT >= 5) {
    	            if(!((Boolean) routeMethod.invoke(c, 2, hostAddress))) {
    	            	throw new IOException("Cannot establish route to proxy " + hostAddress);
    	            }
            	} else {
  	            	if(!((Boolean) routeMethod.invoke(c, 0, hostAddress))) {
  	            		throw new IOException("Cannot establish route to " + hostAddress + " for " + url);
  	            	}
            	}
	        }

    	}
    	catch(Throwable t)
    	{
    		final IOException e=new IOException("can not requestRouteToHostAddress");
    		throw e;
    	}
    	StatisticsUploader.logEvent("mms_retry_route_suc", "");
    }

    private void clearRoute(ConnectivityManager c,final String proxyHost,final String url) {
    }

    /**
     * Returns AddressUtil.toInetId of the address that InetAddress.getByName gives, or -1 when the
     * name does not resolve; establishRoute treats -1 as an unknown host.
     */
    public static int resolveHost(String hostname) {
        try {
            InetAddress addr = InetAddress.getByName(hostname);
            return AddressUtil.toInetId(addr);
        } catch(UnknownHostException e) {
            return -1;
        }
    }

    // format "<ClassName>: serviceId=<service Id>"
    @Override
    public String toString() {
        return this.getClass().getName() + ": serviceId=" + serviceId;
    }

	/**
	 * Returns the SIM id passed to the constructor, which is kept separately from
	 * httpParameters.getSimId(), the id used for routing and APN storage.
	 */
	public int getSubId() {
		return simId;
	}
    
    /**
     * Stores the APN of the current settings for their SIM only when it differs from the stored
     * one. The HTTP parameters, together with their params type, are stored only when they are
     * non-null and differ from the stored ones. getCurrentApn must not return null, since equals
     * is called on its result.
     */
    public void saveApnSettings() {
    	ApnSetting apnEntry = httpParameters.getCurrentApn();
    	ApnSetting savedApnEntry = ApnStore.loadApn(context, httpParameters.getSimId());
    	if(!apnEntry.equals(savedApnEntry)) {
    		ApnStore.saveApn(context, apnEntry, httpParameters.getSimId());
    	}
    	
    	HttpParams currentHttpParams = httpParameters.getHttpParams();
    	HttpParams savedHttpParams = ApnStore.loadHttpParams(context);
    	if(currentHttpParams != null && !currentHttpParams.equals(savedHttpParams)) {
    		ApnStore.saveHttpParams(context, currentHttpParams, httpParameters.getParamsType());
    	}
    	
    	// Without the subscription-id column, and only when the "pref_key_used_mms_apn_setting"
    	// preference is on, the APN's MMSC, proxy and port are copied into the default
    	// SharedPreferences.
    	if (!DualSimUtil.getSubIdColumn()) {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        	if(prefs.getBoolean("pref_key_used_mms_apn_setting", false)) {
        		String mmsc = apnEntry.getMmsc();
        		String proxy = apnEntry.getProxy();
        		String port = apnEntry.getPort();
        		
        		// Blanking cascades down the fields. A missing MMSC clears all three, a missing
        		// proxy clears proxy and port, and a null or "-1" port becomes empty. For example,
        		// MMSC "m", proxy null and port "8080" are stored as "m", "", "".
        		if(null == mmsc) {
        			mmsc = "";
        			proxy = "";
        			port = "";
        		}
        		if(null == proxy) {
        			proxy = "";
        			port = "";
        		}
        		if(null == port || "-1".equals(port)) {
        			port = "";
        		}
        		
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.putString("pref_key_mmsc_mms_apn_setting", mmsc);
        		editor.putString("pref_key_proxy_mms_apn_setting", proxy);
        		editor.putString("pref_key_port_mms_apn_setting", port);
        		editor.commit();
        	}
    	}
    }
}
