/*
 * Runs the SDK under Robolectric against a MockWebServer that acts as the HTTP and HTTPS proxy, so
 * requests for i.sample-sdk.example land on it and get responses in the order they were queued.
 * Each test opens a login, pay or WeChat screen from a plain game Activity, calls the WebView's
 * bolo object directly, and checks the requests sent, the toasts and dialogs shown and the
 * Messages that reach the shared handler. Worker threads post their results to the main looper, so
 * waitFor idles that looper until the expected result appears.
 */
package com.dorteno.mobile.bolo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorteno.mobile.bolo.thirdparty.wx.WXEntryActivity;
import com.dorteno.mobile.bolo.thirdparty.wx.WXInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoloTest {
	/**
	 * Receives every request through the proxy settings made in setUp, and answers with responses
	 * in enqueue order.
	 */
	private final MockWebServer server = new MockWebServer();
	private final List<Message> results = new ArrayList<>();
	/**
	 * Bound to the main looper, so it runs only when a test idles that looper, as waitFor does.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The Message passed in is recycled once handleMessage returns, so a copy is kept for
			// the assertions.
			results.add(Message.obtain(msg));
		}
	};
	private Activity game;
	private Activity screen;

	@Before
	public void setUp() throws Exception {
		// A self-made certificate for the sample host, also trusted on the client side, lets
		// HttpsURLConnection complete TLS with the mock server.
		HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("i.sample-sdk.example").build();
		HandshakeCertificates tls = new HandshakeCertificates.Builder().heldCertificate(cert).addTrustedCertificate(cert.certificate()).build();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.sslSocketFactory());
		// The true flag makes the server expect a proxy CONNECT and open the tunnel before TLS
		// starts.
		server.useHttps(tls.sslSocketFactory(), true);
		server.start();
		// Routing both schemes through the server as proxy means the sample host needs no DNS and
		// every request reaches server.
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", server.getHostName());
			System.setProperty(scheme + ".proxyPort", "" + server.getPort());
		}
		// Supplies the app1 and ch1 values that the request bodies are checked for.
		Bolo.init("app1", "ch1");
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	// The started screen and its WebView's interface.
	private EntryJavascriptInterface page(Class<? extends Activity> cls) {
		// Takes the intent the game started, checks that it names the expected screen, builds that
		// activity and pulls the WebView out of its content view.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		screen = Robolectric.buildActivity(cls, intent).setup().get();
		WebView wv = (WebView)((ViewGroup)screen.findViewById(android.R.id.content)).getChildAt(0);
		// The object Entry.onCreate registered under bolo.
		return (EntryJavascriptInterface)shadowOf(wv).getJavascriptInterface("bolo");
	}

	// Login goes through a TLS tunnel: its CONNECT comes first.
	private EntryJavascriptInterface loginPage() {
		// This response is used up answering the CONNECT, which is why the login tests call
		// request() once and discard the result before reading the POST.
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
		Entry.login(game, handler);
		return page(Entry.class);
	}

	private EntryJavascriptInterface payPage() {
		Bundle info = new Bundle();
		info.putString("title", "金币");
		// An integer amount; the pay page reports it divided by 100, so 1250 becomes 12.5.
		info.putInt("money", 1250);
		Entry.pay(game, info, handler);
		return page(PayActivity.class);
	}

	private void answer(String body) {
		server.enqueue(new MockResponse().setBody(body));
	}

	private RecordedRequest request() throws InterruptedException {
		// Returns null if nothing arrives within 5 seconds.
		return server.takeRequest(5, TimeUnit.SECONDS);
	}

	// Answers come on a worker thread: run the main looper till done.
	private void waitFor(BooleanSupplier done) {
		// At most 500 rounds of 10 ms, about 5 seconds, each running whatever the worker threads
		// posted to the main looper.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		assertTrue(done.getAsBoolean());
	}

	private void waitForResult() {
		waitFor(() -> !results.isEmpty());
	}

	private void waitForToast(String text) {
		// Waits for any toast, then compares the text of the latest one.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginSavesAndAnswersGame() throws Exception {
		EntryJavascriptInterface p = loginPage();
		answer("{\"code\":0,\"openid\":\"o1\",\"token\":\"t1\",\"uv\":77,\"deadtime\":99}");
		// The password holds &, = and + and the mail holds @, to check that they are
		// percent-encoded in the form body.
		p.Login(EntryJavascriptInterface.LOGINMODE_GUEST, "player1", "se&c=r+t", "a@b.c");
		request();
		RecordedRequest r = request();
		// A handshake shows the login POST went through the TLS tunnel.
		assertNotNull(r.getHandshake());
		String sent = r.getBody().readUtf8();
		// uv is chosen by the code, so the test lifts it from the body and recomputes storagetk as
		// Bolo.createSTK of that seed.
		String seed = sent.replaceAll(".*&uv=(\\d+)&.*", "$1");
		assertEquals("uc=player1&up=se%26c%3Dr%2Bt&ue=a%40b.c&uv=" + seed + "&storagetk=" + Bolo.createSTK(seed) + "&mode=1&appid=app1", sent);
		waitForResult();
		assertEquals(0, results.get(0).what);
		assertArrayEquals(new String[] { "o1", "t1" }, (String[])results.get(0).obj);
		// A successful login finishes the login screen.
		assertTrue(screen.isFinishing());
		assertEquals("player1", p.GetLoginUC());
	}

	@Test
	public void loginByTokenSendsSavedLogin() throws Exception {
		EntryJavascriptInterface p = loginPage();
		// Saved before LoginByTK, whose body then carries the saved uv 77 and tk t1 as storagetk,
		// with mode=0 and uc, up and ue empty.
		Entry.saveLoginInfo("player1", "t1", 77, 99);
		answer("{\"code\":0,\"openid\":\"o1\",\"token\":\"t2\",\"uv\":78,\"deadtime\":99}");
		p.LoginByTK();
		request();
		assertEquals("uc=&up=&ue=&uv=77&storagetk=t1&mode=0&appid=app1", request().getBody().readUtf8());
		waitForResult();
		// The answer has no uc, yet GetLoginUC still gives player1.
		assertEquals("player1", p.GetLoginUC());
	}

	@Test
	public void loginErrorCodeShowsItsMessage() {
		EntryJavascriptInterface p = loginPage();
		// Code -7 leads to the showLoginVerifyErr toast, and nothing reaches the game.
		answer("{\"code\":-7,\"reason\":\"wrong\"}");
		p.Login(EntryJavascriptInterface.LOGINMODE_LOGIN, "player1", "wrong12", "");
		waitForToast("账号或密码错误");
		assertTrue(results.isEmpty());
	}

	@Test
	public void failedRequestShowsSystemError() {
		EntryJavascriptInterface p = loginPage();
		// A 500 status gives HttpClient a null body, which brings up the showSystemErr toast.
		server.enqueue(new MockResponse().setResponseCode(500));
		p.Login(EntryJavascriptInterface.LOGINMODE_LOGIN, "player1", "secret1", "");
		waitForToast("系统错误,请稍后再试");
	}

	@Test
	public void shortAccountSendsNothing() {
		// Three characters fail the input check, so the showLoginInputErr toast appears at once
		// and server sees no request.
		loginPage().Login(EntryJavascriptInterface.LOGINMODE_LOGIN, "abc", "secret1", "");
		assertEquals("账号和密码须为6到18位", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.getRequestCount());
	}

	@Test
	public void payPageShowsOrderInYuan() {
		EntryJavascriptInterface p = payPage();
		assertEquals("金币", p.GetPayTitle());
		assertEquals(12.5f, p.GetPayMoney(), 0);
	}

	@Test
	public void alipayLeavesOrderUnpaid() throws Exception {
		// Mode 2 in the answer sends the order to Alipay; orderid B1 is what the game later
		// receives.
		answer("{\"code\":0,\"data\":\"b3JkZXI=\",\"orderid\":\"B1\",\"mode\":\"2\"}");
		payPage().Pay(EntryJavascriptInterface.PAYMODE_ALIPAY);
		String sent = request().getBody().readUtf8();
		// The body starts with the pay info as JSON, up to the first &, and keeps money as the
		// integer 1250.
		assertEquals(1250, new JSONObject(sent.substring(0, sent.indexOf('&'))).getInt("money"));
		assertTrue(sent.endsWith("&appid=app1&channel=ch1&mode=2"));
		waitForResult();
		// PayTask reports a status other than 9000 here, so the game gets PAYRESULT_FAILED.
		assertEquals(Entry.PAYRESULT_FAILED, results.get(0).what);
		assertEquals("B1", results.get(0).obj);
	}

	@Test
	public void otherModePaysThroughPlugin() {
		// Mode 1 goes to IpaynowPlugin, which here only shows a toast, and the game gets no
		// message.
		answer("{\"code\":0,\"data\":\"b3JkZXI=\",\"orderid\":\"B1\",\"mode\":\"1\"}");
		payPage().Pay(1);
		waitForToast("本机没有现在支付插件,订单未支付");
		assertTrue(results.isEmpty());
	}

	@Test
	public void orderErrorCodeReachesGame() {
		// A nonzero code in the order answer goes straight to the game as what.
		answer("{\"code\":-3,\"msg\":\"金额错误\"}");
		payPage().Pay(1);
		waitForResult();
		assertEquals(-3, results.get(0).what);
	}

	@Test
	public void payWithoutNetworkOffersSettings() {
		EntryJavascriptInterface p = payPage();
		// With no active network, Pay offers the settings dialog instead of posting.
		shadowOf((ConnectivityManager)screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		p.Pay(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络状态", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click's work so that the settings intent is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
		assertEquals(0, server.getRequestCount());
	}

	@Test
	public void closePayAfterConfirming() {
		payPage().ClosePay();
		// Pressing yes in the confirmation sends PAYRESULT_CANCEL and finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForResult();
		assertEquals(Entry.PAYRESULT_CANCEL, results.get(0).what);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void completePayReportsSuccess() {
		// CompletePay reports 0 and finishes the screen.
		payPage().CompletePay();
		waitForResult();
		assertEquals(0, results.get(0).what);
		assertTrue(screen.isFinishing());
	}

	// WeChat login: WeChat starts WXEntryActivity with its answer

	private Activity wxAnswer(int errCode, String code) {
		// login stores the handler first, so the answer carried in the errCode and code extras has
		// a handler to reach.
		WXInterface.login(game, "wx1", handler);
		Intent intent = new Intent(game, WXEntryActivity.class).putExtra("errCode", errCode).putExtra("code", code);
		return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
	}

	@Test
	public void wxRefusalSendsFailure() {
		// errCode -4 is a refusal: the activity finishes, the game gets -1 and nothing is posted.
		assertTrue(wxAnswer(-4, null).isFinishing());
		waitForResult();
		assertEquals(-1, results.get(0).what);
		assertEquals(0, server.getRequestCount());
	}

	@Test
	public void wxCodeVerifiedReachesGame() throws Exception {
		// The verify answer is comma-separated: uid 7 becomes what, and user1 and key1 become the
		// obj array.
		answer("7,user1,key1");
		wxAnswer(0, "C1");
		RecordedRequest r = request();
		// Through an HTTP proxy the request line carries the full URL, which shows that the
		// plain-http verify address was used.
		assertTrue(r.getRequestLine().contains("http://i.sample-sdk.example/wx-verify"));
		assertEquals("wxcode=C1", r.getBody().readUtf8());
		waitForResult();
		assertEquals(7, results.get(0).what);
		// The progress dialog shown while verifying is gone once the result arrives.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertArrayEquals(new String[] { "user1", "key1" }, (String[])results.get(0).obj);
	}
}
