/*
 * Process-wide holder of a random numeric verification code. The code stays 0 until generateCode
 * is first called.
 */
package com.nordelor.coolsms.privatebox;

import java.security.SecureRandom;

public class VerifyCode {

	private static VerifyCode instance = null;
	private static final SecureRandom random = new SecureRandom();
	private int code = 0;

	public static VerifyCode getInstance()
	{
		if(instance == null)
			instance = new VerifyCode();
		return instance;
	}

	public int getCode()
	{
		return code;
	}

	public void generateCode()
	{
		// nextInt(899999) yields 0 to 899998, so the code falls between 100000 and 999998 and
		// always has six digits.
		code = random.nextInt(899999) + 100000;
	}

}
