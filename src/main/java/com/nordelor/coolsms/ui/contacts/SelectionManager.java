/*
 * Keeps selections of phone entries in one shared instance per tag string, made on its first
 * getInstance call. add, remove and contains match entries by id plus number, where two numbers
 * match when both are null, when they are equal, or when PhoneNumberUtils.compare says they are
 * the same. addEntries instead uses equals, which SelectionEntry does not override, so it skips
 * only objects that are already in the list. setNumbers replaces the whole list with entries of id
 * -1, the id ContactListAdapter queries.
 */
package com.nordelor.coolsms.ui.contacts;

import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SelectionManager {
	public static class SelectionEntry {
		public long id;
		public String number;
		public String name;
	}

	/**
	 * Maps each tag to its instance; entries are never removed from it.
	 */
	private static HashMap instances = new HashMap();
	private ArrayList entries = new ArrayList();

	private SelectionManager() {
	}

	public static SelectionManager getInstance(String tag) {
		SelectionManager ret = (SelectionManager) instances.get(tag);
		if (ret == null) {
			ret = new SelectionManager();
			instances.put(tag, ret);
		}
		return ret;
	}

	/**
	 * An entry matching by id and number is not added again, and the existing entry keeps its
	 * first name.
	 */
	public void add(long id, String number, String name) {
		SelectionEntry se = find(id, number);
		if (se == null) {
			se = new SelectionEntry();
			se.id = id;
			se.number = number;
			se.name = name;
			entries.add(se);
		}
	}

	public void remove(long id, String number, String name) {
		SelectionEntry se = find(id, number);
		if (se != null) {
			entries.remove(se);
		}
	}

	public int size() {
		return entries.size();
	}

	public void clear() {
		entries.clear();
	}

	public boolean contains(long id, String number) {
		return find(id, number) != null;
	}

	/**
	 * Searches from the newest entry backward. Any exception ends the search and returns null.
	 */
	private SelectionEntry find(long id, String number) {
		try {
			int size = entries.size();
			for (int i = size - 1; i >= 0; i--) {
				SelectionEntry se = (SelectionEntry) entries.get(i);
				if (se.id == id && numbersMatch(se.number, number)) {
					return se;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Both null counts as a match; exactly one null never matches.
	 */
	private boolean numbersMatch(String struct, String stub) {
		boolean result = true;
		if (struct != null || stub != null) {
			if (struct == null && stub != null) {
				result = false;
			} else if ((struct != null) && (stub == null)) {
				result = false;
			} else if (!struct.equals(stub) && !PhoneNumberUtils.compare(struct, stub)) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Returns the live list, so a caller's changes to it change the selection itself.
	 */
	public ArrayList getEntries() {
		return entries;
	}

	public void addEntries(ArrayList list) {
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			SelectionEntry entry = (SelectionEntry) iter.next();
			if (!entries.contains(entry)) {
				entries.add(entry);
			}
		}
	}
    
    /**
     * Clears first; a null list leaves the selection empty.
     */
    public void setNumbers(List numbers) {
    	clear();
    	if(numbers != null) {
    		Iterator iter = numbers.iterator();
    		while (iter.hasNext()) {
    			String number = (String) iter.next();
    			SelectionEntry se = new SelectionEntry();
    			se.id = -1L;
    			se.number = number;
    			se.name = "";
    			entries.add(se);
    		}
    	}
    }
}
