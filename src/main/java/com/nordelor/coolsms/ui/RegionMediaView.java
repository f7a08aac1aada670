/*
 * Extends the media view contract with three region setters, each taking four ints, plus a
 * size-change listener.
 */
package com.nordelor.coolsms.ui;

public interface RegionMediaView extends MediaView2 {
    public void setImageRegion(int l, int t, int w, int h);
    public void setVideoRegion(int l, int t, int w, int h);
    public void setTextRegion(int l, int t, int w, int h);
	public interface OnSizeChangedListener {
        public void onSizeChanged(int width, int height);
    }
	public void setOnSizeChangedListener(OnSizeChangedListener listener);
}
