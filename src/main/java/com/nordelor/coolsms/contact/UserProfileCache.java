/*
 * Caches the device owner's profile, namely its id, alternate display name and a compressed
 * thumbnail drawable, read from ContactsContract.Profile on a background thread. The constructor
 * starts the first read and registers an observer on the contact URI whose callbacks, on the main
 * thread, start another read; ContactDataCache's observer also calls reload. Each read runs on its
 * own new thread but holds the instance lock for its whole query, so overlapping reads run one
 * after another. getPhoto returns the latest drawable, which stays null until a read finds a
 * thumbnail.
 */
package com.nordelor.coolsms.contact;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import java.io.InputStream;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.ui.ScaledBitmapDrawable;
import com.nordelor.coolsms.util.BitmapUtil;
import com.nordelor.coolsms.util.Loger;

public class UserProfileCache {

	private static UserProfileCache instance;
	private static final String TAG = UserProfileCache.class.getSimpleName();
	private String profileId;

	/**
	 * Only _id, display_name_alt and photo_thumb_uri are read, each looked up by name, so the
	 * column order does not matter.
	 */
	private static final String[] PROFILE_PROJECTION = { "_id",
			"display_name_alt", "photo_id", "photo_thumb_uri", "lookup",
			"is_user_profile" };
	private ContentResolver resolver;
	/**
	 * Volatile so a main-thread getPhoto sees the drawable written by the loader thread.
	 */
	private volatile Drawable photo;
	private String photoUri;
	private Handler handler;
	private ProfileObserver observer;

	private String displayName;

	public UserProfileCache() {
		resolver = MmsApp.getApplication().getContentResolver();
		handler = new Handler(Looper.getMainLooper());
		loadProfile();
		registerObserver();
	}

	public static UserProfileCache getInstance() {
		if (instance == null)
			instance = new UserProfileCache();
		return instance;
	}

	private class ProfileObserver extends ContentObserver {

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			reload();
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			reload();
		}

		public ProfileObserver(Handler handler) {
			super(handler);
		}
	}

	private void loadProfile() {
		// The profile provider appeared in API level 14, so on older systems nothing is read and
		// photo stays null.
		if (Build.VERSION.SDK_INT < 14)
			return;
		(new Thread(new Runnable() {
			private Cursor cursor = null;

			@Override
			public void run() {
				// The instance lock makes concurrent reloads run one at a time.
				synchronized (UserProfileCache.this) {
				try {
					cursor = MmsApp
							.getApplication()
							.getContentResolver()
							.query(ContactsContract.Profile.CONTENT_URI,
									PROFILE_PROJECTION, null, null, null);
					// With no profile row, the values from the previous read are kept.
					if (cursor.moveToFirst()) {
						profileId = cursor
								.getString(cursor.getColumnIndex("_id"));
						displayName = cursor.getString(cursor
								.getColumnIndex("display_name_alt"));
						photoUri = cursor.getString(cursor
								.getColumnIndex("photo_thumb_uri"));
						// A profile without a thumbnail URI clears any earlier photo.
						if (photoUri != null) {
							InputStream in = MmsApp
									.getApplication()
									.getContentResolver()
									.openInputStream(Uri.parse(photoUri));
							Bitmap bitmap;
							try {
								bitmap = BitmapFactory.decodeStream(in);
							} finally {
								// Closes the stream even when decoding throws.
								if (in != null)
									in.close();
							}
							photo = new ScaledBitmapDrawable(
									BitmapUtil.compressBitmap(bitmap, 90));
						} else {
							photo = null;
						}
					}
				} catch (Throwable e) {
					if (Loger.isD())
						Loger.e(TAG, Loger.getStackTraceString(e));
				} finally {
					if (cursor != null)
						cursor.close();
				}
				}
			}
		})).start();
	}

	public Drawable getPhoto() {
		return photo;
	}

	/**
	 * Each call starts another background thread.
	 */
	public void reload() {
		loadProfile();
	}

	/**
	 * Reacts to changes under the contact URI and its descendants, with callbacks posted to the
	 * main thread.
	 */
	private void registerObserver() {
		observer = new ProfileObserver(handler);
		resolver.registerContentObserver(ContactLoader.CONTACT_URI, true,
				observer);
	}

}
