/*
 * Keeps one controller per process that holds a device identifier, an HTTP user-agent string and
 * an API key, and uses them to send score lists as GET query strings. getIncetance runs configure
 * only once. configure reads the identifier from this app's own preferences, or copies one found
 * in another installed app's preferences. If neither has one, sendScore and sendHistoryScore first
 * call registUuid and send only from its success callback. The request helper reads the user-agent
 * through the static getUserAgent, which returns a default string until the first configure.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

import jp.basicinc.gamefeat.ranking.android.sdk.activity.GFRankingActivity;
import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingAsyncRequestListener;
import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingControllerListener;
import jp.basicinc.gamefeat.ranking.android.sdk.request.GFRankingAsyncRequest;

import org.json.JSONObject;

public class GFRankingController {

	// sdk バージョン
	private static final String SDK_VERSION = "v1";

	// uuidキー
	private static final String UUID_KEY = "uuid_scoreboard";

	// 設定ファイル名
	private static final String CONFIG_FILE_NAME = "gamefeat_ranking_sdk";
	// シングルトンインスタンス
	private static GFRankingController instance = null;
	// API大本URL (システムプロパティ gamefeat.ranking.api_domain で差し替えられる)
	private static final String API_DOMAIN = System.getProperty("gamefeat.ranking.api_domain", "https://www.score-board.mobi/api/ranking/") + SDK_VERSION + "/";

	// uuid生成URL
	private static final String REQUEST_UUID_URL = API_DOMAIN + "requestUUID.json";
	// 過去スコア登録URL
	private static final String REGISTER_HISTORY_URL = API_DOMAIN + "registerHistoryScore.json";
	// スコア登録URL
	private static final String REGISTER_SCORE_URL = API_DOMAIN + "registerScore.json";
	//スコア表示URL
	private static final String VIEW_RANKING_URL = API_DOMAIN + "viewRanking";

	// AndroidManifestのアプリケーション情報に記載するAPIキー
	private static final String META_GAMEFEAT_API_KEY = "gamefeat_ranking_api_key";

	// コンテキスト
	private Context mContext;
	// uuid
	public String mUuid;
	// ユーザーエージェント
	public String mUserAgent = "";
	// APIKEY
	private String mApiKey;

	// インテントゲームIDキー
	public static final String INTENT_GAME_ID = "game_id";

	/**
	 * 過去スコアをサーバーに送信する
	 *
	 * @params String[] game_name ゲーム名
	 * @params String[] score スコア
	 *
	 * このメソッドは非同期タスクで実行されるため、サーバーにスコアが登録されたことは保証されない。
	 */
	final void _sendHistoryScore(String[] game_name, String[] score) {
		// アクセスのタイムアウトをもうければならかも

		GFRankingAsyncRequest request = new GFRankingAsyncRequest(new GFRankingAsyncRequestListener() {
			// These callbacks are empty, so whether the upload succeeded is never observed or
			// retried.
			public void onStart() {

			}

			public void onError() {

			}

			public void onSuccess(String result) {

			}

			public void onFinish() {

			}
		});

		String url;

		// Each value is percent-encoded on its own before the commas are added, so a comma inside
		// a name is sent as %2C and cannot split the list; for example {"a b","c"} becomes
		// a%20b,c.
		String game_names = "";
		for(int i = 0; i < game_name.length; i++) {
			game_names += Uri.encode(game_name[i]);
			if(i < game_name.length - 1) {
				game_names += ",";
			}
		}
		String scrs = "";
		// The two lists are encoded separately and their lengths are never compared here; the
		// server receives both exactly as given.
		for(int i = 0; i < score.length; i++) {
			scrs += Uri.encode(score[i]);
			if(i < score.length - 1) {
				scrs += ",";
			}
		}
		// Unlike the list values, mUuid and mApiKey are inserted into the URL without encoding.
		url = REGISTER_HISTORY_URL +
				"?game_name=" + game_names +
				"&uuid=" + mUuid +
				"&score=" + scrs +
				"&api_key=" + mApiKey;
		request.get(url);
	}


	/**
	 * スコアをサーバーに送信する
	 *
	 * @params String[] game_name ゲーム名
	 * @params String[] score スコア
	 *
	 * このメソッドは非同期タスクで実行されるため、サーバーにスコアが登録されたことは保証されない。
	 */
	final void _sendScore(String[] game_name, String[] score) {
		// アクセスのタイムアウトをもうければいいのだろうか

		GFRankingAsyncRequest request = new GFRankingAsyncRequest(new GFRankingAsyncRequestListener() {
			public void onStart() {

			}

			public void onError() {

			}

			public void onSuccess(String result) {

			}

			public void onFinish() {

			}
		});

		String url;

		// Builds the URL exactly as _sendHistoryScore does, but sends it to the score-registration
		// endpoint instead of the history one.
		String game_names = "";
		for(int i = 0; i < game_name.length; i++) {
			game_names += Uri.encode(game_name[i]);
			if(i < game_name.length - 1) {
				game_names += ",";
			}
		}
		String scrs = "";
		for(int i = 0; i < score.length; i++) {
			scrs += Uri.encode(score[i]);
			if(i < score.length - 1) {
				scrs += ",";
			}
		}
		url = REGISTER_SCORE_URL +
				"?game_name=" + game_names +
				"&uuid=" + mUuid +
				"&score=" + scrs +
				"&api_key=" + mApiKey;
		request.get(url);
	}

	/**
	 * 初期化時に実行
	 * @param context
	 */
	private void configure(Context context) {

		// コンテキスト設定
		setContext(context);

		// UUID取得
		mUuid = getUuid();

		// ユーザーエージェント設定
		mUserAgent = getUserAgentDefault();
		// Appends carrier fields in Key=value; form to the default agent. If the telephony lookup
		// throws, the agent keeps whatever was appended before the failure.
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			mUserAgent += "Operator=" + manager.getSimOperator() + "; ";
			mUserAgent += "OperatorName=" + manager.getSimOperatorName() + "; ";
			mUserAgent += "PhoneType=" + manager.getPhoneType() + "; ";
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// UUIDが未設定の場合は
		// 他のアプリケーションが持っているか調べ、見つかれば保存する
		if(!isUuid()){
			// Runs only when this app's own preferences hold no identifier.
			mUuid = searchUuid();
			// An empty result is not stored, so the next configure scans again, and sends fall
			// back to registUuid.
			if(mUuid.length() > 0){
				SharedPreferences.Editor editor = getSelfPreference().edit();
				editor.putString(UUID_KEY, mUuid);
				editor.commit();
			}
		}
		// APIキー取得
		try {
			ApplicationInfo app = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			// Throws when the metadata or this key is absent; the exception is swallowed and
			// mApiKey stays null.
			mApiKey = app.metaData.get(META_GAMEFEAT_API_KEY).toString();
		} catch (Exception e) {
			// TODO 取得できなかったときの場合はどうしよう
		}
	}

	/**
	 * シングルトン
	 */
	public static GFRankingController getIncetance(Context context) {
		// Only the first call configures. Later calls replace the context only, so the user-agent
		// and API key are read once per process; only registUuid changes mUuid afterwards.
		if(instance == null) {
			instance = new GFRankingController();
			instance.configure(context);
		} else {
			instance.setContext(context);
		}
		return instance;
	}

	/**
	 * 他アプリ内にあるPreferenceを取得する
	 *
	 * @param packageName
	 *  パッケージ名
	 * @return Preference
	 *  Preferenceのインスタンス
	 */
	private SharedPreferences getOtherPreference(String packageName){
		SharedPreferences preference = null;
		try {
			// A package that can't be opened returns null, which searchUuid skips. The file name
			// follows the same prefix-plus-package pattern as getSelfPreference.
			Context context = mContext.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
			preference = context.getSharedPreferences(CONFIG_FILE_NAME + "_" + packageName, Context.MODE_PRIVATE);
		} catch (Exception e) {
		}
		return preference;
	}

	/**
	 * 自アプリのPreferenceを取得する
	 *
	 * @return Preference
	 *  Preferenceオブジェクト
	 */
	final SharedPreferences getSelfPreference(){
		// The file is named prefix + "_" + own package name, which is the name searchUuid looks
		// for in other apps.
		return mContext.getSharedPreferences(CONFIG_FILE_NAME + "_" + mContext.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * UserAgentを取得する
	 *
	 * @return String
	 *  UserAgent
	 */
	public static String getUserAgent(){
		// Static, so the request helper can read it without a context. Before the first
		// getIncetance it returns only the model and API level, with no carrier fields.
		return instance == null ? getUserAgentDefault() : instance.mUserAgent;
	}

	/**
	 * UserAgentを取得する
	 * GFRankingControllerのインスタンスがない場合に利用する
	 *
	 * @return String UserAgent
	 */
	private static String getUserAgentDefault() {
		return "Andorid; GameFeatRankingSDK; " + Build.MODEL + "; API LEVEL " + Build.VERSION.SDK_INT + "; ";
	}

	/**
	 * UUIDを取得する
	 *
	 * @return String
	 *  uuidが存在しない場合には空白が返る
	 */
	private String getUuid(){
		// Returns "" rather than null when nothing is stored; isUuid treats both as having no
		// identifier.
		return getSelfPreference().getString(UUID_KEY, "");
	}

	/**
	 * 有効なUUIDを他アプリから取得する
	 *
	 * @return String
	 * 有効(1文字以上)なUUIDが存在しない場合、""を返す
	 */
	private String searchUuid(){
		// Walks the installed applications in the order the package manager returns and stops at
		// the first non-empty identifier, so that order decides which identifier wins.
		List<ApplicationInfo> installApps = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for(ApplicationInfo app: installApps){
			SharedPreferences pref = getOtherPreference(app.packageName);
			if(pref != null){
				String str = pref.getString(UUID_KEY, "");
				if(str.length() != 0) return str;
			}
		}
		return "";
	}

	/**
	 * コンテキストをセットする
	 *
	 * @param context
	 */
	private void setContext(Context context) {
		// Stores the application context rather than the caller's, so the long-lived singleton
		// does not hold on to an Activity.
		mContext = context.getApplicationContext();
	}

	/**
	 * スコアボードを表示する
	 * @param activity
	 * @param game_id
	 */
	public static void show(Context activity, String game_id){
		// Static and does not use the singleton. Only the game id is passed, as an extra under
		// INTENT_GAME_ID.
		Intent intent = new Intent(activity, GFRankingActivity.class);
		intent.putExtra(INTENT_GAME_ID, game_id);
		activity.startActivity(intent);
	}

	/**
	 * スコアボード表示URLを出力する
	 * @param gameName
	 * @return
	 */
	public String getViewRankingUrl(String gameName){
		// Only the game name is encoded. For example, "my game" gives
		// ...?uuid=<id>&game_name=my%20game.
		return VIEW_RANKING_URL + "?uuid=" + mUuid + "&game_name=" + Uri.encode(gameName);
	}

	/**
	 * UUIDを持っているかどうか
	 *
	 * @return boolean
	 *  UUIDを持っている場合は、true
	 */
	public boolean isUuid() {
		return mUuid != null && mUuid.length() != 0;
	}

	/**
	 * ログを出力する
	 *
	 * @params String logText
	 */
	public void log(String logText) {
		Log.d(mContext.getPackageName(), logText);
	}

	/**
	 * UUIDを新規登録する
	 *
	 * @param listener
	 *  非同期処理を行うため、コールバックを実装する
	 */
	public void registUuid(final GFRankingControllerListener listener){
		GFRankingAsyncRequest request = new GFRankingAsyncRequest(new GFRankingAsyncRequestListener() {
			public void onStart() {
				listener.onStart();
			}
			public void onError() {
				listener.onError();
			}
			public void onSuccess(String result) {
				// 成功時の処理
				try{
					// Expects an Items object holding a uuid string. Bad JSON or a missing key
					// goes to the catch and reports onError.
					JSONObject object = new JSONObject(result);
					// mUuid is set before the listener hears of success, so a send chained from
					// onSuccess already has the new identifier.
					mUuid = object.getJSONObject("Items").getString("uuid");
					SharedPreferences.Editor editor = getSelfPreference().edit();
					editor.putString(UUID_KEY, mUuid);
					// commit writes to disk before the listener is told of success.
					editor.commit();
					// 親にイベントを通知する
					listener.onSuccess();
				} catch(Exception e) {
					// An exception thrown by the caller's own onSuccess also lands here, so a
					// listener can receive onError after onSuccess.
					listener.onError();
				}
			}

			public void onFinish() {
				listener.onFinish();
			}
		});
		request.get(REQUEST_UUID_URL);
	}

	/**
	 * 過去スコアをサーバーに送信する (UUID未登録の場合には、同時にUUID生成・登録も行う)
	 *
	 * @params String[] game_name ゲーム名
	 * @params String[] score スコア
	 * 内部ではControllerListernerが実装されているため、
	 * このメソッドは非同期タスクで実行される。
	 * サーバーにスコアが登録されたことは保証されない。
	 */
	public void sendHistoryScore(final String[] gameNames, final String[] scores){
		// Without an identifier the send waits until registration succeeds. If registration fails,
		// the scores are dropped, because this listener's onError is empty.
		if(isUuid()){
			// UUIDが有効な場合
			_sendHistoryScore(gameNames, scores);
		} else {
			// UUIDが無効な場合
			registUuid(new GFRankingControllerListener(){
				public void onStart() {}
				public void onError() {}
				public void onSuccess() {
					_sendHistoryScore(gameNames, scores);
				}
				public void onFinish() {}
			});
		}
	}

	/**
	 * スコアをサーバーに送信する (UUID未登録の場合には、同時にUUID生成・登録も行う)
	 *
	 * @params String[] game_name ゲーム名
	 * @params String[] score スコア
	 * 内部ではControllerListernerが実装されているため、
	 * このメソッドは非同期タスクで実行される。
	 * サーバーにスコアが登録されたことは保証されない。
	 */
	public void sendScore(final String[] gameNames, final String[] scores){
		// Same deferral as sendHistoryScore. Two calls made before registration completes each
		// start their own registUuid request.
		if(isUuid()){
			// UUIDが有効な場合
			_sendScore(gameNames, scores);
		} else {
			// UUIDが無効な場合
			registUuid(new GFRankingControllerListener(){
				public void onStart() {}
				public void onError() {}
				public void onSuccess() {
					_sendScore(gameNames, scores);
				}
				public void onFinish() {}
			});
		}
	}

}
