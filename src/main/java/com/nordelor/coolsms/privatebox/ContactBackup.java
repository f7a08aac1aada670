/*
 * Saves the private-box contact list to a comma-separated file in the private-box storage
 * directory and loads it back, reporting each outcome as an int status code. getBackupStatus
 * checks hasContacts, prepares the directory through PrivateBoxStorage, then calls
 * writeContactsFile. getRestoreStatus checks the directory and calls readContactsFile, which
 * installs the contacts in PrivateBoxChecker and then enables and initializes PrivateBoxManager.
 * Both use the name PrivateBoxContact.dat appended to the storage path.
 */
package com.nordelor.coolsms.privatebox;

import android.content.Context;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.data.SmsMmsDbUtils;
import com.nordelor.coolsms.provider.PrivateBoxStorage;
import com.nordelor.coolsms.util.AppUtil;
import com.nordelor.coolsms.util.Loger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ContactBackup {
	
	/**
	 * Joins the contacts with commas, so ["a","b"] becomes "a,b", and writes them over any
	 * existing file. A null or empty list writes nothing and still returns true. Only an I/O
	 * exception returns false; a failed close is just logged.
	 */
	private static boolean writeContactsFile(String storagePath)
	{
		boolean ret = true;
		ArrayList<String> contacts;
		StringBuilder sb;
		FileOutputStream output = null;
		try
		{
			contacts = PrivateBoxChecker.getContacts();
			if(contacts!=null && contacts.size()>0)
			{
				sb = new StringBuilder();
				for(int i=0, iCnt=contacts.size(); i<iCnt; i++)
				{
					if(i!=0)
						sb.append(",");
					sb.append(contacts.get(i));
				}
				File contactsFile = new File(storagePath);
				if(contactsFile.exists())
					contactsFile.delete();
				contactsFile.createNewFile();
				output = new FileOutputStream(contactsFile);
				output.write(sb.toString().getBytes());
				ret = true;
			}
		}
		catch(FileNotFoundException e)
		{
			Loger.i("zyp", "backupContacts " + e.getMessage());
			ret = false;
		}
		catch(IOException e)
		{
			Loger.i("zyp", "backupContacts " + e.getMessage());
			ret = false;
		}
		finally
		{
			if(output != null)
			{
				try
				{
					output.close();
				}
				catch(IOException e)
				{
					Loger.i("zyp", "backupContacts close " + e.getMessage());
				}
			}
		}
		return ret;
	}
	
	/**
	 * Reads the whole file, splits it on commas and installs the entries as the contact list. A
	 * null path or an I/O exception returns false.
	 */
	private static boolean readContactsFile(String storagePath)
	{
		boolean ret = true;
		FileInputStream input = null;
		if(storagePath != null)
			try
			{
				File contactsFile = new File(storagePath);
				input = new FileInputStream(contactsFile);
				byte[] data = new byte[(int)contactsFile.length()];
				input.read(data);
				String contacts = new String(data);
				if(contacts != null)
				{
					String contactsAry[] = contacts.split(",");
					ArrayList<String> restoredContacts = new ArrayList<String>();
					for(int i=0; i<contactsAry.length; i++)
					{
						restoredContacts.add(contactsAry[i]);
					}
					PrivateBoxChecker.clearContacts();
					PrivateBoxChecker.setContacts(restoredContacts);
					// Errors while enabling or initializing the manager are swallowed, so the
					// method still returns true once the list is set.
					try
					{
						if(!PrivateBoxManager.getInstance().isEnabled()
								|| !PrivateBoxManager.getInstance().isInitialized())
						{
							PrivateBoxManager.getInstance().enable();
							PrivateBoxManager.getInstance().initialize();
						}
					}
					catch(Throwable th)
					{
					}
				}
			}
			catch(FileNotFoundException e)
			{
				ret = false;
				Loger.i("zyp", "backupContacts " + e.getMessage());
			}
			catch(IOException e)
			{
				ret = false;
				Loger.i("zyp", "backupContacts " + e.getMessage());
			}
			finally
			{
				if(input != null)
					try
					{
						input.close();
					}
					catch(IOException e)
					{
						Loger.i("zyp", "backupContacts " + e.getMessage());
					}
			}
		else
			ret = false;
		return ret;
	}
	
	/**
	 * Returns 3 when hasContacts is false and 8 when the file was written. It keeps 16 when the
	 * directory could not be created or the write failed.
	 */
	public static int getBackupStatus()
	{
		int status = 16;
		if(!hasContacts())
			status = 3;// nothing to back up
		else
		{
			Context context = MmsApp.getApplication();
			String storagePath = null;
			if(PrivateBoxStorage.isInternalStorage())
			{
				PrivateBoxStorage.migrateToInternal();
			}
			storagePath = PrivateBoxStorage.getStoragePath(context);
			if(PrivateBoxStorage.createStorageDir(context, storagePath))
			{
				// The name is appended by plain concatenation, so storagePath must end in a
				// separator for the file to land inside the directory.
				if(writeContactsFile(storagePath + "PrivateBoxContact.dat"))
				{
					status = 8;
				}
			}
		}
		return status;
	}
	
	/**
	 * Returns true only when PrivateBoxChecker holds at least one contact and the SMS and MMS
	 * counts for argument 1 add up to more than zero. Contacts with no messages give false.
	 */
	private static boolean hasContacts()
	{
		boolean ret = false;
		ArrayList<String> contacts = PrivateBoxChecker.getContacts();
		if(contacts!=null && contacts.size()>0)
		{
			Context context = MmsApp.getApplication().getApplicationContext();
			int countSms = SmsMmsDbUtils.countSms(context, 1);
			int countMms = SmsMmsDbUtils.countMms(context, 1);
			if(countSms+countMms > 0)
				ret = true;
		}
		return ret;
	}
	
	/**
	 * Returns 51 when AppUtil.isDirectoryNotEmpty is false for the storage path and 11 when the
	 * file was read. It returns 26 when hasStorage or the read fails. Both branches of the storage
	 * check resolve the same path.
	 */
	public static int getRestoreStatus()
	{
		int ret = 26;
		Context context = MmsApp.getApplication();
		String storagePath = null;
		if(PrivateBoxStorage.isInternalStorage())
		{
			storagePath = PrivateBoxStorage.getStoragePath(context);
		}
		else
		{
			storagePath = PrivateBoxStorage.getStoragePath(context);
		}
		if(!AppUtil.isDirectoryNotEmpty(storagePath))
			ret = 51;
		else
		{
			if(PrivateBoxStorage.hasStorage(context, storagePath))
			{
				if(readContactsFile(storagePath + "PrivateBoxContact.dat"))
				{
					ret = 11;
				}
			}
		}
		return ret;
	}
	
	public static boolean hasSecurityData()
	{
		return PrivateBoxStorage.isInternalStorage() || PrivateBoxStorage.hasAppStorage();
	}
	
}
