package jp.basicinc.gamefeat.ranking.android.sdk.listener;

/**
 * <pre>
 * GFRankingAsyncRequestのコールバック
 * </pre>
 */
public interface GFRankingAsyncRequestListener {

	// リクエスト開始前
	public void onStart();

	// 通信成功時 (result: レスポンスボディ)
	public void onSuccess(String result);

	// 通信失敗時
	public void onError();

	// リクエスト終了時
	public void onFinish();
}
