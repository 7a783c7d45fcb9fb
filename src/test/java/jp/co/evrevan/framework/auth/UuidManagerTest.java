/*
 * Tests UuidManager under Robolectric in three cases: building it from key JSON, carrying over
 * UUIDs that the v1 manager left behind, and reading back after the shared file is damaged. Before
 * each test, setUp starts the host and signs the app with Keys.CERTIFICATE, so keys encrypted with
 * that certificate can be decrypted. The managers are built with "service" and "group", so they
 * all share one folder, named "service", under the app's external files dir.
 */
package jp.co.evrevan.framework.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;

import jp.co.evrevan.framework.Keys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Host;

@RunWith(RobolectricTestRunner.class)
public class UuidManagerTest {
	/**
	 * Its service and access group are the same "service" and "group" that the direct constructors
	 * get, so every manager in this file works on the same files.
	 */
	private static final String GROUP_JSON = "{\"service\": \"service\", \"accessGroup\": \"group\"}";
	private Activity context;

	@Before
	public void setUp() {
		context = Host.startUnity();
		Host.signApp(context, Keys.CERTIFICATE);
	}

	@Test
	public void createInstanceFromKeyJsonDecryptsTheSharedKeyWithTheSignature() throws Exception {
		// The access key is passed plain with an empty IV, while the shared key is encrypted with
		// the certificate and carries an IV, so one call covers both forms.
		String access = "{\"key_crypt\": \"" + Keys.ACCESS_KEY + "\", \"key_iv\": \"\"}";
		String shared = "{\"key_crypt\": \"" + Keys.encryptWithCertificate(Keys.SHARED_KEY) + "\", \"key_iv\": \"" + Keys.ivBase64() + "\"}";
		UuidManager manager = UuidManager.createInstance(context, access, shared, GROUP_JSON, context.getPackageName());

		String uuid = manager.getUUID();
		// 36 characters is the length of a UUID string in its 8-4-4-4-12 hyphenated form.
		assertEquals(36, uuid.length());
		// The shared file is named after the plain shared key.
		assertEquals(manager.getSharedUUID(),
				new jp.co.evrevan.framework.auth.v3.UuidManager(context, "", null, "service", "group", Keys.SHARED_KEY).getSharedUUID());
		// A second instance built from the same JSON must read back the stored UUID, not generate
		// a new one.
		assertEquals(uuid, UuidManager.createInstance(context, access, shared, GROUP_JSON, context.getPackageName()).getUUID());
	}

	@Test
	public void upgradeCopiesFilesThatOnlyV1Left() throws Exception {
		jp.co.evrevan.framework.auth.v1.UuidManager v1 =
				new jp.co.evrevan.framework.auth.v1.UuidManager(context, "", null, "service", "group", Keys.SHARED_KEY);
		// The values v1 stores are kept so they can be compared with what the current manager
		// reads after the upgrade.
		String uuid = v1.resetUUID();
		String sharedUuid = v1.resetSharedUUID();
		// Only v1's external copies are left: its private file in the shared external root, and
		// its shared file.
		for (File file : context.getFilesDir().listFiles()) {
			// Deleting everything in the private files dir removes the internal copies, so only
			// the external ones can supply the UUIDs.
			file.delete();
		}

		UuidManager manager = new UuidManager(context, "", null, "service", "group", Keys.SHARED_KEY);
		assertEquals(uuid, manager.getUUID());
		assertEquals(sharedUuid, manager.getSharedUUID());
		assertTrue(manager.isFindPrivateExternalFile());
		// The upgrade must have written at least one file into the "service" folder under the
		// external files dir.
		assertTrue(new File(context.getExternalFilesDir(null), "service").list().length > 0);
	}

	@Test
	public void aDamagedSharedFileLeavesTheSharedUuidEmpty() throws Exception {
		UuidManager manager = new UuidManager(context, "", null, "service", "group", Keys.SHARED_KEY);
		String uuid = manager.getUUID();
		for (File file : new File(context.getExternalFilesDir(null), "service").listFiles()) {
			// Every shared file is overwritten with bytes that cannot be read back as a UUID.
			Files.write(file.toPath(), "damaged".getBytes());
		}

		UuidManager again = new UuidManager(context, "", null, "service", "group", Keys.SHARED_KEY);
		// A damaged shared file gives an empty shared UUID rather than a failure. The private
		// UUID, kept apart from it, is still read unchanged.
		assertEquals("", again.getSharedUUID());
		assertEquals(uuid, again.getUUID());
	}
}
