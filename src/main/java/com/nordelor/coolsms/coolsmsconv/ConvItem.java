/*
 * Mutable holder for one conversation-list entry. ConversationHelper fills it from the
 * conversation cursor and copies it back into MatrixCursor rows. Besides real threads, it also
 * carries the synthetic pending entry that stands for grouped strangers.
 */
package com.nordelor.coolsms.coolsmsconv;

public class ConvItem {

    /**
     * Holds the real thread id, or -1011 for the pending entry that ConversationHelper builds.
     */
    private long threadId;
    private long date;
    /**
     * For the pending entry this counts grouped conversations, not messages.
     */
    private int msgCount;
    private String address;
    private String snippet;
    private int unreadCount;
    /**
     * In the pending entry, a later grouped item's value replaces this one while it equals 1.
     */
    private int sortOrder;
    private int hasDraft;
    private int pinned;
    private int stateType = 0; // 0: normal, 1: stranger, 2: pending, 3: topping
    /**
     * Every path in ConversationHelper sets this to 0, and it is copied unchanged into each cursor
     * row.
     */
    private int flags = 0;

    public ConvItem() {
        super();
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getStateType() {
        return stateType;
    }

    public void setStateType(int stateType) {
        this.stateType = stateType;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getHasDraft() {
        return hasDraft;
    }

    public void setHasDraft(int hasDraft) {
        this.hasDraft = hasDraft;
    }

    public int getPinned() {
        return pinned;
    }

    public void setPinned(int pinned) {
        this.pinned = pinned;
    }
}
