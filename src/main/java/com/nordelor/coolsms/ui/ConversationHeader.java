/*
 * Holds a display snapshot of one conversation thread for the conversation list and for search:
 * the thread's id, subject, flags, message count and formatted date, plus its recipients and their
 * joined names. Search matching uses the recipient names and pinyin keys derived from them.
 * Because that conversion is costly, the keys are kept in a static list shared by all headers,
 * keyed by thread id and valid only while the stored recipient names still match. Selection state
 * is reset whenever the header is built or updated.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.text.format.DateUtils;

import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.NumberList;
import com.nordelor.coolsms.util.search.SearchableItem;
import com.jbapps.contact.util.pinyinlib.PinyinTools;

import java.util.ArrayList;

public class ConversationHeader extends SearchableItem {
	private long threadId;
	/**
	 * Holds the conversation date formatted with the show-date flag, not a contact name.
	 */
	private String displayName;
	private String recipientNames;
	private NumberList recipients;
	private String subject;
	private boolean unread;
	private boolean pinned;
	private boolean locked;
	private int messageCount;
	private boolean archived;

	private Conversation conversation;

	/**
	 * Pinyin search keys for recipientNames; they stay null until updateSearchKeys runs.
	 */
	private String firstLetters = null;
	private String pinyin = null;

	/**
	 * Shared by all headers and created lazily by addCache; null again after clearCache. Lookups
	 * scan it linearly by thread id.
	 */
	public static ArrayList cache = null;
	/**
	 * 是否选中
	 */
	private boolean checked = false;

	/**
	 * 是否处于选择模式
	 */
	private boolean selectable = false;

	private int updateCount = 0;

	public ConversationHeader(Context context, Conversation conv) {
		this.conversation = conv;
		// With a null conversation every copied field keeps its default and updateRecipients does
		// nothing.
		if (conv != null) {
			threadId = conv.getThreadId();
			subject = conv.getSubject();
			displayName = AddressHelper.formatTimeStamp(context, conv.getDate(), DateUtils.FORMAT_SHOW_DATE);
			unread = !conv.isRead();
			pinned = conv.isPinned();
			locked = conv.isLocked();
			messageCount = conv.getMessageCount();
			archived = conv.isArchived();
		}

		updateCount = 0;
		checked = false;
		selectable = false;
		updateRecipients();
	}

	public void update(Context context, Conversation conv) {
		this.conversation = conv;

		// Unlike the constructor, this dereferences conv at once, so it must not be null.
		threadId = conv.getThreadId();
		updateCount = 0;
		subject = conv.getSubject();
		displayName = AddressHelper.formatTimeStamp(context, conv.getDate(), DateUtils.FORMAT_SHOW_DATE);
		unread = !conv.isRead();
		pinned = conv.isPinned();
		locked = conv.isLocked();
		messageCount = conv.getMessageCount();
		archived = conv.isArchived();

		checked = false;
		selectable = false;
		updateRecipients();
	}

	public void updateRecipients() {
		if (conversation != null) {
			recipients = conversation.getRecipients();
			// Both search and the key cache compare against recipientNames, so it has to be
			// refreshed before updateSearchKeys is called.
			recipientNames = recipients.joinNames(", ");
		}
	}

	public boolean hasMultipleRecipients() {
		return (recipients != null) && (recipients.size() > 1);
	}

	public void updateSearchKeys(Context context) {
		CacheEntry entry = findCache(threadId);
		boolean hit = false;
		if (entry != null) {
			// An entry counts only if the names match exactly; a null recipientNames never
			// matches, so its keys are recomputed on every call.
			if (recipientNames != null && recipientNames.equals(entry.getRecipientNames())) {
				hit = true;
				this.firstLetters = entry.getFirstLetters();
				this.pinyin = entry.getPinyin();
			} else {
				// The stale entry is dropped here, so addCache below finds none and stores the
				// fresh keys.
				removeCache(entry);
			}
		}
		if (!hit) {
			this.firstLetters = PinyinTools.converterToFirstSpell(context, this.recipientNames);
			this.pinyin = PinyinTools.converterToSpell(context, this.recipientNames);
			addCache(threadId, this.recipientNames, this.firstLetters, this.pinyin);
		}
	}

	public long getThreadId() {
		return threadId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getRecipientNames() {
		return this.recipientNames;
	}

	public NumberList getRecipients() {
		return recipients;
	}

	public String getSubject() {
		return subject;
	}

	public boolean isUnread() {
		return unread;
	}

	public boolean isPinned() {
		return pinned;
	}

	public boolean isLocked() {
		return locked;
	}

	public int getMessageCount() {
		return messageCount;
	}

	@Override
    public String toString() {
        return "[ConversationHeader from:" + getRecipientNames()  + " subject:" + getSubject() + "]";
    }

	@Override
	public String getFirstLetters() {
		return this.firstLetters;
	}

	@Override
	public String getPinyin() {
		return this.pinyin;
	}

	@Override
	public String getSearchField() {
		return this.recipientNames;
	}

	public static void addCache(long sid, String recipientNames, String firstLetters, String pinyin) {
		boolean hit = false;
		if (cache == null) {
			cache = new ArrayList();
		} else {
			CacheEntry entry = findCache(sid);
			if (entry != null) {
				// Matching names keep the existing entry and discard the new keys; different names
				// replace it, so adds through here leave at most one entry per thread id.
				if (recipientNames != null && recipientNames.equals(entry.getRecipientNames())) {
					hit = true;
				} else {
					removeCache(entry);
				}
			}
		}
		if (!hit) {
			CacheEntry ce = new CacheEntry(sid, recipientNames, firstLetters, pinyin);
			cache.add(ce);
		}
	}

    public static CacheEntry findCache (long sid) {
		if (cache != null) {
			int N = cache.size();
			for (int i = 0; i < N; i++) {
				CacheEntry se = (CacheEntry)cache.get(i);
				if (se != null && se.getThreadId() == sid) {
    				return se;
		    	}
    		}
	    }
		return null;
    }

	public static void removeCache (CacheEntry entry) {
		if (cache != null) {
			cache.remove(entry);
		}
		// Clearing the fields means anyone still holding this entry reads nulls afterwards.
		entry.clear();
	}

	public static void clearCache () {
		if (cache != null) {
		    int N = cache.size();
	        for (int i = 0; i < N; i++) {
    		    CacheEntry se = (CacheEntry)cache.get(i);
			    se.clear();
		    }
		    cache.clear();
		    // With the list gone, the next addCache starts a new one.
		    cache = null;
		}
	}

	private static class CacheEntry {
		private long threadId = -1;
		private String firstLetters = null;
		private String pinyin = null;
		private String recipientNames = null;
		public CacheEntry(long sid, String recipientNames, String firstLetters, String pinyin) {
			this.threadId = sid;
			this.recipientNames = recipientNames;
			this.firstLetters = firstLetters;
			this.pinyin = pinyin;
		}
		public void clear () {
			recipientNames = null;
			firstLetters = null;
			pinyin = null;
		}
		public long getThreadId() {
			return threadId;
		}
		public String getFirstLetters() {
			return firstLetters;
		}
		public String getPinyin() {
			return pinyin;
		}
		public String getRecipientNames() {
		    return recipientNames;
		}
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	@Override
	public ContactDataItem.PhoneNumber getFirstPhone() {
		// Always null: a header carries no single phone number for SearchableItem.
		return null;
	}
}
