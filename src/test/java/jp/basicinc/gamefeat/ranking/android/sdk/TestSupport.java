package jp.basicinc.gamefeat.ranking.android.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import jp.basicinc.gamefeat.ranking.android.sdk.controller.GFRankingController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: a fresh controller, the app's preferences, and waiting for the stand-in's answers. */
public class TestSupport {

	public static final String API = System.getProperty("gamefeat.ranking.api_domain") + "v1/";

	/** The controller is a singleton that outlives a test: the next getIncetance configures a new one. */
	public static void resetController() {
		ReflectionHelpers.setStaticField(GFRankingController.class, "instance", null);
	}

	public static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences("gamefeat_ranking_sdk_" + app.getPackageName(), Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("timed out");
	}
}
