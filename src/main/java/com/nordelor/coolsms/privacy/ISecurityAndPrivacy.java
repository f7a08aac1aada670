/*
 * Contract for the blocked-number list, with a lazily created shared instance backed by
 * SecurityAndPrivacyHashSet. It keeps one change-listener slot for implementations to call, and
 * BlackListBean is the Externalizable record that getBlackList hands out.
 */
package com.nordelor.coolsms.privacy;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class ISecurityAndPrivacy {
	
	private static ISecurityAndPrivacy instance;
	/**
	 * The first call builds the instance, which loads the list from the database right then.
	 */
	public static ISecurityAndPrivacy getInstance(){
		if(instance == null){
			instance = new SecurityAndPrivacyHashSet();
		}
		return instance;
	}
	
	public abstract void removeNumber(String phone);
	
	public abstract void addNumber(String number,String type);
	
	public abstract int size();
	
	public abstract BlackListBean[] getBlackList();
	
	public abstract boolean isBlocked(String phone);
	
	public abstract String[] getNumbers();

	public static class BlackListBean implements MExternalizable {
		private String number;
		private String type;
		private String label;
		 public BlackListBean(){}
		public BlackListBean(String number, String type, String label) {
			super();
			this.number = number;
			this.type = type;
			this.label = label;
		}
		public String getNumber() {
			return number;
		}
		public String getType() {
			return type;
		}
		public String getLabel() {
			return label;
		}
		@Override
		public void readExternal(ObjectInput input) throws IOException,
				ClassNotFoundException {
			number = (String)input.readObject();
			type = (String)input.readObject();
			label = (String)input.readObject();
		}
		@Override
		public void writeExternal(ObjectOutput output) throws IOException {
			output.writeObject(number);
			output.writeObject(type);
			output.writeObject(label);
		}
		
	}
	
	protected SecurityAndPrivacyListener listener;
	/**
	 * Replaces any listener already set; only one is kept.
	 */
	public void addListener(SecurityAndPrivacyListener listener){
		this.listener = listener;
	}
	
	public void removeListener(SecurityAndPrivacyListener listener){
		// Clears the slot only when it holds this exact instance, so removing a stale listener
		// leaves a newer one in place.
		if(this.listener == listener){
			this.listener = null;
		}
	}
	public static interface SecurityAndPrivacyListener{
		void onChanged();
	}

}
