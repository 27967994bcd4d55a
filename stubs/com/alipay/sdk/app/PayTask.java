//Stand-in for Alipay's SDK, a billing service not rebuilt here: no payment is taken, every order stays unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public PayTask(Activity act) { }

	public String pay(String order, boolean showLoading)
	{
		return "resultStatus={4000};memo={本机没有支付宝,订单未支付};result={}";
	}
}
