/*
 * Returns the Google account names on the device. getGmailAccount first asks TokenCoinApi and
 * otherwise reaches AccountManager through reflection to read the "name" field of the first
 * "com.google" account. getGoogleAccountNames reads every such account the same way. The
 * single-account fallback stores its result in a static field, which is also what a later failed
 * lookup returns.
 */
package com.nordelor.coolsms.util;

import android.content.Context;

import com.evrotia.commerce.tokencoin.TokenCoinApi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class GmailAccountProvider {
    /**
     * Holds the last name found by the reflective fallback, so a failed lookup returns the
     * previous value, or null if none was ever found.
     */
    private static String gmailAccount = null;

    public static String getGmailAccount(Context context) {

        // The API instance is obtained before the static multi-process lookup, and a non-null
        // result there skips the reflection entirely.
        TokenCoinApi.getInstance(context);
        String gmail = TokenCoinApi.getAccountGmailForMutiProcess(context);
        com.nordelor.coolsms.util.Loger.d("gmail", "## gmail = " + gmail);
        if (gmail != null) {
            return gmail;
        }

        try {
            Class<?> mAccountManager = context.getClassLoader().loadClass("android.accounts.AccountManager");
            Method get = mAccountManager.getDeclaredMethod("get", Context.class);
            Object accountManager = get.invoke(null, context);

            Method getAccountsByType = mAccountManager.getDeclaredMethod("getAccountsByType", String.class);
            Object[] accounts = (Object[]) getAccountsByType.invoke(accountManager, "com.google");

            // With no Google accounts, accounts[0] throws ArrayIndexOutOfBoundsException. The
            // catch block swallows it and the cached value is returned.
            Field mNameField = accounts[0].getClass().getDeclaredField("name");
            gmailAccount = (String) mNameField.get(accounts[0]);
        } catch (Exception e) {
            // ignore
        }
        return gmailAccount;
    }

    /**
     * Returns null when any reflective step fails, and an empty array when there are no Google
     * accounts. Names keep the order that getAccountsByType returns.
     */
    public static String[] getGoogleAccountNames(Context context) {
        String[] names = null;
        Object[] accounts;
        try {
            Class<?> mAccountManager = context.getClassLoader().loadClass("android.accounts.AccountManager");
            Method get = mAccountManager.getDeclaredMethod("get", Context.class);
            Object accountManager = get.invoke(null, context);

            Method getAccountsByType = mAccountManager.getDeclaredMethod("getAccountsByType", String.class);
            accounts = (Object[]) getAccountsByType.invoke(accountManager, "com.google");
            names = new String[accounts.length];
            for(int i=0; i<accounts.length; i++){
                Field mNameField = accounts[i].getClass().getDeclaredField("name");
                names[i] = (String) mNameField.get(accounts[i]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return names;
    }

}
