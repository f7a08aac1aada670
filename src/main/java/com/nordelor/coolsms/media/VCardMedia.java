/*
 * Represents an MMS media part that holds a vCard attachment. The Uri constructors resolve the
 * file path, mime type, name and size, check the type with MediaTypeManager, and parse the
 * contacts with VCardContactLoader. They also build a short comma-separated summary of contact
 * names. The DataSource constructor skips all Uri loading and only fills the details map. A single
 * decoded icon bitmap is cached statically and shared by every instance.
 */
package com.nordelor.coolsms.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.nordelor.android.database.util.Query;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.CoolSmsException;
import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.source.DataSource;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.FileUtils2;
import com.nordelor.coolsms.vcard.VCardContactLoader;
import com.nordelor.google.android.mms.MmsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.events.Event;

public class VCardMedia extends MediaModel {
	/**
	 * Starts as an empty list and is replaced whole by loadContacts; getFirstContact tolerates a
	 * null value here.
	 */
	private List contacts = new ArrayList(1);
	private final HashMap details = new HashMap();
	
    /**
     * Decoded on first use and decoded again if it has been recycled.
     */
    private static Bitmap vcardIcon = null;
    
    /**
     * Stays null until loadFromUri reaches its summary step.
     */
    private String contactNames;
    public VCardMedia(final Context context, final Uri uri, final int partId) throws MmsException {
        this(context, null, null, uri, partId);
        loadFromUri(uri);
        applyMimeType();
        fillDetails();
    }
	
	
    public VCardMedia(final Context context, final String tag, final String src,
    		final Uri uri, final int partId) throws MmsException {
		super(context, "vcard", tag, src, uri, partId);
        loadFromUri(uri);
        applyMimeType();
        fillDetails();
	}
	
    /**
     * Contacts stay as the initial empty list and contactNames stays null unless loadContacts is
     * called later.
     */
    public VCardMedia(final Context context, final String tag, final String src, DataSource
    		dataSource, final int partId) throws IOException {
		super(context, "vcard", tag, src, dataSource, partId);
        fillDetails();
	}

    private void loadFromUri(final Uri uri) throws MmsException {
        final String uriStr = uri.toString();
        Cursor cursor = null;
        try {
            // The extension is lowercased before the lookup, so "/sdcard/x.VCF" is looked up as
            // "vcf".
            if (uriStr.startsWith("file:")) {
                filePath = uri.getPath();
                MimeTypeMap ext2Mime = MimeTypeMap.getSingleton();
                String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                if (TextUtils.isEmpty(extension)) {
                    final int idx = filePath.lastIndexOf('.');
                    if (idx >= 0) {
                        extension = filePath.substring(idx + 1);
                    }
                }
                if (!TextUtils.isEmpty(extension)) {
                    extension = extension.toLowerCase();
                }
                mimeType = ext2Mime.getMimeTypeFromExtension(extension);
                
            } else if (uriStr.startsWith("content:")) {
            	// Private Uris are queried with partId, and their _data column gives the path.
            	// Other Uris give a display name, and the document is cached under that name.
            	final boolean privateUri = isPrivateUri(uri);
            	if (privateUri) {
            		cursor = SmsMmsDbManager.query(context, uri, null, null, null, null, partId);
            	} else {
            		cursor = Query.query(context, context.getContentResolver(), uri, null, null, null, null);
            	}
                if (cursor != null && cursor.moveToFirst()) {
                	if (privateUri) {
                		filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                		mimeType = "text/x-vcard";
                	} else {
						filePath = FileUtils2.decodeName(cursor.getString(cursor
								.getColumnIndexOrThrow("_display_name")));
						FileUtils2.cacheDocument(MmsApp.getApplication(), uri, filePath);
						mimeType = "text/x-vcard";
                	}
                    
                } else {
                    // Schemes other than file and content set nothing here, so they get past the
                    // next check only if mimeType already has a value.
                    throw new MmsException("Nothing found: " + uri);
                }
            }
            if (filePath != null) {
                // For "/a/b/x.vcf" this gives "x.vcf"; with no slash, lastIndexOf returns -1 and
                // the whole path is kept.
                fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                fileName = FileUtils2.toSafeName(fileName);
                fileSize = (int)FileUtils2.getFileSize(filePath);
            }
            if (TextUtils.isEmpty(mimeType)) {
            	throw new MmsException("Type of media is unknown.");
            }
        } finally {
            if (cursor != null) {
				cursor.close();
			}
        }
		// Runs only after the cursor is closed and filePath is known, because the loader reads
		// from getFilePath().
		loadContacts();
		if (contacts != null) {
			final StringBuilder sb = new StringBuilder();
			final int size2 = contacts.size();
			for (int i = 0; i < size2; i++) {
				final ContactDataItem contact = (ContactDataItem) contacts.get(i);
				// The length is checked before each name, so the summary can run past 50
				// characters. For example, at 48 characters one more name is still appended, and
				// "..." is added on the next pass.
				if (sb.length() < 50) {
					sb.append(contact.getDisplayName(MmsApp.getApplication()));
					if (i < size2 - 1) {
						sb.append(",");
					}
				} else {
					sb.append("...");
					break;
				}
			}
			contactNames = sb.toString();
		}
    }
    
    public void loadContacts() {
		contacts = VCardContactLoader.getInstance().loadContacts(context, getFilePath(),
				partId);
	}

	public ContactDataItem getFirstContact() {
		// Returns null when contacts is null or empty.
		return (contacts == null || contacts.size() == 0) ? null : ((ContactDataItem)contacts.get(0));
	}

	public int getContactCount() {
		return contacts.size();
	}
	
	public List getContacts() {
		return contacts;
	}

    @Override
    public void handleEvent(Event evt) {
        // Ignore.
    }

	protected void applyMimeType() throws CoolSmsException {
        MediaTypeManager.getInstance().checkMimeType(mimeType);
	}
	
    private void fillDetails() {
        details.put("filename", fileName);
        // Integer division truncates, so 2047 bytes shows as "1 K" and anything under 1024 shows
        // as "0 K".
        details.put("filesize", fileSize / 1024 + " K");
    }
    
    public static Bitmap getVCardIcon(Context context) {
		if (context == null) {
			Loger.w("Mms/media", "Argument 'context' is null on getVCardIcon()");
			return null;
		}
		// On OutOfMemoryError the method returns null and leaves the cache as it was.
		if (vcardIcon == null || vcardIcon.isRecycled()) {
			try {
				vcardIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mms_vcard);
			} catch (OutOfMemoryError e) {
				return null;
			}
		}
		return vcardIcon;
	}
	
	public String getContactNames() {
		return contactNames;
	}
}
