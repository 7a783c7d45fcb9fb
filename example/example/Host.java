package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Host setup under Robolectric, for the example and the tests: the device Unity runs on.
 */
public class Host {
	/**
	 * Starts the activity Unity runs in, with external storage mounted as on a device (the app's
	 * external files directory lies inside it), and sets it as UnityPlayer.currentActivity.
	 */
	public static Activity startUnity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String files = activity.getExternalFilesDir(null).getAbsolutePath();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(files.substring(0, files.indexOf("/Android/data/"))));
		UnityPlayer.currentActivity = activity;
		return activity;
	}

	/**
	 * Signs the app with the given certificate.
	 */
	public static void signApp(Context context, byte[] certificate) {
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] { new Signature(certificate) };
	}

	/**
	 * Every message Unity has received so far, as "object.method(message)".
	 */
	public static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * Waits up to ten seconds, running the main looper, for Unity to receive the given method's
	 * message, and returns its argument.
	 */
	public static String awaitUnityMessage(String method) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String message : unityMessages()) {
				int start = message.indexOf("." + method + "(");
				if (start >= 0) {
					return message.substring(start + method.length() + 2, message.length() - 1);
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("Unity received no " + method + ": " + unityMessages());
	}
}
