/*
 * Static helpers that read the battery state on demand, or start and stop pushed updates to Unity
 * through one shared BatteryBroadCastReceiver. The static receiver field is the only record of
 * registration. Start registers only while it is null, end unregisters and clears it, and the
 * receiver itself calls end when it cannot read a broadcast.
 */
package com.belvolio.batteryviewer;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

public class BatteryUtil {
  private static BatteryBroadCastReceiver receiver;
  public static String getBatteryLevel(){
	    // Passing a null receiver returns the current sticky battery broadcast without registering
	    // anything. The result is null when no such broadcast exists, which leads to the FAILURE
	    // branch.
	    Intent intent = UnityPlayer.currentActivity.getApplicationContext().registerReceiver(
	            null,
	            new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
	    );
	
	    int level = -1, status = -1;
	    try{
		    // 現在の電池残量の取得
		    level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		    // 現在のバッテリーのステータス
		    status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	    }catch(NullPointerException ne){
	    	return "FAILURE";
	    }
	    // 充電中なら
	    if(status == BatteryManager.BATTERY_STATUS_CHARGING){
	    	return "CHARGING";
	    }
	    // A missing level extra gives -1, which the clamp turns into "0"; a value of 105 would
	    // become "100".
	    level = batteryLevelClamp(level, 0, 100);
	    return String.valueOf(level); 
  }
  
  public static void startBatteryInfoReceive(){
	  if(receiver == null){
		  receiver = new BatteryBroadCastReceiver();
		  UnityPlayer.currentActivity.getApplicationContext().registerReceiver(receiver,
			  new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
		  );
	  }
  }
  
  /**
   * If a receiver is already registered this call does nothing, so new names take effect only
   * after endBatteryInfoReceive.
   */
  public static void startBatteryInfoReceive(String GameObject, String Method){
	  if(receiver == null){
		  receiver = new BatteryBroadCastReceiver();
		  receiver.setGameObject(GameObject);
		  receiver.setMethod(Method);
		  UnityPlayer.currentActivity.getApplicationContext().registerReceiver(receiver,
			  new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
		  );
	  }
  }
  
  public static void endBatteryInfoReceive(){
	  if(receiver != null){
		  UnityPlayer.currentActivity.getApplicationContext().unregisterReceiver(receiver);
		  receiver = null;
	  }
  }
  
  // 安全対策の値のクランプ
  public static int batteryLevelClamp(int value, int min, int max) {
		if (value < min)
			return min;
		if (value > max)
			return max;
		return value;
	}
}
