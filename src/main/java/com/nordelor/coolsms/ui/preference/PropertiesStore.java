/*
 * In-memory int store that keeps values as decimal strings in a Properties map; getInt parses them
 * back, and putInt rejects null keys by returning false.
 */
package com.nordelor.coolsms.ui.preference;

import com.nordelor.coolsms.data.MessagingDbHelper;

import java.util.Properties;

public class PropertiesStore {

	Properties properties = new Properties();
	MessagingDbHelper backing = null;
	
	public int getInt(String key, int def) {
		String strValue = properties.getProperty(key);
		int value = def;

		if (strValue != null) {
			value = Integer.valueOf(strValue);
		}

		return value;
	}

	public boolean putInt(String key, int i) {
		
		boolean flag = false;

		if (key != null) {
			properties.put(key, "" + i);
			flag = true;
		}
		return flag;
	}
}
