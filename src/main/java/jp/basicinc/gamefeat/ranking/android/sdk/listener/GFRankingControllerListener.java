package jp.basicinc.gamefeat.ranking.android.sdk.listener;

/**
 * <pre>
 * GFRankingControllerの非同期処理のコールバック
 * </pre>
 */
public interface GFRankingControllerListener {

	// 処理開始時
	public void onStart();

	// 処理成功時
	public void onSuccess();

	// 処理終了時
	public void onFinish();

	// 処理失敗時
	public void onError();
}
