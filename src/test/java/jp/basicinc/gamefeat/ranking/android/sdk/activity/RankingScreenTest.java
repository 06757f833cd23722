/*
 * Opens the ranking screen the way a host app does, through GFRankingController.show. It then
 * calls the WebView's client directly to act out page starts and finishes, link clicks and load
 * errors, because Robolectric's WebView renders nothing. The tests cover the first page URL and
 * its spinner, UUID registration on first run, link routing, the error page's retry and the script
 * bridge object. Each test resets the controller singleton, so a UUID from an earlier test does
 * not carry over.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.activity;

import static jp.basicinc.gamefeat.ranking.android.sdk.TestSupport.await;
import static jp.basicinc.gamefeat.ranking.android.sdk.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebViewClient;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.ranking.android.sdk.TestSupport;
import jp.basicinc.gamefeat.ranking.android.sdk.controller.GFRankingController;
import jp.basicinc.gamefeat.ranking.android.sdk.view.GFRankingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RankingScreenTest {

	@Before
	public void setUp() {
		TestSupport.resetController();
	}

	/** Opens the screen of game1 as a host activity does, through GFRankingController.show. */
	private GFRankingActivity show(String storedUuid) {
		if (storedUuid != null) {
			// A stored uuid lets the screen build its page URL at once; with null the preferences
			// stay empty and the screen must request a uuid first.
			prefs().edit().putString("uuid_scoreboard", storedUuid).commit();
		}
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		GFRankingController.show(host, "game1");
		// show starts the screen through an intent, so the test takes the recorded intent and
		// builds the activity from it; that way the game id that show put in the intent reaches
		// the screen.
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(GFRankingActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(GFRankingActivity.class, intent).setup().get();
	}

	@Test
	public void showLoadsTheRankingPageWithTheStoredUuidBehindASpinner() {
		GFRankingActivity activity = show("stored-uuid");
		GFRankingWebView view = activity.mWebView;
		String url = view.getUrl();
		assertEquals("game1", activity.mGameId);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		// Example: uuid "stored-uuid" and game "game1" give API +
		// "viewRanking?uuid=stored-uuid&game_name=game1".
		assertEquals(TestSupport.API + "viewRanking?uuid=stored-uuid&game_name=game1", url);

		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, url, null);
		assertTrue(activity.progress.isShowing());
		// A full back press, down then up, must leave the spinner up while the page loads; only
		// onPageFinished hides it.
		activity.progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.progress.isShowing());
		client.onPageFinished(view, url);
		assertFalse(activity.progress.isShowing());
	}

	@Test
	public void firstRunRegistersAUuidThenLoadsThePage() throws Exception {
		GFRankingActivity activity = show(null);
		ShadowWebView view = shadowOf(activity.mWebView);
		// The uuid comes from an asynchronous request and the page loads only after it returns, so
		// await runs the main looper until a load is recorded.
		await(() -> view.getLastLoadedUrl() != null);
		String uuid = prefs().getString("uuid_scoreboard", "");
		// 36 characters is the length of a UUID in its hyphenated text form.
		assertEquals(36, uuid.length());
		assertEquals(TestSupport.API + "viewRanking?uuid=" + uuid + "&game_name=game1", view.getLastLoadedUrl());
	}

	@Test
	public void pageLinks() {
		GFRankingActivity activity = show("stored-uuid");
		GFRankingWebView view = activity.mWebView;
		WebViewClient client = shadowOf(view).getWebViewClient();

		// Same host as the current page, so the link loads in place and the client returns false.
		assertFalse(client.shouldOverrideUrlLoading(view, TestSupport.API + "viewRanking?uuid=stored-uuid&game_name=game2"));
		assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=some.game"));
		// The market link is consumed, yet no activity start is recorded for it.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A different host is consumed and opened with an ACTION_VIEW intent for exactly that URL.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/news"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://example.org/news"), browser.getData());

		assertFalse(activity.isFinishing());
		assertTrue(client.shouldOverrideUrlLoading(view, GFRankingWebView.BACK_URL));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loadErrorShowsTheErrorPageWhoseRetryLinkReloads() {
		GFRankingActivity activity = show("stored-uuid");
		GFRankingWebView view = activity.mWebView;
		String url = view.getUrl();
		WebViewClient client = shadowOf(view).getWebViewClient();

		// the web view follows a link in place, and that page fails
		String other = TestSupport.API + "viewRanking?uuid=stored-uuid&game_name=game2";
		// Plain loadUrl, not load, so mUrl keeps the first page's URL, and the retry below must
		// return to that page rather than to other.
		view.loadUrl(other);
		client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", other);
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("href=\"" + GFRankingWebView.UPDATE_URL + "\""));

		assertTrue(client.shouldOverrideUrlLoading(view, GFRankingWebView.UPDATE_URL));
		// The update link reloads the URL first requested through load, the game1 page, not the
		// game2 page that failed.
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void pageScriptShowsTheRankingAd() {
		GFRankingActivity activity = show("stored-uuid");
		// Page scripts reach the screen through the object registered as "gamefeat"; its show asks
		// GameFeatAppController for a RANKING ad, and the test reads that request from the
		// controller's log tag.
		GFRankingActivity.JsObject gamefeat = (GFRankingActivity.JsObject) shadowOf(activity.mWebView).getJavascriptInterface("gamefeat");
		gamefeat.show();
		assertEquals("show RANKING", ShadowLog.getLogsForTag(GameFeatAppController.TAG).get(0).msg);
	}
}
