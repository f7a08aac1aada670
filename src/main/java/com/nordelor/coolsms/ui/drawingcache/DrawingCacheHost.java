/*
 * Contract for an object that can discard its children's drawing caches on request.
 */
package com.nordelor.coolsms.ui.drawingcache;

public interface DrawingCacheHost {
    void destroyChildrenDrawingCache();
}
