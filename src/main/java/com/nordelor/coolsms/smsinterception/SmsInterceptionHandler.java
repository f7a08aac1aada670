/*
 * Runs intercepted-SMS database work off the calling thread and delivers the results on the thread
 * whose looper this handler was created with. Each public request posts a message to WorkerHandler
 * on a dedicated HandlerThread, with the caller's token as what and an operation code in arg1: 1
 * for query, 2 for delete all, 3 for delete by ids. The worker calls SmsInterceptionManager, then
 * posts a reply with the same what and arg1 to the outer handler. The outer handleMessage
 * dispatches that reply to onQueryResult or onDeleteComplete, which subclasses override. After
 * close stops the worker looper, requests are no longer processed.
 */
package com.nordelor.coolsms.smsinterception;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public class SmsInterceptionHandler extends Handler
{
    private Looper mLooper;
    private WorkerHandler workerHandler;
    
    public SmsInterceptionHandler()
    {
        HandlerThread handlerThread = new HandlerThread("httpRequest");
        handlerThread.start();
        
        // getLooper blocks until the new thread has prepared its looper, so the worker handler can
        // be bound right away.
        mLooper = handlerThread.getLooper();
        workerHandler = new WorkerHandler(mLooper);
    }
    
    public void getInterceptedSmsQuery(int token)
    {
        // The token becomes msg.what and comes back unchanged in the reply, so a caller can match
        // results to requests.
        Message result = workerHandler.obtainMessage(token);
        result.arg1 = 1;
        workerHandler.sendMessage(result);
    }
    
    public void deleteInterceptedSms(int token, ArrayList ids) {
        Message result = workerHandler.obtainMessage(token);
        result.arg1 = 3;
        // The list is read later on the worker thread, and its elements are unboxed as long ids
        // there, so the caller should not change it after this call.
        result.obj = ids;
        workerHandler.sendMessage(result);
    }
    
    public void deleteAllInterceptedSms(int token) {
        Message result = workerHandler.obtainMessage(token);
        result.arg1 = 2;
        workerHandler.sendMessage(result);
    }
    
    /**
     * Called on this handler's thread with the cursor from queryInterceptedSms, which is null if
     * that query threw. Nothing else closes the cursor, so the override must close it.
     */
    protected void onQueryResult(int what, Cursor cursor)
    {
        
    }
    
    /**
     * Both delete paths (arg1 2 and 3) end here, so an override can tell them apart only by the
     * token in what.
     */
    protected void onDeleteComplete(int what)
    {
        
    }

    public void close()
    {
        if (mLooper != null)
        {
            // quit discards pending messages, so requests still queued are dropped and their
            // callbacks never fire.
            mLooper.quit();
            mLooper = null;
        }
    }

    @Override
    public void handleMessage(Message msg)
    {
        if (msg != null)
        {
            // arg1 carries the operation code that the worker echoes back, and codes other than 1
            // to 3 are ignored.
            switch (msg.arg1)
            {
            case 1:
                Cursor cursor = (Cursor)msg.obj;
                onQueryResult(msg.what, cursor);
                break;
            case 2:
                onDeleteComplete(msg.what);
                break;
            case 3:
                onDeleteComplete(msg.what);
                break;
            }
        }
    }
    
    public class WorkerHandler extends Handler
    {
        public WorkerHandler(Looper mLooper)
        {
            super(mLooper);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
           if (msg != null)
           {
               switch (msg.arg1)
               {
               case 1:
                   // Runs the query on the worker thread and passes the open cursor across threads
                   // in obj.
                   Cursor cursor = SmsInterceptionManager.getInstance().queryInterceptedSms();
                   Message result = SmsInterceptionHandler.this.obtainMessage(msg.what);
                   result.arg1 = 1;
                   result.obj = cursor;
                   result.sendToTarget();
                   break;
               case 2:
                   SmsInterceptionManager.getInstance().deleteAllInterceptedSms();
                   Message result2 = SmsInterceptionHandler.this.obtainMessage(msg.what);
                   result2.arg1 = 2;
                   result2.sendToTarget();
                   break;
               case 3:
                   ArrayList<Long> ids = (ArrayList<Long>)msg.obj;
                   // Rows are deleted one id at a time, and an empty list still produces a
                   // completion reply.
                   for (long id : ids)
                   {
                       SmsInterceptionManager.getInstance().removeInterceptedSms(id);
                   }
                   Message result3 = SmsInterceptionHandler.this.obtainMessage(msg.what);
                   result3.arg1 = 3;
                   result3.sendToTarget();
                   break;
               }
           }
        }
    }
}
