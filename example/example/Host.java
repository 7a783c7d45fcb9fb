package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStore;
import com.unity3d.player.UnityPlayer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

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
	 * Installs the store on the device: the Play Store's billing intent resolves to it and
	 * binding hands over its binder.
	 */
	public static void installPlayStore(Context context, IInAppBillingService.Stub store) {
		String action = "com.android.vending.billing.InAppBillingService.BIND";
		ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
		packageManager.addServiceIfNotPresent(component);
		packageManager.addIntentFilterForService(component, new IntentFilter(action));
		shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(action).setPackage("com.android.vending"), component, store);
	}

	/**
	 * Creates and starts the activity that Unity's activity started last.
	 */
	public static <T extends Activity> T startedActivity(Class<T> activityClass) {
		Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/**
	 * Hands the activity the store's answer from the purchase screen it started.
	 */
	public static void answerPurchaseScreen(Activity activity, PlayStore store) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		Instrumentation.ActivityResult result = store.answerPurchaseScreen();
		shadowOf(activity).callOnActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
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
