/*
 * Groups data-layer MessageItem objects per conversation, identified by a thread id and an
 * address, and answers status questions by scanning that list. obtain looks the pair up in a
 * process-wide registry held by the private ConversationCache singleton, and creates and registers
 * a new instance on a miss. As a result, callers using obtain share one object per pair. Messages
 * are inserted at the front, so index 0 holds the most recently added one. peakCount keeps the
 * largest number of shown-pending messages seen since the last reset and feeds getRemaining.
 */
package com.nordelor.coolsms.data;

import java.util.ArrayList;
import java.util.Iterator;

public class Conversation2 {

    private static class ConversationCache {

        private final ArrayList conversations;
        private static ConversationCache instance = new ConversationCache();

        /**
         * Linear scan that needs an equal, non-null address and an equal thread id. An entry whose
         * address is null never matches, so obtain with a null address registers a new instance
         * each call.
         */
        static Conversation2 find(long threadId, String address) {
            for (Iterator i$ = instance.conversations.iterator(); i$.hasNext();) {
                Conversation2 c = (Conversation2) i$.next();
                if (c.address != null && c.address.equals(address)
                        && c.threadId == threadId) {
                    return c;
                }
            }

            return null;
        }

        static void add(Conversation2 c) {
            instance.conversations.add(c);
        }

        static void clear() {
            instance.conversations.clear();
        }

        private ConversationCache() {
            conversations = new ArrayList();
        }

    }

    private ArrayList messages;
    /**
     * A ui-layer MessageItem, a different type from the data-layer MessageItem objects held in
     * messages.
     */
    private com.nordelor.coolsms.ui.MessageItem conversation;
    private String address;
    private long threadId;
    private int peakCount;
    private int boxType;

    public Conversation2(String address, long threadId) {
        messages = new ArrayList();
        this.address = address;
        this.threadId = threadId;
    }

    public void setConversation(com.nordelor.coolsms.ui.MessageItem c) {
        conversation = c;
    }

    public com.nordelor.coolsms.ui.MessageItem getConversation() {
        return conversation;
    }

    public void setBoxType(int type) {
        boxType = type;
    }

    public int getBoxType() {
        return boxType;
    }

    /**
     * Inserts at index 0, so the list runs from newest added to oldest.
     */
    public void addMessage(MessageItem msg) {
        messages.add(0, msg);
    }

    public void clearMessages() {
        messages.clear();
    }

    /**
     * Clears the registry shared by every instance, not just this one. Messages held here are
     * kept.
     */
    public void clearCache() {
        ConversationCache.clear();
    }

    /**
     * Returns the live list, so changes made by the caller affect this conversation.
     */
    public ArrayList getMessages() {
        return messages;
    }

    public int getMessageCount() {
        return messages.size();
    }

    public boolean hasFailed() {
        for (Iterator<MessageItem> i$ = messages.iterator(); i$.hasNext();) {
            MessageItem msg = i$.next();
            if (msg.status == com.nordelor.coolsms.ui.MessageItem.Status.FAILED) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty list counts as all received.
     */
    public boolean allReceived() {
        for (Iterator<MessageItem> i$ = messages.iterator(); i$.hasNext();) {
            MessageItem msg = i$.next();
            if (msg.status != com.nordelor.coolsms.ui.MessageItem.Status.RECEIVED) {
                return false;
            }
        }

        return true;
    }

    public boolean hasRetryable() {
        for (Iterator<MessageItem> i$ = messages.iterator(); i$.hasNext();) {
            MessageItem msg = i$.next();
            if (msg.isRetryable()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasPendingSend() {
        for (Iterator<MessageItem> i$ = messages.iterator(); i$.hasNext();) {
            MessageItem msg = i$.next();
            if (msg.isPending()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks only at the most recently added message.
     */
    public boolean firstIsMms() {
        if (messages.size() > 0)
            return ((MessageItem) messages.get(0)).isMms();
        else
            return false;
    }

    public boolean hasDisplayable() {
        for (Iterator<MessageItem> i$ = messages.iterator(); i$.hasNext();) {
            MessageItem msg = i$.next();
            if (msg.isShownPending()) {
                return true;
            }
        }

        return false;
    }

    public int countOutbox() {
        int i = 0;
        for (Iterator<MessageItem> i$ = messages.iterator(); i$.hasNext();) {
            MessageItem msg = i$.next();
            if (msg.isSent()) {
                i++;
            }
        }

        return i;
    }

    public MessageItem findDisplayable() {
        for (Iterator<MessageItem> i$ = messages.iterator(); i$.hasNext();) {
            MessageItem msg = i$.next();
            if (msg.isShownPending()) {
                return msg;
            }
        }

        return null;
    }

    /**
     * Peak minus the current shown-pending count, plus one. With a peak of 5 and 3 still shown
     * pending the result is 3; with none pending it is peakCount + 1.
     */
    public int getRemaining() {
        int i = 0;
        for (Iterator<MessageItem> i$ = messages.iterator(); i$.hasNext();) {
            MessageItem msg = i$.next();
            if (msg.isShownPending()) {
                i++;
            }
        }

        return peakCount - i + 1;
    }

    /**
     * Only ever raises the peak. resetPeakCount is the only way back to 0.
     */
    public void updatePeakCount() {
        int count = 0;
        for (Iterator<MessageItem> i$ = messages.iterator(); i$.hasNext();) {
            MessageItem msg = i$.next();
            if (msg.isShownPending()) {
                count++;
            }
        }

        if (peakCount < count) {
            peakCount = count;
        }
    }

    public int getPeakCount() {
        return peakCount;
    }

    public void resetPeakCount() {
        peakCount = 0;
    }

    /**
     * Returns the registered instance for the exact pair, or registers a new one with no messages,
     * boxType 0, peakCount 0 and no conversation item.
     */
    public static Conversation2 obtain(long threadId, String address) {
        Conversation2 conversation = ConversationCache.find(threadId, address);
        if (conversation == null) {
            conversation = new Conversation2(address, threadId);
            ConversationCache.add(conversation);
        }
        return conversation;
    }

}
