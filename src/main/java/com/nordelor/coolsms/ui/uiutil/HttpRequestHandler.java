/*
 * Runs HTTP GET requests on a background thread and delivers the bodies back on this handler's own
 * looper. Each instance starts an "httpRequest" HandlerThread with a WorkerHandler on it. The
 * start methods post a RequestMessage to the worker, with the caller's type as what and the kind
 * of request as arg1. The worker fetches the URL, stores the bytes in that same RequestMessage and
 * posts it back here. handleMessage() then calls the onResult overload that matches arg1.
 */
package com.nordelor.coolsms.ui.uiutil;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.nordelor.coolsms.net.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpRequestHandler extends Handler{

    /**
     * Looper of the worker thread, not of this handler. stopHttpRequest() quits it and sets it to
     * null, so a second call does nothing.
     */
    private Looper looper;
    private WorkerHandler workerHandler;

    /**
     * The Handler superclass binds to the constructing thread's looper, so replies arrive on that
     * thread; that thread must have a looper.
     */
    public HttpRequestHandler() {
        HandlerThread handlerThread = new HandlerThread("httpRequest");
        handlerThread.start();
        looper = handlerThread.getLooper();
        workerHandler = new WorkerHandler(looper);
    }
    /**
     * Replies come on the given looper, while requests still run on a new worker thread of their
     * own.
     */
    public HttpRequestHandler(Looper looper){
        super(looper);
        HandlerThread handlerThread = new HandlerThread("httpRequest");
        handlerThread.start();
        this.looper = handlerThread.getLooper();
        workerHandler = new WorkerHandler(this.looper);
    }

    /**
     * arg1 1 marks a plain request, answered by onResult(type, data); type travels as what and
     * comes back unchanged.
     */
    public void startUrlRequest(int type, String url){
        RequestMessage rm = new RequestMessage();
        rm.url = url;
        rm.replyTo = this;
        Message msg = workerHandler.obtainMessage(type);
        msg.obj = rm;
        msg.arg1 = 1;

        workerHandler.sendMessage(msg);
    }

    public void startDownload(int type, String url, String filepath){
        RequestMessage rm = new RequestMessage();
        rm.url = url +"/"+ filepath;
        rm.replyTo = this;
        rm.path = filepath;
        Message msg = workerHandler.obtainMessage(type);
        msg.obj = rm;
        msg.arg1 = 2;

        workerHandler.sendMessage(msg);
    }

    /**
     * Like startDownload, but the URL is fetched as given; filepath only travels back with the
     * reply.
     */
    public void startDownloadPic(int type, String url, String filepath){
        RequestMessage rm = new RequestMessage();
        rm.url = url;
        rm.replyTo = this;
        rm.path = filepath;
        Message msg = workerHandler.obtainMessage(type);
        msg.obj = rm;
        msg.arg1 = 2;

        workerHandler.sendMessage(msg);
    }

    /**
     * Quitting the worker looper drops requests still queued, and requests sent after this are
     * never run.
     */
    public void stopHttpRequest(){
        if(looper != null){
            looper.quit();
            looper = null;
        }
    }

    /**
     * Runs on this handler's looper and dispatches each reply by arg1 to the matching onResult
     * overload; other arg1 values are ignored.
     */
    public void handleMessage(Message msg){
        if (msg != null){
            switch (msg.arg1){
                case 1:
                    RequestMessage rm = (RequestMessage) msg.obj;
                    onResult(msg.what,rm.data);
    				break;
                case 2:
                    RequestMessage rm2 = (RequestMessage) msg.obj;
                    onResult(msg.what, rm2.path, rm2.data);
    				break;
            }
        }
    }

    /**
     * Hooks for subclasses, empty here. data is null when the status was not 200 or the fetch
     * threw.
     */
    protected void onResult(int type, String path, byte[] data){  }
    protected void onResult(int type, byte[] data){  }

    public class WorkerHandler extends Handler{

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the worker thread, so the blocking fetch does not hold up the reply thread. The
         * reply keeps the request's what and arg1, and nothing is sent when replyTo is null.
         */
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.arg1){
				case 1: {
					RequestMessage rm = (RequestMessage) msg.obj;
					byte[] buffer = fetch(rm.url);
					
					if (rm.replyTo != null) {
						Message reply = rm.replyTo.obtainMessage(msg.what);
						rm.data = buffer;
						reply.obj = rm;
						reply.arg1 = 1;
						rm.replyTo.sendMessage(reply);
					}
					break;
				}
				case 2: {
					RequestMessage rm = (RequestMessage) msg.obj;
					byte[] buffer = fetch(rm.url);
					
					if (rm.replyTo != null) {
						Message reply = rm.replyTo.obtainMessage(msg.what);
						rm.data = buffer;
						reply.obj = rm;
						reply.arg1 = 2;
						rm.replyTo.sendMessage(reply);
					}
					break;
				}
				}
            }
        }

        /**
         * Returns the whole body only for status 200; any other status, exception or Error gives
         * null. The body is read 64 bytes at a time. A new client is created on each call, and the
         * finally block closes both streams and shuts down the client's connection manager.
         */
        private byte[] fetch(String URL) {
            HttpClient httpClient = null;
            InputStream in = null;
            ByteArrayOutputStream out = null;

            byte[] arrayOfByte = null;
            try {
                HttpResponse httpResponse;
				HttpGet httpGet = NetworkUtil.createHttpGet(URL);
				httpClient = new DefaultHttpClient();
				httpResponse = httpClient.execute(httpGet);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    in = httpResponse.getEntity().getContent();
                    out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[64];
                    while (true) {
                        int count = in.read(buffer);
                        if (count == -1) break;
                        out.write(buffer,0,count);
                    }
                    out.flush();
                    arrayOfByte = out.toByteArray();
                    int res = httpResponse.getStatusLine().getStatusCode();
                    if (res == HttpStatus.SC_REQUEST_TIMEOUT){
                        arrayOfByte = null;
                    }
                }
            } catch (ClientProtocolException e) {

            }catch (IOException e){

            }catch (IndexOutOfBoundsException e){

            }catch (Exception e){

            }catch (Error e)
            {
            }finally {
                if(in != null)
                {
                    try {
                        in.close();
                    } catch (Exception e){}
                }
                if (out != null){
                    try {
                        out.close();
                    } catch (Exception e){}
                }
                if (httpClient != null){
                    try {
                        httpClient.getConnectionManager().shutdown();
                    } catch (Exception e){}
                }
            }
            return arrayOfByte;
        }
    }

    /**
     * One object serves both directions: the caller fills url, path and replyTo, and the worker
     * fills data before sending it back.
     */
    protected final static class RequestMessage {
        public String url;
        public byte[] data;
        public Handler replyTo;
        public String path;
    }
}
