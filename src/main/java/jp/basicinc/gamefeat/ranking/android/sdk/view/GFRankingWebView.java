/*
 * A WebView that shows ranking pages with JavaScript on and passes page-load events to its
 * listener. It sorts each clicked link into one of five cases: market links, the back and update
 * commands, http(s) links to another host, and links loaded in place. A load error replaces the
 * page with a built-in HTML page whose Retry link is UPDATE_URL, so the click routing hands it to
 * onUpdate. retry reloads mUrl, the URL last given to load, not the page that failed.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingWebViewListener;

/**
 * <pre>
 * ランキングページを表示するWebView
 * ページ内の戻るリンクは gamefeat://back、更新リンクは gamefeat://update とする
 * </pre>
 */
public class GFRankingWebView extends WebView {

	// 戻るリンク
	public static final String BACK_URL = "gamefeat://back";
	// 更新リンク
	public static final String UPDATE_URL = "gamefeat://update";
	// エラーページ
	private static final String ERROR_PAGE = "<html><body><p>The page could not be loaded.</p>"
			+ "<p><a href=\"" + UPDATE_URL + "\">Retry</a></p></body></html>";

	// 読み込みを要求されたURL
	public String mUrl = "";

	// コールバック
	private GFRankingWebViewListener mListener;

	public GFRankingWebView(Context context, GFRankingWebViewListener listener) {
		super(context);
		mListener = listener;
		// ページのスクリプトが "gamefeat" オブジェクトを呼ぶ
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mListener.onStart(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mListener.onFinish(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				mListener.onError(view, errorCode, description, failingUrl);
				// The listener hears of the error first, then the error page replaces whatever
				// failed to load.
				showError();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// onClick fires for every link, before it is sorted into one of the cases below.
				mListener.onClick(view, url);
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				// Hosts are compared with the page now shown; with no current URL the compared
				// host is null, and TextUtils.equals treats two nulls as equal.
				String current = view.getUrl();
				if ("market".equals(scheme)) {
					mListener.onMarket(url);
				} else if (BACK_URL.equals(url)) {
					mListener.onBack();
				} else if (UPDATE_URL.equals(url)) {
					mListener.onUpdate();
				} else if (("http".equals(scheme) || "https".equals(scheme))
						&& !TextUtils.equals(uri.getHost(), current == null ? null : Uri.parse(current).getHost())) {
					mListener.onOutsideBrowser(url);
				} else {
					// その場で読み込む
					mListener.onBrowser(url);
					// Returning false lets the WebView load the URL itself; every other branch
					// returns true, so the WebView stays put and the listener acts.
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * URLを読み込む
	 * @param url
	 */
	public void load(String url) {
		mUrl = url;
		loadUrl(url);
	}

	/**
	 * 要求されたURLを再度読み込む
	 */
	public void retry() {
		// After load(A) and a link to B that fails, retry loads A; before any load, mUrl is the
		// empty string.
		loadUrl(mUrl);
	}

	/**
	 * エラーページを表示する
	 */
	public void showError() {
		loadDataWithBaseURL(null, ERROR_PAGE, "text/html", "utf-8", null);
	}
}
