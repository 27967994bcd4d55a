package com.dorteno.mobile.bolo;

import java.nio.charset.StandardCharsets;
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
			byte[] md5 = MessageDigest.getInstance("MD5").digest((_appId + seed).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : md5)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
