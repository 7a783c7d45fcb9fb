/*
 * Tests the Unity facade MobaFrameworkForUnity: how CreateInstance takes plain or
 * certificate-encrypted keys, the UUID it keeps and puts encrypted in the request headers, the
 * signature check, and the Google account picker whose result goes back to Unity as a message.
 * plain() passes the keys as they are with empty IVs and no signature. encrypted() encrypts both
 * keys with the certificate, passes their IVs, and passes the signature it is given. The header
 * check decrypts with the plain access key, so it passes only when the facade holds the decrypted
 * key.
 */
package jp.co.evrevan.framework.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

import jp.co.evrevan.framework.Keys;
import jp.co.evrevan.framework.MobaFrameworkLib;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import example.Host;

@RunWith(RobolectricTestRunner.class)
public class MobaFrameworkForUnityTest {
	private static final String LOGIN = "http://127.0.0.1:9/login";
	private Activity activity;

	@Before
	public void setUp() {
		activity = Host.startUnity();
	}

	private MobaFrameworkForUnity plain() {
		return MobaFrameworkForUnity.CreateInstance(activity, LOGIN, "1.0", Keys.ACCESS_KEY, "", Keys.SHARED_KEY, "", "service", "group", "", false);
	}

	private MobaFrameworkForUnity encrypted(String signature) throws Exception {
		// CreateInstance compares the signature passed here with the app's signing certificate; a
		// mismatch makes it return null.
		return MobaFrameworkForUnity.CreateInstance(activity, LOGIN, "1.0", Keys.encryptWithCertificate(Keys.ACCESS_KEY), Keys.ivBase64(),
				Keys.encryptWithCertificate(Keys.SHARED_KEY), Keys.ivBase64(), "service", "group", signature, false);
	}

	/** The UUID in the access headers, decrypted with the plain access key. */
	private static String uuidInHeaders(MobaFrameworkForUnity unity) throws Exception {
		// The header value is URL-safe Base64 of a JSON object with "iv" and "uuid", both URL-safe
		// Base64 themselves. The UUID is decrypted with AES, using the UTF-8 bytes of the plain
		// access key as the key.
		String header = new JSONObject(unity.MakeHeaders()).getString("X-Evrevan-header");
		// One set of flags decodes all three values: URL-safe alphabet, no line wraps, no padding.
		int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
		JSONObject json = new JSONObject(new String(Base64.decode(header, flags), StandardCharsets.UTF_8));
		byte[] uuid = Keys.aes(Cipher.DECRYPT_MODE, Keys.ACCESS_KEY.getBytes(StandardCharsets.UTF_8),
				Base64.decode(json.getString("iv"), flags), Base64.decode(json.getString("uuid"), flags));
		return new String(uuid, StandardCharsets.UTF_8);
	}

	@Test
	public void createInstanceWithPlainKeysEncryptsTheUuidHeaderWithTheAccessKey() throws Exception {
		MobaFrameworkForUnity unity = plain();
		// Equality shows that the facade encrypted the header UUID with the access key exactly as
		// it was passed.
		assertEquals(unity.GetUUID(), uuidInHeaders(unity));
	}

	@Test
	public void createInstanceDecryptsKeysWithTheSigningCertificate() throws Exception {
		Host.signApp(activity, Keys.CERTIFICATE);
		// The signature comes from the same certificate the app was signed with, so the encrypted
		// keys decrypt.
		MobaFrameworkForUnity unity = encrypted(Keys.signature(Keys.CERTIFICATE));
		assertNotNull(unity);
		assertEquals(unity.GetUUID(), uuidInHeaders(unity));
	}

	@Test
	public void createInstanceReturnsNullWhenTheSignatureDoesNotMatch() throws Exception {
		Host.signApp(activity, Keys.CERTIFICATE);
		// A signature made from bytes other than the certificate makes CreateInstance return null
		// instead of a facade.
		assertNull(encrypted(Keys.signature("another certificate".getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void uuidIsKeptAcrossInstancesUntilReset() {
		// Each plain() call builds a new facade, so an equal UUID across calls shows that the
		// value is stored, not held by one instance.
		String uuid = plain().GetUUID();
		assertEquals(36, uuid.length());
		assertEquals(uuid, plain().GetUUID());

		// ResetUUID returns a new value, and later instances read that value back.
		String reset = plain().ResetUUID();
		assertNotEquals(uuid, reset);
		assertEquals(reset, plain().GetUUID());
	}

	@Test
	public void isMatchSignaturePackageNameComparesThePackagesCertificate() throws Exception {
		Host.signApp(activity, Keys.CERTIFICATE);
		MobaFrameworkForUnity unity = plain();
		// The check passes only for the signature of the certificate that Host.signApp set for
		// this package.
		assertTrue(unity.IsMatchSignaturePackageName(Keys.signature(Keys.CERTIFICATE), activity.getPackageName()));
		assertFalse(unity.IsMatchSignaturePackageName(Keys.signature("another certificate".getBytes(StandardCharsets.UTF_8)), activity.getPackageName()));
	}

	/** Runs the picker that ShowAccountPicker starts, and answers its chooser with the given result. */
	private void pickAccount(int resultCode, Intent result) {
		// ShowAccountPicker starts GoogleAccountPickerActivity. The intent it used is taken from
		// the shadow, and the activity is built and set up from it, which starts the account
		// chooser for a result.
		plain().ShowAccountPicker("Picker", "Choose an account");
		Intent start = shadowOf(activity).getNextStartedActivity();
		GoogleAccountPickerActivity picker = Robolectric.buildActivity(GoogleAccountPickerActivity.class, start).setup().get();
		ShadowActivity.IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
		// The chooser must use the framework's pickup request code, offer only "com.google"
		// accounts and show the given description.
		assertEquals(MobaFrameworkLib.FRAMEWORK_GOOGLE_ACCOUNT_ON_ACTIVITY_RESULT_CODE_PICKUP, chooser.requestCode);
		assertArrayEquals(new String[] { "com.google" }, chooser.intent.getStringArrayExtra("allowableAccountTypes"));
		assertEquals("Choose an account", chooser.intent.getStringExtra("descriptionTextOverride"));
		// Once the chooser's result reaches the picker, the picker must finish itself.
		shadowOf(picker).receiveResult(chooser.intent, resultCode, result);
		assertTrue(picker.isFinishing());
	}

	@Test
	public void showAccountPickerSendsThePickedAccountToUnity() throws Exception {
		pickAccount(Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
		// The picked account's name is the message Unity receives.
		assertEquals("player@example.com", Host.awaitUnityMessage("onPickupGoogleAccount"));
	}

	@Test
	public void showAccountPickerSendsACancelToUnity() throws Exception {
		pickAccount(Activity.RESULT_CANCELED, null);
		// A cancelled chooser sends an empty message to the cancel callback instead of an account
		// name.
		assertEquals("", Host.awaitUnityMessage("onCacnelPickupGoogleAccount"));
	}
}
