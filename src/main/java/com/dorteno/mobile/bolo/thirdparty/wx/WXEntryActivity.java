/*
 * Receives the WeChat SDK callback for an authorisation request and confirms the returned code
 * with a server. onCreate passes its launching intent to WXInterface's API and finishes at once,
 * so onResp runs on an activity that is already closing. Results go to WXInterface's handler: -1
 * on any failure, or the uid as what with user and key as obj on success.
 */
package com.dorteno.mobile.bolo.thirdparty.wx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dorteno.mobile.bolo.utils.HttpClient;
import com.dorteno.mobile.bolo.utils.Utils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private static String VALIDATE_URI = "http://i.sample-sdk.example/wx-verify";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXInterface.getApi().handleIntent(getIntent(), this);
        finish();
    }

	@Override
	public void onReq(BaseReq req) { }

	@Override
	public void onResp(BaseResp resp) {
		// Every response is cast to an auth response, so only auth requests should reach this
		// activity.
		SendAuth.Resp r = (SendAuth.Resp)resp;
		
		if (r.errCode != 0) {
			Utils.err("微信登录接口返回失败错误码：" + r.errCode);
			WXInterface.getHandler().obtainMessage(-1, "").sendToTarget();
			return;
		}
		// The dialog uses WXInterface's context because this activity was finished in onCreate.
		final ProgressDialog pd = new ProgressDialog(WXInterface.getContext());
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("微信授权成功,正在确认授权...");
		pd.setCancelable(false);
		pd.show();
		
		//验证该数据是否合法
		Handler hCheck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
		    	//收到后关闭等待界面
		      	pd.dismiss();
		    	
		        switch (msg.what) {
		        case 200: 
		        	if (msg.obj == null) {
		        		WXInterface.getHandler().obtainMessage(-1, "").sendToTarget();
		                return;
		            }
		            
		            String ret = (String)msg.obj;
		            if (ret == null || ret.length() <= 0) {
		            	WXInterface.getHandler().obtainMessage(-1, "").sendToTarget();
		            } else {
			            //分析结果
			            String [] rets = ret.split(",");
			            // The reply is expected as "uid,user,key". For example, "42,a,b" sends
			            // what 42 with {"a","b"}, while a uid of 0 or below sends nothing.
			            if (rets.length > 0) {
			                int uid = Integer.parseInt(rets[0]);
			                if (uid > 0) {
			                	String wxuser = rets[1];
			                	String wxkey = rets[2];
			                	WXInterface.getHandler().obtainMessage(uid, new String[] { wxuser, wxkey }).sendToTarget();
			            	}
			            }
		            }
		        }
		    }
		};
		
		// The authorisation code is posted as the single form field wxcode.
		String verify_data = "wxcode=" + r.code;
		HttpClient.AsyncPost(VALIDATE_URI, verify_data, hCheck);
	}
}
