package com.nordelor.coolsms.background.pro;

import java.io.Serializable;

/**
 * A user action record (queue 2), kept in StatStore. The queue key is id + functionId.
 */
public class ActionRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	public long id;
	public String functionId;
}
