/*
 * Sends one form POST per call on a new thread and reports the outcome to a Handler.
 */
package com.dorteno.mobile.bolo.utils;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
	//在工作线程上POST表单, handler收到 what=200, obj=应答内容 (失败时为null)
	public static void AsyncPost(final String uri, final String data, final Handler handler)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = null;
				try {
					HttpURLConnection conn = (HttpURLConnection)new URL(uri).openConnection();
					// Enabling output makes HttpURLConnection send a POST, with data as the UTF-8
					// body.
					conn.setDoOutput(true);
					OutputStream out = conn.getOutputStream();
					out.write(data.getBytes("UTF-8"));
					out.close();
					// Any status but 200 leaves body null, just as an IOException does, so callers
					// see only success or failure.
					if (conn.getResponseCode() == 200) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						// Copies 4096-byte chunks until read returns -1 at the end of the stream.
						for (int n; (n = in.read(buf)) > 0; )
							bytes.write(buf, 0, n);
						body = bytes.toString("UTF-8");
					}
				} catch (IOException e) {
					Utils.err("post " + uri + ": " + e);
				}
				// Sent with what=200 whether or not the POST worked, so the handler must check obj
				// for null.
				handler.obtainMessage(200, body).sendToTarget();
			}
		}).start();
	}
}
