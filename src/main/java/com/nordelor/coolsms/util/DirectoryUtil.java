/*
 * Creates directories under the app's external storage folder and deletes directory trees.
 * makeDirNoMedia also drops an empty ".nomedia" marker into directories it creates. Failures are
 * logged where caught and reported as a null or false result.
 */
package com.nordelor.coolsms.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class DirectoryUtil
{
	/**
	 * Built once, when the class is first loaded, from the external storage directory with
	 * "/COOLSMS" appended.
	 */
	public static final String rootDir = Environment.getExternalStorageDirectory() + "/COOLSMS";

	private static final String[] dirs = { rootDir, rootDir + "/.temp", rootDir + "/.goim", rootDir + "/.theme",
			rootDir + "/bigface", rootDir + "/bigfacesmall", rootDir + "/cache/GoApps", rootDir + "/download/thumb",
			rootDir + "/download/map", rootDir + "/facebook", rootDir + "/ShareTheme", rootDir + "/temp",
			rootDir + "/voicesms" };

	public static File makeDirNoMedia(String path)
	{
		try
		{
			File dir = new File(path);
			// A plain file at the path is deleted so a directory can be made in its place; if that
			// deletion fails the result is null.
			if (dir.isFile())
			{
				if (!dir.delete())
					return null;
			}
			if (!dir.exists())
			{
				// The marker is only written into a directory created by this call, so an existing
				// directory is returned as is, and a marker that fails to be created is logged
				// without failing the call.
				if (!dir.mkdirs())
					return null;
				File f = new File(path, ".nomedia");
				try
				{
					f.createNewFile();
				}
				catch (IOException e)
				{
					Loger.e("DirectoryUtil", "", e);
				}
			}

			return dir;
		}
		catch (Throwable e)
		{
			Loger.e("DirectoryUtil", "", e);
			return null;
		}
	}

	public static File makeDir(String path)
	{
		try
		{
			File dir = new File(path);
			if (dir.isFile())
			{
				if (!dir.delete())
					return null;
			}
			if (!dir.exists())
			{
				if (!dir.mkdirs())
					return null;
			}

			return dir;
		}
		catch (Throwable e)
		{
			Loger.e("DirectoryUtil", "", e);
			return null;
		}
	}

	/**
	 * Children are removed before their parent because File.delete fails on a non-empty directory.
	 * The walk stops at the first failure and leaves the remaining entries in place. A null
	 * listing from an unreadable directory also gives false.
	 */
	public static boolean deleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory.isDirectory())
		{
			String[] children = fileOrDirectory.list();
			if (children == null)
				return false;
			for (String file : children)
			{
				if (!deleteRecursive(new File(fileOrDirectory, file)))
					return false;
			}
		}
		return fileOrDirectory.delete();
	}
}
