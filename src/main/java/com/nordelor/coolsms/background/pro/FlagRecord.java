package com.nordelor.coolsms.background.pro;

import java.io.Serializable;

/**
 * A flag record (queue 5), sent in the I layout: time, category, action, label, value, count and
 * extra. The queue key is id + functionId.
 */
public class FlagRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	public long id;
	public String functionId;
	public boolean enabled = true;
	public long time;
	public String category;
	public String action;
	public String label;
	public String value;
	public int count;
	public String extra;
}
