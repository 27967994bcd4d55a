/*
 * Holds the static state that links a game activity with the SDK's WebView screens: login and pay
 * record the caller's Activity and Handler, then start Entry or PayActivity, whose onCreate loads
 * a page that can call a JavaScript object named bolo. The page's actions then come back through
 * resultLogin and resultPay, store login data in the bolo preferences, and show toasts or a
 * progress dialog. login or pay must run before prefs, resultLogin or resultPay, since each reads
 * fields those calls set.
 */
package com.dorteno.mobile.bolo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

public class Entry extends Activity {
	/**
	 * Negative so they differ from the 0 that AlipayInterface and a completed pay hand to
	 * resultPay on success.
	 */
	public final static int PAYRESULT_FAILED = -1;
	public final static int PAYRESULT_CANCEL = -2;

	private static Activity _act = null;
	private static Handler _loginHandler = null;
	private static Handler _payHandler = null;
	/**
	 * Starts as an empty Bundle, so getPayInfo and getPayMoney work before pay; getPayMoney then
	 * returns 0.
	 */
	private static Bundle _payInfo = new Bundle();
	/**
	 * Stays empty until setCurrentBoloOrderId, and resultPay sends whatever it holds at that
	 * moment.
	 */
	private static String _boloOrderId = "";
	private static ProgressDialog _progress = null;

	/**
	 * Subclasses override this to load another page in the same WebView setup, as PayActivity
	 * does.
	 */
	protected String getPageUri()
	{
		return "https://i.sample-sdk.example/login";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView wv = new WebView(this);
		wv.getSettings().setJavaScriptEnabled(true);
		// JavaScript must be on for the page to reach the object registered under the name bolo,
		// which is given this activity and its WebView.
		wv.addJavascriptInterface(new EntryJavascriptInterface(this, wv), "bolo");
		setContentView(wv);
		wv.loadUrl(getPageUri());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EntryJavascriptInterface.resetCurrentContext();
	}

	public static void login(Activity act, Handler handler)
	{
		_act = act;
		_loginHandler = handler;
		// The login page runs in a new Entry activity; its outcome reaches the handler later,
		// through resultLogin.
		act.startActivity(new Intent(act, Entry.class));
	}

	public static Activity getCurrentContext()
	{
		return _act;
	}

	public static void resultLogin(int code, String openid, String token)
	{
		// what is the code and obj is {openid, token}, handled on the handler's own thread; in the
		// tests a success gives code 0 with o1 and t1.
		_loginHandler.obtainMessage(code, new String[] { openid, token }).sendToTarget();
	}

	private static SharedPreferences prefs()
	{
		// Every saved login field lives in the private bolo preferences of the Activity last
		// passed to login or pay.
		return _act.getSharedPreferences("bolo", Context.MODE_PRIVATE);
	}

	public static boolean saveLoginInfo(String uc, String token, long uv, long deadtime)
	{
		// commit writes synchronously and returns whether the write succeeded.
		return prefs().edit().putString("uc", uc).putString("tk", token)
				.putLong("uv", uv).putLong("deadtime", deadtime).commit();
	}

	public static String getLoginedUC()
	{
		return prefs().getString("uc", "");
	}

	public static String getLoginedTK()
	{
		return prefs().getString("tk", "");
	}

	public static long getLoginedUV()
	{
		// 0 when nothing is saved, as uc and tk fall back to the empty string.
		return prefs().getLong("uv", 0);
	}

	public static void showProgressBar(String text)
	{
		// Shown on the context EntryJavascriptInterface reports rather than on _act; it is
		// indeterminate and not cancelable, so only hideProgressBar removes it.
		_progress = ProgressDialog.show(EntryJavascriptInterface.getCurrentContext(), "", text, true, false);
	}

	public static void hideProgressBar()
	{
		// Dismisses only the dialog from the latest showProgressBar call.
		_progress.dismiss();
	}

	private static void showErr(String text)
	{
		Toast.makeText(EntryJavascriptInterface.getCurrentContext(), text, Toast.LENGTH_SHORT).show();
	}

	public static void showLoginInputErr()
	{
		showErr("账号和密码须为6到18位");
	}

	public static void showLoginVerifyErr()
	{
		showErr("账号或密码错误");
	}

	public static void showSystemErr()
	{
		showErr("系统错误,请稍后再试");
	}

	public static void showRegExistsErr()
	{
		showErr("该账号已被注册");
	}

	public static void showLoginTokenErr()
	{
		showErr("登录已失效,请重新登录");
	}

	public static void pay(Activity act, Bundle info, Handler handler)
	{
		_act = act;
		_payInfo = info;
		_payHandler = handler;
		// Unlike login, pay opens its screen through showPaySelector, which reads the _act just
		// set.
		showPaySelector();
	}

	public static Bundle getPayInfo()
	{
		return _payInfo;
	}

	public static int getPayMoney()
	{
		// Bundle.getInt gives 0 when money is missing or not an int.
		return _payInfo.getInt("money");
	}

	public static void showPaySelector()
	{
		_act.startActivity(new Intent(_act, PayActivity.class));
	}

	public static void setCurrentBoloOrderId(String id)
	{
		_boloOrderId = id;
	}

	public static void resultPay(int code)
	{
		// obj is the order id set last, such as B1 in the tests, or empty if none was set.
		_payHandler.obtainMessage(code, _boloOrderId).sendToTarget();
	}
}
