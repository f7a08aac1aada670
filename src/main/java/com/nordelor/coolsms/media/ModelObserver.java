package com.nordelor.coolsms.media;

/**
 * Told when a model (slideshow, slide or media) changed.
 */
public interface ModelObserver {
    void onModelChanged(Model model, boolean dataChanged);
}
