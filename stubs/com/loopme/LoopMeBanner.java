/*
 * Stand-in for the LoopMe banner ad type: callers only test ad objects against it, and the
 * stand-in ad SDK never delivers one.
 */
package com.loopme;

public class LoopMeBanner {

    public void destroy() {
    }
}
