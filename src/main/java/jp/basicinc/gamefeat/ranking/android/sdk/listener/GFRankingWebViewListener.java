package jp.basicinc.gamefeat.ranking.android.sdk.listener;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * <pre>
 * GFRankingWebViewのコールバック
 * </pre>
 */
public interface GFRankingWebViewListener {

	// ページ読み込み開始時
	public void onStart(WebView view, String url, Bitmap favicon);

	// ページ読み込み終了時
	public void onFinish(WebView view, String url);

	// ページ読み込み失敗時
	public void onError(WebView view, int errorCode, String description, String failingUrl);

	// リンクがクリックされた時 (以下の各処理の前に呼ばれる)
	public void onClick(WebView view, String url);

	// market: リンク
	public void onMarket(String url);

	// 戻るリンク
	public void onBack();

	// 更新リンク (エラーページの再試行を含む)
	public void onUpdate();

	// 別ホストへのリンク (外部ブラウザで開く)
	public void onOutsideBrowser(String url);

	// その場で読み込むリンク
	public void onBrowser(String url);
}
