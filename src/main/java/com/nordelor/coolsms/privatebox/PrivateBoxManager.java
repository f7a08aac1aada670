/*
 * Holds the process-wide switch for the private box and runs its one-time setup. The constructor
 * settles the enabled flag from the saved preference. Without a usable saved value, it derives the
 * flag from the type-8 box and the contact count and saves the result. enable sets the flag and
 * persists "true". initialize syncs, refreshes, reloads and merges data for argument 1 once per
 * instance.
 */
package com.nordelor.coolsms.privatebox;

import android.os.Build;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.contact.ContactMerger;
import com.nordelor.coolsms.data.ContactSync;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.preference.CustomPreference;
import com.nordelor.coolsms.tag.MessageBoxEng;
import com.nordelor.coolsms.tag.TagInfo;
import com.nordelor.coolsms.util.ContactRefresher;
import com.nordelor.coolsms.util.Loger;

public class PrivateBoxManager {

	private static PrivateBoxManager instance = null;
	private boolean enabled;
	private boolean initialized = false;

	private PrivateBoxManager()
	{
		CustomPreference customPreference = CustomPreference.getInstance(MmsApp.getApplication());
		// Only "true" and "false3" are read back. Any other value, including the "undefine"
		// default, triggers derivation.
		String en = customPreference.getString("pref_key_privatebox_enable", "undefine");
		if("true".equals(en))
		{
			enabled = true;
		}
		else if("false3".equals(en))
		{
			enabled = false;
		}
		else
		{
			try
			{
				TagInfo boxInfo = MessageBoxEng.getInstance().getBoxByType(8);
				// A missing box enables without saving, so the check repeats the next time the
				// manager is constructed. A locked box or any private contact enables the box and
				// saves "true".
				if(boxInfo == null)
				{
					enabled = true;
				}
				else
				{
					if(boxInfo.locked || PrivateBoxChecker.countContacts()>0)
					{
						enabled = true;
						customPreference.putString("pref_key_privatebox_enable", "true");
						customPreference.commit(MmsApp.getApplication());
					}
					else
					{
						enabled = false;
						customPreference.putString("pref_key_privatebox_enable", "false3");
						customPreference.commit(MmsApp.getApplication());
					}
				}

			}
			catch(Throwable th)
			{
				// Any failure during derivation enables the box without saving.
				enabled = true;
			}
		}
		Loger.i("PrivateBoxManager", "PrivateBoxManager::PrivateBoxManager, mEnable="
				+ enabled);
	}

	public synchronized static PrivateBoxManager getInstance()
	{
		if(instance == null)
			instance = new PrivateBoxManager();
		return instance;
	}

	/**
	 * Runs only while initialized is false. On API 5 and later the sync goes to a low-priority
	 * background thread with errors swallowed. Refresh, reload and merge run on the caller's
	 * thread before the flag is set.
	 */
	public void initialize()
	{
		if(!initialized)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
			{

				Thread thread = new Thread(new Runnable() {

					@Override
					public void run()
					{
						try
						{
							ContactSync.getInstance(1).sync();
						}
						catch(Throwable th)
						{
						}
					}
				});
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			}

			ContactRefresher.refresh(1);

			try
			{
				Conversation.reload(1);
			}
			catch(Throwable th)
			{
			}

			ContactMerger.merge(MmsApp.getApplication(),
					1);
			initialized = true;
			Loger.i("PrivateBoxManager", "PrivateBoxManager::initialize..");
		}
	}

	public synchronized boolean isEnabled()
	{
		return enabled;
	}

	public synchronized void enable()
	{
		try
		{
			enabled = true;
			CustomPreference customPreference = CustomPreference
					.getInstance(MmsApp.getApplication());
			customPreference.putString("pref_key_privatebox_enable", "true");
			customPreference.commit(MmsApp.getApplication());
			Loger.i("PrivateBoxManager", "PrivateBoxManager::enable..");
		}
		catch(Throwable th)
		{
		}
	}

	public synchronized boolean isInitialized()
	{
		return initialized;
	}
}
