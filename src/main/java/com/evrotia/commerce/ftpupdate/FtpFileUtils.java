/*
 * Reads a whole text file into one string for logging and parsing.
 */
package com.evrotia.commerce.ftpupdate;

import com.jb.ga0.commerce.util.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class FtpFileUtils {

	/**
	 * Lines are joined with their line breaks removed. If the file cannot be opened the result is
	 * the empty string, and a read error partway through returns whatever was read before it.
	 */
	public static String readFile(File fileProfiles) {
		StringBuffer stringBuffer = null;
		try (FileInputStream fileInputStream = new FileInputStream(fileProfiles);
			 InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
			 BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
			stringBuffer = new StringBuffer("");
			String str;
			while ((str = bufferedReader.readLine()) != null) {
				stringBuffer.append(str);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String stringFromFile = stringBuffer == null ? "" : stringBuffer.toString();
		LogUtils.d("FtpUpdateApi", "FtpFileUtils readFile stringFromFile: " + stringFromFile);
		return stringFromFile;
	}

}
