/*
 * Bridges JavaScript in a WebView to native login and payment flows. The getters return values
 * read from Entry. Login, LoginByTK, PaySelector and Pay move their work onto the activity's UI
 * thread, because WebView calls bridge methods on a background thread, while ClosePay and
 * CompletePay act on the activity directly. Login passes through _login's length check to
 * _postLogin, which posts a form-encoded request and, on success, finishes the activity, saves the
 * credentials and reports through Entry.resultLogin. Pay checks connectivity, then _pay requests
 * an order and hands the decoded payload to AlipayInterface or IpaynowPlugin, depending on the
 * mode the server returns.
 */
package com.dorteno.mobile.bolo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.dorteno.mobile.bolo.thirdparty.alipay.AlipayInterface;
import com.dorteno.mobile.bolo.utils.Base64;
import com.dorteno.mobile.bolo.utils.HttpClient;
import com.dorteno.mobile.bolo.utils.Utils;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.sy37.sdk.libs.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EntryJavascriptInterface {
	public final static String _version = "20160114";

	public final static int LOGINMODE_LOGIN = 0;
	public final static int LOGINMODE_GUEST = 1;
	public final static int LOGINMODE_REGLOGIN = 2;
	/**
	 * This has the same value as LOGINMODE_REGLOGIN, but it is compared only against the server's
	 * "mode" field in _pay, not against the argument given to Pay.
	 */
	public final static int PAYMODE_ALIPAY = 2;
	
	private Context _ct = null;
	private WebView _view = null;
	private static String _preData = "";
	
	/**
	 * This static field is shared by all instances, and each constructor overwrites it. It holds
	 * the most recently created interface's context until resetCurrentContext swaps in Entry's
	 * current one.
	 */
	private static Context ctx = null;
	
	public EntryJavascriptInterface(Context ct, WebView wv)
	{
		_ct = ct;
		ctx = _ct;
		_view = wv;
	}
	
	public static void resetCurrentContext()
	{ 
		ctx = Entry.getCurrentContext();
	}
	
	public static Context getCurrentContext()
	{
		return ctx;
	}
	
	@JavascriptInterface
	public String getVersion() {
		return _version;
	}
	
	@JavascriptInterface
	public void log(String msg)
	{
		Utils.log(msg);
	}
	
	@JavascriptInterface
	public void Login(final int mode, final String uc, final String up, final String ue)
	{
		// _ct must be an Activity or the cast throws. Login runs on the UI thread because it may
		// show error views and finish the activity.
		Activity act = (Activity)_ct;
		act.runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
				_login(mode, uc, up, ue);
		     }
		});
	}
	
	// JS APIs for Login
	@JavascriptInterface
	public void LoginByTK()
	{
		Activity act = (Activity)_ct;
		act.runOnUiThread(new Runnable() {
		     @Override
		     public void run() { 
				// This path skips the length check and sends empty credentials. _postLogin
				// substitutes the stored uv and token for this mode.
				_postLogin(LOGINMODE_REGLOGIN, "", "", "");
		     }
		});
	}
	@JavascriptInterface
	public String GetLoginUC()
	{
		//最后一次登录用户标识（优先以uid为准）
		return Entry.getLoginedUC();
	}
	
	@JavascriptInterface
	public String GetPayTitle()
	{
		// An empty bundle yields "". A non-empty bundle without "title" makes getString return
		// null.
		Bundle b = Entry.getPayInfo();
		if (b.isEmpty())
			return "";
		return b.getString("title");
	}
	@JavascriptInterface
	public String GetPayDesc()
	{
		Bundle b = Entry.getPayInfo();
		if (b.isEmpty())
			return "";
		return b.getString("desc");
	}
	@JavascriptInterface
	public float GetPayMoney()
	{
		// The amount is held in cents, so 1999 becomes 19.99f.
		int b = Entry.getPayMoney();
		if (b == 0)
			return 0.0f;
		return (float)(b / 100.0);
	}
	@JavascriptInterface
	public void PaySelector()
	{
		Activity act = (Activity)_ct;
		act.runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	 Entry.showPaySelector();
		     }
		});
	}
	
	@JavascriptInterface
	public void ClosePay()
	{
		// This requires _ct to be a PayActivity, and it calls straight from the bridge thread
		// without runOnUiThread.
		PayActivity act = (PayActivity)_ct;
		act.showConfirmClose();
	}
	
	@JavascriptInterface
	public void CompletePay()
	{
		Activity act = (Activity)_ct;
		// Pay completion is reported with code 0 after the page's activity is closed.
		act.finish();
		Entry.resultPay(0);
	}
	
	@JavascriptInterface
	public void Pay(final int mode)
	{
		Activity act = (Activity)_ct;
		act.runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	//判断网络
		 		ConnectivityManager cm = (ConnectivityManager)_ct.getSystemService(Context.CONNECTIVITY_SERVICE);
		 		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		 		
		 		// getActiveNetworkInfo returns null when no network exists, so both a null result
		 		// and a disconnected network lead to the settings prompt.
		 		if (networkInfo != null && networkInfo.isConnected()) {
		 			_pay(mode);
		 		} else {
		 			AlertDialog.Builder builder = new AlertDialog.Builder(_ct);
		 			
		 			builder.setIcon(R.drawable.sy37_bg_account_right_flag);
		 			builder.setTitle("网络状态");
		 			builder.setMessage("没有可用网络,是否进入设置?");
		 			builder.setPositiveButton("是", new DialogInterface.OnClickListener()
		 			{
		 				
		 				@Override
		 				public void onClick(DialogInterface dialog, int which)
		 				{
		 					// Opening wireless settings does not retry the payment, so JS must
		 					// call Pay again.
		 					_ct.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		 				}
		 				
		 			});
		 			builder.setNegativeButton("否", new DialogInterface.OnClickListener()
		 			{
		 				
		 				@Override
		 				public void onClick(DialogInterface dialog, int which)
		 				{
		 					Toast.makeText(_ct, "联网失败", Toast.LENGTH_SHORT).show();
		 				}
		 			});
		 			builder.create().show();
		 		}
		     }
		});
	}
	
	private void _login(int mode, String uc, String up, String ue) 
	{
		Utils.log("Login:" +  mode);
		
    	// The lengths are measured after trimming, but the untrimmed values are sent. For example,
    	// "  abc123  " trims to 6 characters and passes. uc and up must each be 6 to 18 characters
    	// inclusive, and ue is not checked.
    	int cl = uc.trim().length();
		int pl = up.trim().length();
		if (cl < 6 || cl > 18 | pl < 6 | pl > 18) {
			Entry.showLoginInputErr();
			return;
		}
		
		_postLogin(mode, uc, up, ue);
	}
	
	private void _postLogin(int mode, String uc, String up, String ue) 
	{
		//显示等待窗口
		Entry.showProgressBar("正在发送请求...");
		
		//请求用户登录接口
		String uri = "https://i.sample-sdk.example/api/user/login";
		// A new login uses the current time in milliseconds as seed. A token login reuses the
		// stored uv, so the server sees the value it issued.
		long seed = System.currentTimeMillis();
		if (mode == LOGINMODE_REGLOGIN)
			seed = Entry.getLoginedUV();
		String data = "uc=" + Uri.encode(uc);
		data += "&up=" + Uri.encode(up);
		data += "&ue=" + Uri.encode(ue);
		data += "&uv=" + seed;
		Utils.log("create-seed: " + seed);
		
		// A token login sends the stored token and forces mode 0, so the server treats the account
		// as a standard login.
		if (mode == LOGINMODE_REGLOGIN)
		{
			data += "&storagetk=" + Entry.getLoginedTK();
			//强制把账号转为标准用户
			data += "&mode=" + LOGINMODE_LOGIN;
		}
		else
		{
			// For other modes the storage token is derived from the seed, so the uv and storagetk
			// sent together always come from the same number.
			data += "&storagetk=" + Bolo.createSTK("" + seed);
			data += "&mode=" + mode;
		}
		
		data += "&appid=" + Bolo.getAppId();
		    
		// The no-argument Handler binds to the looper of the calling thread, here the UI thread,
		// so handleMessage may touch views. Only what == 200 is handled, and any other status just
		// hides the progress bar.
		HttpClient.AsyncPost(uri, data, new Handler() {
	        public void handleMessage(Message msg) {
	        	//关闭等待窗口
	        	Entry.hideProgressBar();
	            
	            switch (msg.what) {
	            case 200:
	            	if (msg.obj == null) {
	            		Entry.showSystemErr();
	            		return;
	            	}
	            	
	            	//分析结果
	            	String dt = (String)msg.obj;
	            	
	            	int code = -99;
	                String token = "";
	                String openid = "";
	                long uv = 0;
	            	long deadtime = 0;
	            	
	            	try {
	            		JSONObject result = new JSONObject(dt);
	            		code = result.getInt("code");
	            		
						if (code != 0) {
							// The reason text is discarded. If it is missing, getString throws and
							// the catch shows the system error.
							result.getString("reason"); 
						} else {
							openid = result.getString("openid");
							token = result.getString("token");
							uv = result.getLong("uv");
							deadtime = result.getLong("deadtime");
						}
	            		
	            	} catch (JSONException e) {
	            		e.printStackTrace();
	            		Entry.showSystemErr();
	            		return;
	            	}
	            	
	            	// -3 takes the success branch even though openid, token, uv and deadtime were
	            	// read only for code 0. It therefore saves an empty token with uv 0 and, if
	            	// saving works, reports -3.
	            	if (code != 0 && code != -3) {
	            		switch (code)
	                    {
	                        case -8:
	                        case -7:
	                        	Entry.showLoginVerifyErr();
	                            break;
	                        case -6:
	                        	Entry.showSystemErr();
	                            break;
	                        case -5:
	                        	Entry.showRegExistsErr();
	                            break;
	                        case -4:
	                        	Entry.showLoginTokenErr();
	                            break;
	                        case -2:
	                        	Entry.showLoginInputErr();
	                            break;
	                        case -1:
	                        	Entry.showLoginInputErr();
	                            break;
	                        // Nonzero codes not listed here show no message at all.
	                        default:
	                            break;
	                    }
					} else {
						Utils.log("recv-seed: " + deadtime);
						//发送验证成功消息以后 关闭 activity
						Activity act = (Activity)_ct;
						act.finish();
						
						//把登录信息记录到本地
						String uc_ = uc;
						// A token login sends an empty uc, so the last stored identifier is kept
						// as the account being saved.
						if (uc_.compareTo("") == 0) uc_ = Entry.getLoginedUC();
		            	// If the save fails, -1 is reported whatever code the server returned.
		            	if (!Entry.saveLoginInfo(uc_, token, uv, deadtime)) {
		            		Entry.resultLogin(-1, openid, token);
		            	} else {
		            		Entry.resultLogin(code, openid, token);
		            	}
					}
	            	break;
	            }
	        }
		});
	}
	
	private void _pay(int mode)
	{
		// The dialog cannot be cancelled. It is dismissed in the 200 branch and then handed to
		// IpaynowPlugin as its loading indicator.
		final ProgressDialog progressDialog = new ProgressDialog(_ct);
        progressDialog.setTitle("示例平台");
        progressDialog.setMessage("正在生成订单...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
		
        //请求Api接口获取支付信息
      	String uri = "http://i.sample-sdk.example/api/pay/creator";
      	// The pay info is serialised from Entry's bundle, and the fields below are appended to
      	// form the post body.
      	String data = Utils.Bundle2Json(Entry.getPayInfo());
      	data += "&appid=" + Bolo.getAppId();
      	data += "&channel=" + Bolo.getChannel();
      	data += "&mode=" + mode;
      	
      	HttpClient.AsyncPost(uri, data, new Handler() {
              public void handleMessage(Message msg) {
                  switch (msg.what) {
                  case 200:
                  	progressDialog.dismiss();
                  	
                  	if (msg.obj == null) {
                        Utils.log("pay err:(-999)系统错误");
                        Entry.resultPay(-999);
                		return;
                	}
                  	//分析结果
                  	String dt = (String)msg.obj;
                  	
                  	int code = -99;
                  	String err = "";
                  	String data = "";
                  	// This local variable shadows the parameter. The server's "mode" field, not
                  	// the caller's choice, selects the payment channel.
                  	int mode = 0;
                  	
                  	Utils.log("pay create-order:" + dt);
                  	try {
                  		JSONObject result = new JSONObject(dt);
                  		code = result.getInt("code");
						if (code != 0) {
    						err = result.getString("msg"); 
    					} else {
    						data = result.getString("data");
    						// The "data" field is Base64-decoded into the payload that the chosen
    						// payment library receives.
    						data = new String(Base64.decode(data));
    						
							String or = result.getString("orderid");
							mode = Integer.parseInt(result.getString("mode"));
							
							// The order id is recorded before dispatch, so Entry knows it when the
							// payment result arrives.
							Entry.setCurrentBoloOrderId(or);
                      	}
						
                  	} catch (JSONException e) {
                  		e.printStackTrace();
                  	}
	            	
                  	// If the "code" field itself can't be parsed, code stays -99 and is reported
                  	// through resultPay like a server error.
                  	if (code !=0)
                  	{
                  		Utils.log("pay err:(" + code + ")" + err);
                  		Entry.resultPay(code);
                  	}
                  	else
                  	{
                  		Utils.log("pay msg:" + data);
                  		// Mode 2 goes to AlipayInterface, and every other mode goes to
                  		// IpaynowPlugin.
                  		if (mode == PAYMODE_ALIPAY) 
                  		{
                  			//Alipay
                  			AlipayInterface.doPay(_ct, data);
                  		} 
                  		else 
                  		{
                  			IpaynowPlugin.setPayLoading(progressDialog);
							IpaynowPlugin.pay((Activity)_ct, data);
                  		}
                  	}
                  default:
                  	break;
                  }
              }
      	});
	}
}
