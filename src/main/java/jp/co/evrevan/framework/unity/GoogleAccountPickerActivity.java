/*
 * Reads connection settings and a callback object name from the launching intent, builds a
 * MobaFrameworkLib instance, then opens the system account chooser limited to the "com.google"
 * account type. When the chooser returns, onActivityResult reports either the picked account name
 * or a cancel to the Unity object named by callbackObjectName through UnitySendMessage, then
 * closes the activity. onCreate must run first, because it sets callbackObjectName, which the
 * result handler reads.
 */
package jp.co.evrevan.framework.unity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.MobaFrameworkLib;

/**
 * Googleアカウントを選択するActivity
 */
public class GoogleAccountPickerActivity extends Activity
{
	/** アカウント選択のリクエストコード */
	private static final int PICKER_COMPLETE = 1100;

	/** ライブラリ */
	private MobaFrameworkLib lib = null;

	/**
	 * Name of the Unity GameObject that receives the result messages; it is set in onCreate from
	 * the extra of the same name.
	 */
	private String callbackObjectName;

	@Override
	protected void onNewIntent(Intent intent) {
		// Only stores the new intent for later getIntent calls; the extras were already read in
		// onCreate, so a new intent does not reopen the chooser.
		setIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("DEBUGLOG", "Get Intent");
		final Intent i = getIntent();

		Log.i("DEBUGLOG", "Load hostname");
		// Every value is read through getExtras, so the launching intent must carry an extras
		// bundle, or this line dereferences null.
		String hostname = i.getExtras().getString("hostname");
		Log.i("DEBUGLOG", "Loaded hostname : " + hostname);
		
		Log.i("DEBUGLOG", "Load accessKey_crypto");
		String accessKey_crypto = i.getExtras().getString("accessKey_crypto");
		Log.i("DEBUGLOG", "Load accessKey_iv");
		String accessKey_iv = i.getExtras().getString("accessKey_iv");
		
		Log.i("DEBUGLOG", "Load sharedKey_crypto");
		String sharedKey_crypto = i.getExtras().getString("sharedKey_crypto");
		Log.i("DEBUGLOG", "Load sharedKey_iv");
		String sharedKey_iv = i.getExtras().getString("sharedKey_iv");
		
		Log.i("DEBUGLOG", "Load service");
		String service = i.getExtras().getString("service");
		
		Log.i("DEBUGLOG", "Load accessGroup");
		String accessGroup = i.getExtras().getString("accessGroup");
		
		Log.i("DEBUGLOG", "Load signature");
		String signature = i.getExtras().getString("signature");

		Log.i("DEBUGLOG", "Load callbackObjectName");
		callbackObjectName = i.getExtras().getString("callbackObjectName");
		
		// A missing debugMode extra reads as false.
		boolean debugMode = i.getExtras().getBoolean("debugMode");

		// Passed to newChooseAccountIntent as the description text shown in the chooser.
		String title = i.getExtras().getString("title");

		try {
			// The library is created before the chooser opens; if creation throws, the chooser
			// never appears and the activity closes without sending Unity any message.
			lib = MobaFrameworkLib.createInstance(this,
					hostname,
					accessKey_crypto,
					accessKey_iv,
					sharedKey_crypto,
					sharedKey_iv,
					service,
					accessGroup,
					signature,
					debugMode);
			// Googleアカウントの選択画面を開く
			startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, title, null, null, null), PICKER_COMPLETE);
		} catch (MobaFrameworkException e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Anything other than an OK result for PICKER_COMPLETE, such as the user backing out of
		// the chooser, takes the cancel branch with an empty payload.
		if(requestCode == PICKER_COMPLETE && resultCode == RESULT_OK) {

			String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

			// 成功
			UnityPlayer.UnitySendMessage(callbackObjectName, "onPickupGoogleAccount", accountName);
		}
		else {
			// キャンセル
			UnityPlayer.UnitySendMessage(callbackObjectName, "onCacnelPickupGoogleAccount", "");
		}

		// Either branch sends Unity exactly one message before the activity closes.
		finish();
	}

	@Override
	protected void onDestroy() {
		DLog.debug("GoogleAccountPickerActivity destroy");
		super.onDestroy();
	}
}
