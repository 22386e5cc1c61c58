/*
 * Static entry points for a host app. startSession stores the activity and a started flag in
 * FuseAPI's shared statics and then notifies the listener. registerCustomEvent refuses events
 * until that flag is set. Every call reports through FuseLog, so its effects show up in that log's
 * history.
 */
package com.peltabex.mediation;

import android.app.Activity;

import com.peltabex.mediation.fuseapi.FuseAPI;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.Gender;
import com.peltabex.mediation.util.VerifiedPurchase;

// Only public static calls: the debug bridge lists and indexes getDeclaredMethods().
public class FuseSDK {
	private static final String TAG = "FuseSDK";
	/**
	 * Only one listener is kept, and setListener(null) stops notifications.
	 */
	private static FuseSDKListener listener;

	public static void startSession(String appID, Activity activity) {
		// A null or empty ID leaves the flag and activity untouched, so later custom events are
		// still dropped.
		if (appID == null || appID.length() == 0) {
			FuseLog.e(TAG, "No app ID: session not started");
			return;
		}
		FuseAPI.mainActivity = activity;
		FuseAPI._sessionStarted = true;
		FuseLog.i(TAG, "Session started for app " + appID);
		if (listener != null) {
			listener.sessionStartReceived();
		}
	}

	public static void setListener(FuseSDKListener sdkListener) {
		listener = sdkListener;
	}

	public static boolean registerCustomEvent(int eventNumber, int value) {
		return registerCustomEvent(eventNumber, String.valueOf(value));
	}

	public static boolean registerCustomEvent(int eventNumber, String value) {
		if (!FuseAPI._sessionStarted) {
			FuseLog.w(TAG, "Custom event " + eventNumber + " dropped: session not started");
			return false;
		}
		FuseLog.i(TAG, "Custom event " + eventNumber + ": " + value);
		return true;
	}

	public static void registerGender(Gender gender) {
		FuseLog.i(TAG, "Gender: " + gender);
	}

	public static void registerInAppPurchase(VerifiedPurchase purchase) {
		FuseLog.i(TAG, "In-app purchase: " + purchase);
	}
}
