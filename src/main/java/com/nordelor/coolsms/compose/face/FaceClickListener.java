/*
 * Callbacks from the face panel for item taps, tab switches and the delete key.
 */
package com.nordelor.coolsms.compose.face;

public interface FaceClickListener {
    void onFaceClick(FaceItem faceItem);

    void onTabSelected(String tabId, String classifyId);

    void onDeleteClick();
}
