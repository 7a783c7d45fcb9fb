/*
 * Runs MobaFrameworkLib's server calls against a local GameServer that sells one item, coin100
 * under id 1. setUp starts the server before createInstance, since the lib is given its login URL,
 * and tearDown stops the server after each test. The tests cover a failed login, keyword linking,
 * the plain and listener request methods, and which sites loadWebView sends the access headers to.
 */
package jp.co.evrevan.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.net.IFWHttpRequestListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Host;

/**
 * MobaFrameworkLib's calls to the game's server, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkConnectionTest {
	private Activity activity;
	private GameServer server;
	private MobaFrameworkLib lib;

	@Before
	public void setUp() throws Exception {
		activity = Host.startUnity();
		server = new GameServer(Keys.ACCESS_KEY, new JSONObject().put("1", new JSONObject("{id: '1', product_id: 'coin100', name: 'Coins'}")));
		server.start();
		lib = MobaFrameworkLib.createInstance(activity, server.loginUrl(), "1.0", Keys.ACCESS_KEY, "", Keys.SHARED_KEY, "", "service", "group", "");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static Map<String, Object> param(String key, Object value) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(key, value);
		return param;
	}

	@Test
	public void setupBaseHostPathFailsWithTheLoginServersError() throws Exception {
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "";
		// This overload takes no version argument, and the package's versionName was just emptied,
		// so the login request goes out with an empty version.
		lib = MobaFrameworkLib.createInstance(activity, server.loginUrl(), Keys.ACCESS_KEY, "", Keys.SHARED_KEY, "", "service", "group", "");
		try {
			lib.setupBaseHostPath();
			throw new AssertionError("an empty version is refused");
		} catch (MobaFrameworkException e) {
			assertEquals(1, e.getErrorCode());
			// The message is the server's own error code and text joined by a colon, not the text
			// Error.ERROR_MSG holds for code 1.
			assertEquals(GameServer.ERROR_NO_VERSION + ":version is required", e.getMessage());
		}
		// A failed setup leaves no base host path behind.
		assertNull(lib.getBaseHostPath());
	}

	@Test
	public void keywordIsLinkedToTheUuidAndFoundByItsSecret() throws Exception {
		MobaFrameworkData linked = lib.authnationKeywordByUUID("keyword", "secret", false);
		assertTrue(linked.isEnable);
		assertEquals(lib.getUUID(), linked.returnDataJson.getString("uuid"));

		MobaFrameworkData found = lib.authnationUUIDByKeyword("keyword", "secret");
		assertTrue(found.isEnable);
		assertEquals(lib.getUUID(), found.returnDataJson.getString("uuid"));

		MobaFrameworkData wrong = lib.authnationUUIDByKeyword("keyword", "wrong");
		assertFalse(wrong.isEnable);
		assertEquals(GameServer.ERROR_NOT_LINKED, wrong.returnCode);
	}

	@Test
	public void requestsSendTheirParametersAndGetTheDecryptedAnswer() throws Exception {
		FWHttpResponse response = new FWHttpResponse();
		// requestGet fills the FWHttpResponse it is given with the status and returns the answer,
		// which MobaFrameworkData then parses.
		MobaFrameworkData items = new MobaFrameworkData(lib.requestGet("payment", "itemlist", param("type", "item"), response));
		assertEquals(200, response.code);
		assertEquals("coin100", items.returnDataJson.getJSONObject("list").getJSONObject("1").getString("product_id"));

		// The post and multipart-post forms reach the same server call and get the same enabled
		// answer.
		assertTrue(new MobaFrameworkData(lib.requestPost("payment", "ispurchase", param("product_id", "coin100"), null)).isEnable);
		assertTrue(new MobaFrameworkData(lib.requestMultiPost("payment", "ispurchase", param("product_id", "coin100"), null)).isEnable);
		MobaFrameworkData refused = new MobaFrameworkData(lib.requestMultiPost("payment", "ispurchase", param("product_id", "shield"), null));
		assertEquals(GameServer.ERROR_NOT_SOLD, refused.returnCode);
		// The server counts one call for each of the four requests made in this test.
		assertEquals(4, server.calls().size());
	}

	@Test
	public void listenersReceiveTheAnswerAsItIsSent() throws Exception {
		final StringBuilder events = new StringBuilder();
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		IFWHttpRequestListener listener = new IFWHttpRequestListener() {
			public void onRecieveData(byte[] buffer) {
				data.write(buffer, 0, buffer.length);
			}

			public void onReceiveResponce(FWHttpResponse info) {
				events.append("response ").append(info.code).append(';');
			}

			public void onFailed(FWHttpResponse info) {
				events.append("failed;");
			}

			public void onFinishLoading() {
				events.append("finished;");
			}
		};
		lib.requestGetCallback("payment", "itemlist", param("type", "item"), null, listener);
		lib.requestPostCallback("payment", "ispurchase", param("product_id", "coin100"), null, listener);
		lib.requestMultiPostCallback("payment", "ispurchase", param("product_id", "coin100"), null, listener);
		// The events are checked without waiting, so each request must report its response and
		// then its end before it returns.
		assertEquals("response 200;finished;response 200;finished;response 200;finished;", events.toString());
		// ISO-8859-1 maps each byte to one char, so the body bytes are checked exactly as they
		// were sent; they start with MODE=1.
		assertTrue(new String(data.toByteArray(), StandardCharsets.ISO_8859_1).startsWith("MODE=1"));

		events.setLength(0);
		// This overload takes a full URL. A path the server does not know answers 404, which is
		// reported as a response and then failed, with no finished.
		lib.requestGetCallback(server.baseUrl() + "x", null, null, listener);
		assertEquals("response 404;failed;", events.toString());
	}

	@Test
	public void loadWebViewSendsTheHeadersOnlyToFrameworkSites() throws Exception {
		WebView webView = new WebView(activity);
		// The base host must be set up so that loadWebView can tell the server's site from other
		// sites.
		assertTrue(lib.setupBaseHostPath());
		// Port 1 on the loopback address is not a framework site, so the page loads with no extra
		// headers.
		lib.loadWebView(webView, "http://127.0.0.1:1/");
		assertEquals("http://127.0.0.1:1/", shadowOf(webView).getLastLoadedUrl());
		assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().isEmpty());

		lib.loadWebView(webView, server.baseUrl() + "/?f=top_index");
		assertEquals(server.baseUrl() + "/?f=top_index", shadowOf(webView).getLastLoadedUrl());
		assertEquals("1", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Evrevan"));
		// The headers sent are exactly the keys that makeAccessHeaders builds.
		assertEquals(lib.makeAccessHeaders().keySet(), shadowOf(webView).getLastAdditionalHttpHeaders().keySet());

		// Once a site is added, loadWebView sends the headers there too; the site is given without
		// its trailing slash.
		lib.addFrameworkSite("http://127.0.0.1:1");
		lib.loadWebView(webView, "http://127.0.0.1:1/");
		assertEquals("1", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Evrevan"));
	}
}
