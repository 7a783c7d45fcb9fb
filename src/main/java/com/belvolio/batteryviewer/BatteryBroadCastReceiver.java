/*
 * Listens for battery-changed broadcasts and forwards them to a Unity object as string messages
 * through UnitySendMessage. It sends the clamped level as digits, "CHARGING" when charging starts,
 * or "FAILURE" when the extras cannot be read. prevLevel is kept across broadcasts so that only
 * changes are sent, and BatteryUtil registers and unregisters this receiver.
 */
package com.belvolio.batteryviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

public class BatteryBroadCastReceiver extends BroadcastReceiver {
	
	public String GameObject = "BatteryInfoReceiver";
	public String Method = "OnReceive";
	
	// 前回の電池残量
	private int prevLevel = -1;
	// 電池残量の取得
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			int level = 0;
			int status = 0;

			 try {
				// 現在の電池残量の取得
				level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				// 現在のバッテリーのステータス
				status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			} catch (NullPointerException ne) {
						// エラー時は受信を停止してFAILUREを送信する
				BatteryUtil.endBatteryInfoReceive();
				UnityPlayer.UnitySendMessage(this.GameObject, this.Method, "FAILURE");
				status = 0;
					}
			// 充電中かの判定
			boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
			// 充電中
			if (isCharging) {
				// 充電状態の変化の送信
				if(prevLevel != -1){
					// Resetting to -1 makes the next non-charging broadcast always send its level.
					// For example, with prevLevel 57 a charging broadcast sends CHARGING, and a
					// later discharging one at 57 sends "57" because 57 != -1. The same reset
					// keeps repeated charging broadcasts from resending CHARGING, and a first
					// broadcast that arrives while charging sends nothing.
					prevLevel = -1;
					UnityPlayer.UnitySendMessage(this.GameObject, this.Method, "CHARGING");
				}

			// 充電中以外なら
			}else {
				// 変化があるかを検出し、変化があった場合送信する
				if (level != prevLevel) {
					// 安全対策
					level = BatteryUtil.batteryLevelClamp(level, 0, 100);
					String batteryLevel = String.valueOf(level);
					prevLevel = level;
					UnityPlayer.UnitySendMessage(this.GameObject, this.Method, batteryLevel);
				}
			}
		}
	}	
	
	/**
	 * Null or empty names are ignored so the default stays; setMethod below follows the same rule.
	 */
	public void setGameObject(String GameObject) {
		if (GameObject != null && !GameObject.isEmpty()) {
			this.GameObject = GameObject;
		}
	}
	
	public void setMethod(String Method) {
		if (Method != null && !Method.isEmpty()) {
			this.Method = Method;
		}
	}
}
