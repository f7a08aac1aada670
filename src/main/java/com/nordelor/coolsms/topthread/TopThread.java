/*
 * Represents one pinned conversation as its row id and its list of recipients. Two instances are
 * equal when NumberList.sameNumbers says their recipients match, whatever their ids, which is what
 * the list lookups in TopThreadHelper rely on.
 */
package com.nordelor.coolsms.topthread;

import com.nordelor.coolsms.data.NumberList;

public class TopThread {
    private int id;
    private NumberList recipients;
    
    public TopThread(NumberList recipients) {
        // A null list becomes an empty one, so getRecipients never returns null.
        if(recipients == null)
            recipients = new NumberList();
        this.recipients = recipients;
    }
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public NumberList getRecipients() {
        return recipients;
    }
    
    /**
     * Joins recipient ids with single spaces, e.g. ids 5 and 12 give "5 12"; no recipients give an
     * empty string.
     */
    public String getRecipientIdString() {
        String result = "";
        if (recipients != null) {
            for (int i = 0; i < recipients.size(); i++) {
                if (i == 0) {
                    result = String.valueOf(recipients.get(i).getRecipientId());
                } else {
                    result = result + " " + String.valueOf(recipients.get(i).getRecipientId());
                }
            }
        }
        return result;
    }
    
    @Override
    public boolean equals(Object o) {
        if(o == null) return false;
        
        // Any argument that is not a TopThread fails the cast and compares unequal.
        try {
            TopThread another = (TopThread)o;
            return NumberList.sameNumbers(this.recipients, another.getRecipients());
        } catch(ClassCastException cce) {
            return false;
        }
    }
}
