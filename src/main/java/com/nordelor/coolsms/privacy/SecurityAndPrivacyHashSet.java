/*
 * Keeps an in-memory copy of the BlackListTable rows in two parallel lists, where numbers[i] and
 * types[i] describe one entry. Reads go through numberArray, a snapshot of numbers rebuilt when
 * the list's content changes. Changes update the lists first and then the table under
 * SyncDbHelper.lock, closing the helper after each access and notifying the listener once the
 * database call returns without error.
 */
package com.nordelor.coolsms.privacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.data.SyncDbHelper;
import com.nordelor.coolsms.util.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;

public class SecurityAndPrivacyHashSet extends ISecurityAndPrivacy {
	List numbers ;
	List types;
	
	/**
	 * Snapshot read by isBlocked, getBlackList and getNumbers; hashCodeCache holds the hash
	 * numbers had when it was taken.
	 */
	String[] numberArray;
	int hashCodeCache;

	public SecurityAndPrivacyHashSet() {

		reload();
	}
	/**
	 * Swaps in fresh lists and refills them from the table. A row with an empty number is skipped
	 * before its type is added, which keeps both lists aligned, and an empty type becomes Num. A
	 * failed query is only printed, keeping whatever rows were already read.
	 */
	public void reload() {
		Cursor cursor = null;
		synchronized (SyncDbHelper.lock) {
			SQLiteDatabase db = null;
			numbers = new ArrayList();
			
			types = new ArrayList();
			try {
				db = SyncDbHelper.getInstance().getReadableDatabase();
				cursor = DatabaseUtil.query(db, "BlackListTable", new String[] {"number", "type"}, null, null,
						null, null, null);
				
				synchronized (numbers) {
					if (cursor != null && cursor.moveToFirst()) {
						do {
							String number = cursor.getString(0);
							if(number ==null||number.length() == 0){
								continue;
							}
							numbers.add(number);
							
							String type = cursor.getString(1);							
							if(TextUtils.isEmpty(type)){
								type = "Num";
							}
							types.add(type);
							
						} while (cursor.moveToNext());
					}
				}
				
			} catch (Exception e) {
				
				e.printStackTrace();
				
			} finally {
				
				if (cursor != null) 
					cursor.close();
				SyncDbHelper.getInstance().close();
			}
			
			refreshArray(); 
		}
	}
	/**
	 * List.hashCode depends on every element and its order, so an unchanged list keeps its
	 * snapshot, while adding 456 to [123] changes the hash and rebuilds a two-element array. A
	 * null numberArray forces a build.
	 */
	private void refreshArray(){		
		int hashC = numbers.hashCode();
		if(hashC != hashCodeCache || numberArray == null){
			int length = numbers.size();
			numberArray = new String[length];
			Object [] tempArray = numbers.toArray();
			for(int i=0;i<length;i++){
				numberArray[i] = tempArray[i].toString();
			}
			hashCodeCache = hashC;
		}
	}
	
	@Override
	public void addNumber(String number,String type) {
		// Empty numbers are ignored; a number already present is appended again, and the lists
		// change even when the insert fails.
		if(number == null || number.length() == 0){
			return;
		}
		if(TextUtils.isEmpty(type)){
			type = "Num";
		}
		synchronized (numbers) {
			
			numbers.add(number);
			types.add(type);
			refreshArray();
		}
		
		
		synchronized (SyncDbHelper.lock) {
			SQLiteDatabase db = null;
			
			try {
				db = SyncDbHelper.getInstance().getReadableDatabase();
				ContentValues values = new ContentValues();												
				values.put("number",number);
				values.put("type",type);
				DatabaseUtil.insert(db, "BlackListTable", null, values);
				if(listener != null){
					listener.onChanged();
				}
			} catch (Exception e) {
                e.printStackTrace();
			} finally {
				SyncDbHelper.getInstance().close();
				
			}
		}
		
	}

	@Override
	public int size() {
		
		return numbers.size();
	}

	@Override
	public void removeNumber(String number) {
		synchronized (numbers) {
			// The index is found before removal because List.remove(Object) drops only the first
			// equal entry and the type at that index must go with it; the SQL delete removes every
			// row with that number.
			int index = numbers.indexOf(number);
			numbers.remove(number);
			if(index >= 0){
				if(types.size() > 0 && index < types.size()){
					types.remove(index);
				}
			}
			refreshArray();
		}
		synchronized (SyncDbHelper.lock) {
			SQLiteDatabase db = null;
			
			try {
				db = SyncDbHelper.getInstance().getReadableDatabase();
				DatabaseUtil.delete(db, "BlackListTable", "number = ?", new String[] { number });
				if(listener != null){
					listener.onChanged();
				}
			} catch (Exception e) {
				
				e.printStackTrace();
			}finally{
				SyncDbHelper.getInstance().close();
				
			}
		}
	}

	@Override
	public boolean isBlocked(String phone) {
        
		if(numbers == null || numbers.size() == 0){
			return false;
		}
		
		
		if(numberArray != null){
			int length = numberArray.length;
			for(int i=0;i<length;i++){
				String number = numberArray[i];
				// A number matches by the platform's phone-number comparison or, for a Prefix
				// entry, by being the start of phone: with 400 stored as Prefix, 4001234 is
				// blocked.
				if(PhoneNumberUtils.compare(number, phone)){
					return true;					
				}else{
					if(i < types.size() && "Prefix".equals(types.get(i)) && phone.startsWith(number)){
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public BlackListBean[] getBlackList() {
		BlackListBean [] array = null;
		// An empty list gives null, not an empty array. Each bean receives the number, the contact
		// name from Recipient.from, and the number followed by a localized prefix or number
		// suffix, with a missing type treated as a plain number.
		if(numbers != null && numbers.size() != 0){
			 
			int length = numberArray.length;
			array = new BlackListBean[length];
			Context ctx = MmsApp.getApplication().getApplicationContext();
			for(int i=0;i<length;i++){
				String number = numberArray[i];
				Recipient recipient = Recipient.from(number, true);
				String name = recipient != null ? recipient.getName() : "";
			    String type;
			    if(i<types.size()){
			    	String temp = (String)types.get(i);
			    	if(temp.equals("Prefix")){
			    		type = number + ctx.getString(R.string.number_type_prefix);
			    	}else{
			    		type  = number + ctx.getString(R.string.number_type_number);
			    	}
			    }else{
			    	type = number + ctx.getString(R.string.number_type_number);
			    }
			    array[i] = new BlackListBean(number,name, type);
			}
			
			
		}
		return array;
	}

	@Override
	public String[] getNumbers() {
		
		// Rebuilds the snapshot when none exists or its length no longer matches the list.
		if (numberArray == null||numberArray.length != numbers.size()) {
			refreshArray();
		}
		return numberArray;

	}
	
}
