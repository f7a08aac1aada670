/*
 * Callback that receives a chosen path string through onPathSelected.
 */
package com.nordelor.coolsms.bigmms.media.activity;

public interface PathSelectListener {

	void onPathSelected(String path);

}
