/*
 * Contract for sending one stored message: send takes a timestamp and may throw MmsException.
 */
package com.nordelor.coolsms.transaction;

import com.nordelor.google.android.mms.MmsException;

public interface MessageSender {
    public boolean send(long timestamp) throws MmsException;
 }
