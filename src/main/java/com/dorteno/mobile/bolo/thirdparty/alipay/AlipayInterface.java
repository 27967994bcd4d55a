/*
 * Runs an Alipay payment off the main thread and turns its result string into a code for
 * Entry.resultPay.
 */
package com.dorteno.mobile.bolo.thirdparty.alipay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.dorteno.mobile.bolo.Entry;
import com.dorteno.mobile.bolo.utils.Utils;

public class AlipayInterface {
	public static void doPay(Context ct, final String order)
	{
		final Activity act = (Activity)ct;
		// Created on the calling thread, so doPay must be called from a thread with a Looper, such
		// as the main thread, where resultPay then runs.
		final Handler h = new Handler() {
			public void handleMessage(Message msg) {
				Entry.resultPay(msg.what);
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				// PayTask.pay blocks until the payment ends, hence the worker thread; ct must be
				// an Activity for the cast above.
				String result = new PayTask(act).pay(order, true);
				Utils.log("alipay: " + result);
				//9000: 支付成功
				h.sendEmptyMessage(result.contains("resultStatus={9000}") ? 0 : Entry.PAYRESULT_FAILED);
			}
		}).start();
	}
}
