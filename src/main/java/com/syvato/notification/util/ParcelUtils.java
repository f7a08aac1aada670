/*
 * Converts Parcelable objects to and from raw bytes through pooled Parcel instances, recycling
 * each one it finishes with.
 */
package com.syvato.notification.util;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelUtils {
	public static byte[] toBytes(Parcelable parcelable) {
		Parcel parcel = Parcel.obtain();
		parcelable.writeToParcel(parcel, 0);
		
		byte[] bytes = parcel.marshall();
		parcel.recycle();
		return bytes;
	}
	
	public static Parcel toParcel(byte[] bytes) {
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		// Rewinds so that reading starts at the first byte; the caller owns the returned Parcel
		// and must recycle it.
		parcel.setDataPosition(0);
		return parcel;
	}
	
	public static Object fromBytes(byte[] bytes, Parcelable.Creator creator) {
		Parcel parcel = toParcel(bytes);
		Object object = creator.createFromParcel(parcel);
		parcel.recycle();
		return object;
	}
}
