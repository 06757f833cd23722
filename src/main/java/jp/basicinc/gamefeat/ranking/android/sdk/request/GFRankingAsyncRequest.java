/*
 * Runs one HTTP GET off the main thread through GFRankingRequest.getData and reports back on the
 * main thread: onStart before the request, then either onSuccess with the response body or
 * onError, then onFinish in both cases.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.request;

import java.util.HashMap;

import android.os.AsyncTask;

import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingAsyncRequestListener;

/**
 * <pre>
 * 非同期でHTTPのGETアクセスを行い、結果をメインスレッドでリスナーに通知する
 * </pre>
 */
public class GFRankingAsyncRequest extends AsyncTask<String, Void, HashMap<String, String>> {

	// コールバック
	private GFRankingAsyncRequestListener mListener;

	public GFRankingAsyncRequest(GFRankingAsyncRequestListener listener) {
		mListener = listener;
	}

	/**
	 * GETリクエストを開始する
	 * @param url
	 */
	public void get(String url) {
		// An AsyncTask can be executed only once, so each instance serves a single get; a second
		// call throws IllegalStateException.
		execute(url);
	}

	@Override
	protected void onPreExecute() {
		mListener.onStart();
	}

	@Override
	protected HashMap<String, String> doInBackground(String... urls) {
		return GFRankingRequest.getData(urls[0]);
	}

	@Override
	protected void onPostExecute(HashMap<String, String> map) {
		// The status is stored as text in the map, so SUCCESS_CODE is turned into a string before
		// comparing; any other status, including a missing one, goes to onError.
		if ((GFRankingRequest.SUCCESS_CODE + "").equals(map.get(GFRankingRequest.STATUS_CODE))) {
			mListener.onSuccess(map.get(GFRankingRequest.RESULT));
		} else {
			mListener.onError();
		}
		mListener.onFinish();
	}
}
