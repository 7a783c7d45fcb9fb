/*
 * Reads this app's own version name and version code from the PackageManager entry for its package
 * name. Both public getters share one private lookup that returns null if the package isn't found.
 * In that case the name comes back null and the code comes back zero.
 */
package jp.co.evrevan.applicationinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApplicationInfo {

	private static PackageInfo GetPakageInfo(Context context) {

		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return packageInfo;
	}

	public static String GetBundleVersion(Context context) {

		String version = null;
		PackageInfo packageInfo = GetPakageInfo(context);
		if (packageInfo != null) {
			version = packageInfo.versionName;
		}
		return version;
	}

	public static int GetBundleVersionCode(Context context) {

		int versionCode = 0;
		PackageInfo packageInfo = GetPakageInfo(context);
		if (packageInfo != null) {
			versionCode = packageInfo.versionCode;
		}
		return versionCode;
	}
}
