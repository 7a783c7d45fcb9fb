/*
 * Reports the app's manifest-requested Android permissions, split into granted and denied, for
 * callers on the Unity side. Each public no-argument method takes its context from
 * UnityPlayer.currentActivity and gets the requested list from getApplicationPermissions(context).
 * It then filters that list with checkSelfPermission. The Context overloads return null for
 * "nothing", and the wrappers turn that into a one-element array holding a status word such as
 * NON_REQUIRED_PERMISSION. Callers must therefore tell these single status words apart from real
 * permission names.
 */
package com.belvolio.permissioncheck;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
	
	public static String[] check(){
		// Runtime permission checks apply from API 23 (M) upward, so older devices get
		// OLDER_VERSION without any lookup.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return new String[]{"OLDER_VERSION"};
		}
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		String[] appPermissions = getApplicationPermissions(context);
		if (appPermissions == null || appPermissions.length == 0) {
			return new String[]{"NON_REQUIRED_PERMISSION"};
		}
		String[] deniedPermissions = getDeniedPermissions(context, appPermissions);
		// Null here means every requested permission is already granted, and it is reported with
		// the same word used when none are requested.
		if (deniedPermissions == null) {
			return new String[]{"NON_REQUIRED_PERMISSION"};
		}
		 Boolean isReject = getUserRejectStatus(activity, deniedPermissions);
		 // getUserRejectStatus turns false as soon as one denied permission has no rationale to
		 // show, and that case returns USER_REJECTED. The denied list itself comes back only when
		 // every denied permission would show a rationale.
		 if (!isReject){
			return new String[]{"USER_REJECTED"};
		 } 
		 return deniedPermissions;
	}

	/*
	 * Unityから使用する
	 * アプリで設定されたパーミッションリストを取得する
	 * 処理
	 * アプリで要求しているパーミッションを取得する
	 * @return アプリで要求しているパーミッションリスト
	 * */
	public static String[] getApplicationPermissions() {
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		String[] permissions = getApplicationPermissions(context);
		if (permissions == null || permissions.length == 0) {
			return new String[]{"NON_REQUIRED_PERMISSION"};
		}
		return permissions;
	}

	/*
	 * アプリで設定されたパーミッションリストを取得する
	 * 処理
	 * アプリで要求しているパーミッションを取得する
	 * @return アプリで要求しているパーミッションリスト
	 * */
	public static String[] getApplicationPermissions(Context context) {

		PackageManager pm = context.getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
		}
		catch (PackageManager.NameNotFoundException e) {
			// Returns null when the lookup fails. requestedPermissions is also null when the
			// manifest requests none, which is why callers test for both null and empty.
			return null;
		}

		return info.requestedPermissions;
	}

	/*
	 * パーミッションが許可されているパーミッションを取得する
	 * 処理
	 *  アプリが使用している許可されたパーミッションを取得する
	 * @return 許可が取れたパーミッションリスト
	 * */
	public static String[] getGrantedPermissions() {
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		String[] appPermissions = getApplicationPermissions(context);
		if (appPermissions == null || appPermissions.length == 0) {
			return new String[]{"NON_REQUIRED_PERMISSION"};
		}
		String[] permissions = getGrantedPermissions(context, appPermissions);
		if (permissions == null) {
			// Reached only when requested permissions exist but none of them is granted.
			return new String[]{"NON_GRANTED_PERMISSION"};
		}
		return permissions;
	}

	/*
	 * パーミッションが許可されているパーミッションを取得する
	 * 処理
	 *  アプリが使用している許可されたパーミッションを取得する
	 * @return 許可が取れたパーミッションリスト
	 * */
	public static String[] getGrantedPermissions(Context context, String[] permissions) {
		List<String> grantedPermissions = new ArrayList<>();
		if (permissions == null || permissions.length == 0) {
			return null;
		}

		for (String permission : permissions) {
			// Permissions are checked one by one and keep their manifest order in the result.
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) grantedPermissions.add(permission);
		}

		if (grantedPermissions.isEmpty()) {
			return null;
		}
		return grantedPermissions.toArray(new String[0]);
	}


	/**
	 * アプリで使用している許可されていないパーミッションを取得する
	 * 処理
	 * アプリが使用している許可されていないパーミッションを取得する
	 * @return 許可が取れていないパーミッションリスト
	 * */
	public static String[] getDeniedPermission() {
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		String[] appPermissions = getApplicationPermissions(context);
		if (appPermissions == null || appPermissions.length == 0) {
			return new String[]{"NON_REQUIRED_PERMISSION"};
		}
		String[] deniedPermissions = getDeniedPermissions(context, appPermissions);
		if (deniedPermissions == null) {
			// Unlike check(), the all-granted case is reported as NON_DENIED_PERMISSION and no
			// rationale test is made.
			return new String[]{"NON_DENIED_PERMISSION"};
		}
		return deniedPermissions;
	}

	/**
	 * アプリで使用している許可されていないパーミッションを取得する
	 * 処理
	 * アプリが使用している許可されていないパーミッションを取得する
	 * @return 許可が取れていないパーミッションリスト
	 * */
	public static String[] getDeniedPermissions(Context context, String[] permissions) {
		
		// 許可されていないパーミッション限定
		List<String> deniedPermissions = new ArrayList<String>();
		// null is returned for empty input or when none are denied.
		if (permissions == null || permissions.length == 0) return null;
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED){
					deniedPermissions.add(permission);
			}
		}

		if (deniedPermissions.isEmpty()) {
			return null;
		}
		return deniedPermissions.toArray(new String[0]);
	}

	/**
	 * パーミッションのリクエストが可能か
	 * 処理
	 * パーミッションを要求するダイアログが出せるのかを判定する
	 * @return 全てのパーミッションで説明の表示が必要と判定された場合はtrue
	 * */
	public static Boolean getUserRejectStatus(Activity activity, String[] permissions){
		// Returns at the first permission without a rationale; an empty array skips the loop and
		// returns true.
		for(String permission : permissions){
			if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				return false;
			}
		}
		return true;
	}
}
