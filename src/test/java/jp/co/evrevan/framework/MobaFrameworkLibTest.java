/*
 * Tests MobaFrameworkLib's link to the app's Application, binding to the Play Store's billing
 * service, and the debug-only social ID header. The Robolectric config makes GameApplication the
 * app, so every activity that Host.startUnity builds belongs to it.
 */
package jp.co.evrevan.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.vending.billing.PlayStore;

import jp.co.evrevan.framework.payment.ICallbackConnection;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import example.Host;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobaFrameworkLibTest.GameApplication.class)
public class MobaFrameworkLibTest {
	/** An app that keeps its framework instance in its Application. */
	public static class GameApplication extends MobaFrameworkLibApplication {
		/**
		 * Set by the test; getFrameworkInstance hands it out as it is.
		 */
		MobaFrameworkLib framework;

		@Override
		public MobaFrameworkLib getFrameworkInstance() {
			return framework;
		}
	}

	private Activity activity;

	@Before
	public void setUp() {
		activity = Host.startUnity();
	}

	/**
	 * The last argument is the debug flag that the header test switches.
	 */
	private MobaFrameworkLib create(boolean debug) throws Exception {
		return MobaFrameworkLib.createInstance(activity, "http://127.0.0.1:9/login", Keys.ACCESS_KEY, "", Keys.SHARED_KEY, "", "service", "group", "", debug);
	}

	@Test
	public void getInstanceReturnsTheAppsFramework() throws Exception {
		GameApplication app = (GameApplication) activity.getApplication();
		app.framework = create(false);
		// getInstance is expected to return the very instance that the app's getFrameworkInstance
		// gives.
		assertSame(app.framework, MobaFrameworkLib.getInstance(activity));
	}

	/** Binds and returns what the callback heard. */
	private static String bind(MobaFrameworkLib lib) {
		final StringBuilder heard = new StringBuilder();
		lib.bindGoogleService(new ICallbackConnection() {
			public void onServiceConnected() {
				heard.append("connected");
			}

			public void onServiceDisconnected() {
				heard.append("disconnected");
			}

			public void onServiceConnectFailed(int response) {
				heard.append("failed ").append(response);
			}

			public void onServiceException(Exception e) {
				heard.append(e);
			}
		});
		// Runs the main looper so that callbacks posted to it have fired before the recorded words
		// are read.
		ShadowLooper.idleMainLooper();
		return heard.toString();
	}

	@Test
	public void bindGoogleServiceConnectsOnlyToAnInstalledStore() throws Exception {
		MobaFrameworkLib lib = create(false);
		// With no store installed, no service answers the billing intent, so binding fails with
		// FW_INTENT_NULL and billing is unavailable.
		assertEquals("failed " + MobaFrameworkLib.BILLING_RESPONSE_RESULT_FW_INTENT_NULL, bind(lib));
		assertFalse(lib.canBillingGooglePlay());

		Host.installPlayStore(activity, new PlayStore(activity, new JSONObject()));
		// The same lib binds once the store is installed, so a failed bind does not block a later
		// one.
		assertEquals("connected", bind(lib));
		assertTrue(lib.canBillingGooglePlay());
	}

	@Test
	public void debugSocialIdIsSentOnlyInDebugMode() throws Exception {
		MobaFrameworkLib debug = create(true);
		debug.setDebugSocialId(42);
		// In debug mode the header carries the ID as the string 42; without debug mode the key is
		// left out.
		assertEquals("42", debug.makeAccessHeaders().get(MobaFrameworkLib.FRAMEWORK_DEBUG_SOCIAL_ID));

		MobaFrameworkLib release = create(false);
		release.setDebugSocialId(42);
		assertFalse(release.makeAccessHeaders().containsKey(MobaFrameworkLib.FRAMEWORK_DEBUG_SOCIAL_ID));
	}
}
