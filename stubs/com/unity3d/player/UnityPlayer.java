/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer. Unity, the host engine, is not part of
 * this library and is not rebuilt here: this keeps only what the plug-in calls. UnitySendMessage
 * logs each message under one tag, so the example and the tests read what Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	/** The Log tag of every message sent to Unity. */
	public static final String TAG = "UnitySendMessage";

	/** The activity Unity runs in; the host sets it. */
	public static Activity currentActivity;

	/**
	 * Logs "gameObject.method(message)" under TAG.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
