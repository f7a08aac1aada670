/*
 * Copies one message row out of a database cursor into plain fields, so the values outlive the
 * cursor. The static column indexes are shared by every instance and must be set for the current
 * query before any instance is built, because the constructor reads the cursor's current row at
 * once.
 */
package com.nordelor.coolsms.message;

import android.database.Cursor;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.NumberList;

public class ConversationCursor {
	private boolean 	locked = false;
	private long 		threadId = -1;
	private long 		messageId = -1;
	private String  	address = null;
	private String		body = null;
	private long 		date = 0;
	
	public static int	lockedColumn;
	public static int 	threadIdColumn;
	public static int	idColumn;
	public static int	addressColumn;
	public static int 	bodyColumn;
	public static int	dateColumn;
	
	public static String defaultAddress = null;

	/** The keyword of the running conversation search. */
	public static String currentKeyword = "";
	/** Colour the search results highlight the keyword in. */
	public static int highlightStyle = 0xFF1E88E5;
	
	public ConversationCursor(Cursor cursor){
		
		parse(cursor);
	}

	public boolean isLocked() {
		return locked;
	}

	public long getThreadId() {
		return threadId;
	}

	public long getMessageId() {
		return messageId;
	}

	public String getBody() {
		return body;
	}
	
	public long getDate() {
		return date;
	}

	/** MMS rows store their date in seconds, SMS rows in milliseconds. */
	public boolean isDateInSeconds() {
		// Values from 1 up to 10^11 count as seconds: 1,500,000,000 falls in range and gives true,
		// while 1,500,000,000,000 is above it and gives false, as do 0 and negatives.
		return date > 0 && date < 100000000000L;
	}

	private void parse(Cursor cursor){
		if(cursor == null){
			return;
		}
		
		try{

			messageId = cursor.getLong(idColumn);
			threadId = cursor.getLong(threadIdColumn);
			body = cursor.getString(bodyColumn);
			date = cursor.getLong(dateColumn);
			
			// 没有地址列时从会话的收件人中取地址
			if(addressColumn < 0){
				NumberList recipients = Conversation.get(MmsApp.getApplication(),threadId, 0,true).getRecipients();
				if(recipients == null || recipients.size() != 1){
					return;
				}
				address = recipients.joinAddresses(", ");
			}else{
				address = cursor.getString(addressColumn);	
			}
			
			if(lockedColumn > 0){
				locked = ( cursor.getInt(lockedColumn) == -100);
			}
			
		}catch(Exception ex){
			
		}
		
	}
	

}
