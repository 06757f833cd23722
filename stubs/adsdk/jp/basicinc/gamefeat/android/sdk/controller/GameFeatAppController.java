package jp.basicinc.gamefeat.android.sdk.controller;

import android.app.Activity;
import android.util.Log;

import jp.basicinc.gamefeat.android.sdk.enums.GFAdsType;

/**
 * <pre>
 * Stand-in of the ad SDK's controller, which no registry serves: it shows no ad and only logs
 * which ad it was asked to show.
 * </pre>
 */
public class GameFeatAppController {

	public static final String TAG = "GameFeatAppController";

	public static void show(Activity activity, GFAdsType type) {
		Log.i(TAG, "show " + type);
	}
}
