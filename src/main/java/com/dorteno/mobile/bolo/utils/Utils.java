/*
 * Logging under the tag Bolo, and a Bundle-to-JSON conversion.
 */
package com.dorteno.mobile.bolo.utils;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Utils {
	private final static String TAG = "Bolo";

	public static void log(String msg)
	{
		Log.d(TAG, msg);
	}

	public static void err(String msg)
	{
		Log.e(TAG, msg);
	}

	public static String Bundle2Json(Bundle b)
	{
		// Copies each key and value into a map for JSONObject to serialise, so {money=1250}
		// becomes the field money with the number 1250; the HashMap gives no fixed key order.
		Map<String, Object> map = new HashMap<>();
		for (String key : b.keySet())
			map.put(key, b.get(key));
		return new JSONObject(map).toString();
	}
}
