//Stand-in for the Ipaynow payment plugin, a billing service not rebuilt here: it takes no payment and leaves the order unpaid.
package com.ipaynow.plugin.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

public class IpaynowPlugin {
	private static ProgressDialog _loading = null;

	public static void setPayLoading(ProgressDialog loading)
	{
		_loading = loading;
	}

	public static void pay(Activity act, String order)
	{
		_loading.dismiss();
		Toast.makeText(act, "本机没有现在支付插件,订单未支付", Toast.LENGTH_SHORT).show();
	}
}
