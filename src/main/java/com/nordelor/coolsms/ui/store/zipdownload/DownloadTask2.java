/*
 * Prepares and starts a segmented download. doInBackground takes the URL, save path and numeric
 * type in that order and gets the shared downloader for the URL from DownloadManager2. It returns
 * null if that downloader is already downloading; otherwise it returns prepare's result.
 * onPostExecute starts the downloader only when that result is non-null.
 */
package com.nordelor.coolsms.ui.store.zipdownload;

import com.nordelor.coolsms.bigmms.media.smoothload.AsyncTask;
import com.nordelor.coolsms.ui.store.model.ThemeDetail;

public class DownloadTask2 extends AsyncTask<String, Integer, LoadInfo> {
	SegmentedDownloader thread = null;// 多线程文件下载器
    String url = null;
    ThemeDetail contentInfo;
    int threadCount;
    @Override
    protected void onPreExecute() {
        
    }
    
    public DownloadTask2(ThemeDetail contentInfo,int threadCount)
    {
        this.contentInfo = contentInfo;
        this.threadCount = threadCount;
    }
    
    @Override
    protected LoadInfo doInBackground(String... vars) {
    	this.url = vars[0];
    	String fileSaveDir = vars[1];
    	// Integer.parseInt throws for non-numeric text; startDownload always passes "1".
    	int type = Integer.parseInt(vars[2]);// work_type
    	thread = DownloadManager2.getInstance().getDownloader(url, fileSaveDir, type,
                contentInfo,threadCount);
    	// A downloader reused for the same URL may already be running; returning null keeps
    	// onPostExecute from starting it twice.
    	if(thread.isDownloading()){
    	    return null;
    	}
        return thread.prepare();
    }
    
    //after prepare
    @Override
    protected void onPostExecute(LoadInfo result) {
        if (result != null) {
            thread.start();
        }
    }
}
