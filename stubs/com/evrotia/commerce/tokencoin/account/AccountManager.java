/*
 * Stand-in for the coin SDK's AccountManager (outside code: sign-in, not rebuilt): the service
 * is not available, sign-in always fails and the account holds no coins.
 */
package com.evrotia.commerce.tokencoin.account;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AccountManager {

    public interface IAccountInfoListener {
        void onAccountInfoChanged(AccountInfo accountInfo);
    }

    public interface ILoginListener {
        void onLoginSuccess(AccountInfo accountInfo);

        void onLoginFail();
    }

    private static AccountManager sInstance;
    private final AccountInfo mAccountInfo = new AccountInfo();
    private final List<IAccountInfoListener> mListeners = new ArrayList<IAccountInfoListener>();

    public static synchronized AccountManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AccountManager();
        }
        return sInstance;
    }

    public void init() {
    }

    public boolean isAvaliable() {
        return false;
    }

    public AccountInfo getAccountInfo() {
        return mAccountInfo;
    }

    public void switchGmail(String gmail, boolean login, ILoginListener listener) {
        fail(listener);
    }

    public void login(boolean silent, Activity activity, boolean queryIntegral, ILoginListener listener) {
        fail(listener);
    }

    private void fail(final ILoginListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLoginFail();
            }
        });
    }

    public synchronized void addListener(IAccountInfoListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeListener(IAccountInfoListener listener) {
        mListeners.remove(listener);
    }
}
