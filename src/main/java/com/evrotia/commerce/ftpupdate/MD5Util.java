/*
 * Streams a file through an MD5 digest in 8 KB blocks and returns the 16-byte result as 32
 * lower-case hex characters; a missing algorithm and read failures both surface as IOException.
 */
package com.evrotia.commerce.ftpupdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a downloaded file, as lower-case hex, to compare with the version server's "md5".
 */
public class MD5Util {

	public static String getFileMD5String(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			// The loop stops at the first read that returns 0 or -1, so an empty file gives the
			// digest of no bytes.
			while ((n = in.read(buf)) > 0) {
				digest.update(buf, 0, n);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// The & 0xff stops negative bytes from sign-extending, so 0x9c prints as 9c.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
