/*
 * Starts a WeChat login and keeps the context, result Handler and API object in static fields, so
 * the activity that later receives WeChat's answer can read them through the getters. login must
 * run first; until then each getter returns null.
 */
package com.dorteno.mobile.bolo.thirdparty.wx;

import android.content.Context;
import android.os.Handler;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXInterface {
	private static Context _ct = null;
	private static Handler _handler = null;
	private static IWXAPI _api = null;

	//handler: what=uid, obj={wxuser, wxkey}; 失败时 what=-1
	public static void login(Context ct, String wxAppId, Handler handler)
	{
		_ct = ct;
		_handler = handler;
		// Each login replaces the API object and handler of any earlier one.
		_api = WXAPIFactory.createWXAPI(ct, wxAppId);
		_api.registerApp(wxAppId);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "bolo";
		_api.sendReq(req);
	}

	public static Context getContext()
	{
		return _ct;
	}

	public static Handler getHandler()
	{
		return _handler;
	}

	public static IWXAPI getApi()
	{
		return _api;
	}
}
