/*
 * Keyword with a level that serializes itself as an Externalizable record. readExternal must read
 * in the order writeExternal writes, keyword then level, and deserialization instantiates through
 * the public no-argument constructor.
 */
package com.nordelor.coolsms.privacy;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FilterKeyword implements MExternalizable {

	private String keyword;
	private int level;
	
	public FilterKeyword(){}

	public FilterKeyword(String keyword,int level) {
		
		this.keyword = keyword;
		this.level = level;						
	}

	public String getKeyword() {
		return keyword;
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
		keyword = (String)input.readObject();
		level = input.readInt();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeObject(keyword);
		output.writeInt(level);
		
	}
	
		
}
