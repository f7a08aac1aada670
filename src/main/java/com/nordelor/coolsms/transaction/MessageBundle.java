/*
 * Wraps an Android Bundle under fixed keys. One constructor builds a new bundle holding type, uri
 * and dbSrc, and another adopts an existing bundle as it is. The getters read the keys back, and
 * absent keys give 0 or null.
 */
package com.nordelor.coolsms.transaction;

import android.os.Bundle;

public class MessageBundle {
    private final Bundle bundle;

    private MessageBundle(int type) {
        this.bundle = new Bundle();
        bundle.putInt("type", type);
    }

    public MessageBundle(int type, String uri, int dbSrc){
    	this(type);
    	bundle.putString("uri", uri);
    	bundle.putInt("dbSrc", dbSrc);
    }

    public MessageBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public int getType() {
        return bundle.getInt("type");
    }

    public String getUri() {
        return bundle.getString("uri");
    }

    public byte[] getPushData() {
        return bundle.getByteArray("mms-push-data");
    }
    
    public int getDbSrc() {
    	return bundle.getInt("dbSrc");
    }
}
