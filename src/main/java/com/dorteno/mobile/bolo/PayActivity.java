/*
 * Reuses Entry's WebView screen to load the pay page, and asks for confirmation before payment is
 * abandoned.
 */
package com.dorteno.mobile.bolo;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class PayActivity extends Entry {
	@Override
	protected String getPageUri()
	{
		return "http://i.sample-sdk.example/pay";
	}

	public void showConfirmClose()
	{
		// Dialogs need the UI thread, while calls from a WebView's JavaScript object arrive on
		// another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(PayActivity.this);
				builder.setMessage("确定取消支付吗?");
				builder.setPositiveButton("是", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Yes finishes the screen and reports PAYRESULT_CANCEL together with the
						// current order id.
						finish();
						Entry.resultPay(PAYRESULT_CANCEL);
					}
				});
				// With no listener, No only closes the dialog and the pay screen stays.
				builder.setNegativeButton("否", null);
				builder.create().show();
			}
		});
	}
}
