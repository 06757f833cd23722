/*
 * Checks that when UUID registration cannot reach the server, the screen hides its spinner, shows
 * the built-in error page with its update link and stores no uuid.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.activity;

import static jp.basicinc.gamefeat.ranking.android.sdk.TestSupport.await;
import static jp.basicinc.gamefeat.ranking.android.sdk.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import jp.basicinc.gamefeat.ranking.android.sdk.TestSupport;
import jp.basicinc.gamefeat.ranking.android.sdk.view.GFRankingWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Run by the build with the SDK pointed at a port where no server listens. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFailureTest {

	@Test
	public void unreachableServerShowsTheErrorPageAndStoresNothing() throws Exception {
		TestSupport.resetController();
		// Built directly with only the game_id extra and with empty preferences, so the screen
		// must register a uuid first, and it is that request that fails.
		GFRankingActivity activity = Robolectric.buildActivity(GFRankingActivity.class,
				new Intent().putExtra("game_id", "game1")).setup().get();
		ShadowWebView view = shadowOf(activity.mWebView);
		// The failure arrives asynchronously; the wait ends once loadDataWithBaseURL has been
		// called, which is how showError puts up the error page.
		await(() -> view.getLastLoadDataWithBaseURL() != null);
		assertFalse(activity.progress.isShowing());
		assertTrue(view.getLastLoadDataWithBaseURL().data.contains(GFRankingWebView.UPDATE_URL));
		// The empty default coming back means nothing was saved under uuid_scoreboard.
		assertEquals("", prefs().getString("uuid_scoreboard", ""));
	}
}
