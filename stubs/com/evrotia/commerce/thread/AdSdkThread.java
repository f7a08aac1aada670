/*
 * Stand-in for the commerce SDK's AdSdkThread (outside code): a named background thread.
 */
package com.evrotia.commerce.thread;

public class AdSdkThread extends Thread {

    public AdSdkThread(Runnable runnable) {
        super(runnable, "AdSdkThread");
    }
}
