/*
 * Checks KeyStorageManager's three key storages, and PackSF2 packing, on the device that
 * Host.startUnity sets up.
 */
package jp.co.evrevan.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Host;

@RunWith(RobolectricTestRunner.class)
public class KeyStorageManagerTest {
	private MobaFrameworkLib lib;

	@Before
	public void setUp() throws Exception {
		Activity activity = Host.startUnity();
		lib = MobaFrameworkLib.createInstance(activity, "http://127.0.0.1:9/login", Keys.ACCESS_KEY, "", Keys.SHARED_KEY, "", "service", "group", "");
	}

	@Test
	public void storagesKeepTheirValuesInTheirOwnPlaces() throws Exception {
		KeyStorageManager manager = new KeyStorageManager();
		try {
			manager.getSharedKeystorage(lib);
			fail("the shared storage is not set yet");
		} catch (IllegalStateException expected) {
		}
		manager.setSharedKeychain(lib, "package", "prefix", "group", "device");
		manager.getSharedKeystorage(lib).set("shared", "1");
		manager.getPrivateKeystorage(lib, "device").set("private", "2");
		manager.getPrivateExternalKeystorage(lib, "device").set("external", "3");

		// A new manager set up with the same arguments reads each value back, so the values
		// outlast the manager that wrote them.
		KeyStorageManager again = new KeyStorageManager();
		again.setSharedKeychain(lib, "package", "prefix", "group", "device");
		assertEquals("1", again.getSharedKeystorage(lib).get("shared"));
		assertEquals("2", again.getPrivateKeystorage(lib, "device").get("private"));
		assertEquals("3", again.getPrivateExternalKeystorage(lib, "device").get("external"));
		// A key that was never written reads as an empty string, and the private storage does not
		// see the shared storage's keys.
		assertEquals("", again.getPrivateKeystorage(lib, "device").get("shared"));
		// The shared file lies under the external shared storage path, while the private external
		// file lies directly in the external storage path.
		assertTrue(again.getSharedKeystorage(lib).getFilename().startsWith(lib.getExternalSharedStoragePath() + "/"));
		assertTrue(new File(again.getPrivateExternalKeystorage(lib, "device").getFilename()).getParent().equals(lib.getExternalStoragePath()));
	}

	@Test
	public void privateStoreModeSharesThePrivateStorage() {
		KeyStorageManager manager = new KeyStorageManager();
		// An access group of private makes the shared storage the very same object as the private
		// one.
		manager.setSharedKeychain(lib, "package", "prefix", "private", "device");
		assertSame(manager.getPrivateKeystorage(lib, "device"), manager.getSharedKeystorage(lib));
	}

	@Test
	public void onePackReadsPacksOfOtherFileCounts() {
		PackSF2 one = new PackSF2("key");
		one.addFile("a", "1");
		PackSF2 five = new PackSF2("key");
		for (int i = 0; i < 5; i++) {
			five.addFile("name" + i, "value" + i);
		}

		PackSF2 reader = new PackSF2("key");
		// One reader parses a pack of one file and then a pack of five, all made with the same
		// key; after the second parse it serves the second pack's values.
		assertTrue(reader.parsePackdata(one.PutFiles()));
		assertTrue(reader.parsePackdata(five.PutFiles()));
		assertEquals("value4", reader.getPackDataString("name4"));
	}
}
