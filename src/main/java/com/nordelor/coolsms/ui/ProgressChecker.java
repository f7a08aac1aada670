package com.nordelor.coolsms.ui;

/**
 * Completion flag of a long task, polled by TimedProgressDialog.
 */
public class ProgressChecker {

    private volatile boolean completed;

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
