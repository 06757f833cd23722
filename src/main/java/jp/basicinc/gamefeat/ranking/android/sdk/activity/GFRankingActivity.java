/*
 * Shows a ranking web page in a full-screen WebView, with a spinner dialog while pages load.
 * onCreate reads the game id from the launching intent and builds the dialog and web view. The web
 * view's listener ties page start and finish to the dialog, and a JavaScript object named
 * "gamefeat" is exposed to the page. The ranking URL is then loaded at once, or only after the
 * controller registers a UUID. The listeners share mGameId and progress, so both are set before
 * any load starts.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.enums.GFAdsType;
import jp.basicinc.gamefeat.ranking.android.sdk.controller.GFRankingController;
import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingControllerListener;
import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingWebViewListener;
import jp.basicinc.gamefeat.ranking.android.sdk.view.GFRankingWebView;

/**
 * <pre>
 * Ranking webview.
 * </pre>
 */
public class GFRankingActivity extends Activity {
	
	public static final String URL = "url";
	public static final String GAME_FEAT_SITE_ID = "10";
	private static final String PROGRESS_MESSAGE = "Loading...";
	private static final int MENU_ID_MENU1 = Menu.FIRST + 1;

	GFRankingWebView mWebView = null;
	ProgressDialog progress = null;
	GFRankingController appController;
	/**
	 * Overwritten in onCreate by the intent extra, which is null if the launching intent lacks it;
	 * the value goes unchanged into getViewRankingUrl.
	 */
	String mGameId = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		appController = GFRankingController.getIncetance(this);
		
		mGameId = this.getIntent().getStringExtra(GFRankingController.INTENT_GAME_ID);

		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(PROGRESS_MESSAGE);
		// Returning true consumes search and back presses, so the user cannot cancel the spinner
		// while a page is loading.
		progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
					return true;
				}
				return false;
			}
		});

		RelativeLayout wrapper = new RelativeLayout(this);
		wrapper.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		mWebView = new GFRankingWebView(this, new GFRankingWebViewListener() {
			@Override
			public void onOutsideBrowser(String url) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			}
			
			@Override
			public void onMarket(String url) { }
			
			@Override
			public void onFinish(WebView view, String url) {
				// Checking isShowing first keeps a finish event that arrives with no spinner shown
				// from calling dismiss needlessly.
				if (progress.isShowing()) {
					progress.dismiss();
				}
			}
			
			@Override
			public void onError(WebView view, int errorCode, String description, String failingUrl) { }
			
			@Override
			public void onClick(WebView view, String url) { }
			
			@Override
			public void onBrowser(String url) { }

			@Override
			public void onBack() {
				finish();
			}
			
			@Override
			public void onStart(WebView view, String url, Bitmap favicon) {
				// Redirects and repeated start events would otherwise call show on an already
				// visible dialog.
				if (!progress.isShowing()){
					progress.show();
				}
			}
			
			@Override
			public void onUpdate() {
				// Retries the current page whenever mWebView.mUrl holds any text; otherwise
				// nothing has loaded yet, for example after a failed registration, so a fresh
				// ranking URL is built from mGameId.
				if (0 < mWebView.mUrl.length()) {
					mWebView.retry();
				} else {
					mWebView.load(appController.getViewRankingUrl(mGameId));
				}
			}
		});
		
		// Page script can call gamefeat.show() to open the ranking ad display through this object.
		JsObject jso = new JsObject(this, this);
		mWebView.addJavascriptInterface(jso, "gamefeat");

		wrapper.addView(mWebView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		this.setContentView(wrapper, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		// Without a UUID the page is not loaded here; registUuid loads it only after registration
		// succeeds.
		if (appController.isUuid()) {
			mWebView.load(appController.getViewRankingUrl(mGameId));
		} else {
			registUuid();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/*-----------------
     ローカルメソッド
    -----------------*/

	private void registUuid() {
		// The spinner shown in onStart stays up after success until the web view's own finish
		// event dismisses it. On error it is dismissed here, because no page load will follow.
		appController
				.registUuid(new GFRankingControllerListener() {

					@Override
					public void onStart() {
						if (!progress.isShowing()) {
							progress.show();
						}
					}

					@Override
					public void onSuccess() {
						mWebView.load(appController
								.getViewRankingUrl(mGameId));
					}

					@Override
					public void onFinish() { }

					@Override
					public void onError() {
						if (progress.isShowing()) {
							progress.dismiss();
						}
						mWebView.showError();
					}
				});
	}

	public static class JsObject {
        private Context context;
        final GFRankingActivity activity;
        public JsObject(GFRankingActivity activity, Context context) {
                this.activity = activity;
                this.context = context;
        }
        /**
         * Marked so the method is callable from page script on platforms that expose only
         * annotated methods to JavaScript.
         */
        @JavascriptInterface
        public void show() {
        		GameFeatAppController.show(activity, GFAdsType.RANKING);
        }
	}

}
