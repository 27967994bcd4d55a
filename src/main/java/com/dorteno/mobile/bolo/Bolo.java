/*
 * Keeps the app id and channel given to init in static fields for the rest of the SDK to read, and
 * hashes the stored app id with a seed in createSTK, so init must run before createSTK.
 */
package com.dorteno.mobile.bolo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Bolo {
	private static String _appId = "";
	private static String _channel = "";

	public static void init(String appId, String channel)
	{
		_appId = appId;
		_channel = channel;
	}

	public static String getAppId()
	{
		return _appId;
	}

	public static String getChannel()
	{
		return _channel;
	}

	//存储令牌: md5(appid + seed)
	public static String createSTK(String seed)
	{
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest((_appId + seed).getBytes());
			// BigInteger drops leading zero bytes, so %032x pads the digest back to 32 lowercase
			// hex digits; after init("app1", ...), seed "77" hashes the string "app177".
			return String.format("%032x", new BigInteger(1, md5));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
