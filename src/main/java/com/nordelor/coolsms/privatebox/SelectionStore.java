package com.nordelor.coolsms.privatebox;

/**
 * State of the private box shared by its screens for this process.
 */
class SelectionStore {

    /** The private box was unlocked with its PIN and has not been locked again since. */
    static boolean unlocked = false;
}
