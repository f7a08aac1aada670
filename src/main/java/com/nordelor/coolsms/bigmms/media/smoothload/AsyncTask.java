package com.nordelor.coolsms.bigmms.media.smoothload;

/**
 * The picker's background task type; the platform AsyncTask does the work.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
