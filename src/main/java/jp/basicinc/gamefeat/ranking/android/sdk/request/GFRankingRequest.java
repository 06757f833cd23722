/*
 * Provides static, blocking HTTP helpers: getData sends a GET and postData sends a UTF-8 form
 * POST. Both set the controller's user-agent and a 10-second timeout. Each call creates its own
 * client and shuts its connection manager down in finally. Both return a map with STATUS_CODE set
 * to "1" only for HTTP 200, and to a negative code for other statuses or exceptions. RESULT holds
 * the body on success and "" otherwise, so callers should check STATUS_CODE before reading RESULT.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.basicinc.gamefeat.ranking.android.sdk.controller.GFRankingController;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class GFRankingRequest {

	// 返り値Mapの各種キー
	public static String STATUS_CODE = "status_code";
	/**
	 * Both keys are set on every return from getData and postData.
	 */
	public static String RESULT = "result";

	// ステータスコード
	public static int SUCCESS_CODE = 1;
	/**
	 * Failure codes are negative and stored as decimal strings, so a timeout appears as "-2".
	 */
	public static int ERROR_UNKNOWN_CODE = -1;
	public static int ERROR_TIMEOUT_CODE = -2;
	public static int ERROR_IO = -3;

	// タイムアウト時間
	private static int TIME_OUT = 10000;

	// HTTPRequestヘッダキー
	public static String USER_AGENT = "http.useragent";

	/**
	 * HTTPのGETアクセスを行う
	 * @param url
	 * @return
	 */
	public static HashMap<String, String> getData(String url){
		// Creates a fresh client per call, so connections are never reused between requests.
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameter = httpclient.getParams();
		// The 10000 ms limit applies separately to connecting and to each socket read, not to the
		// whole request.
		HttpConnectionParams.setConnectionTimeout(httpParameter, TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParameter, TIME_OUT);

		// HTTP Headerの設定
		httpParameter.setParameter(USER_AGENT, GFRankingController.getUserAgent());

		String result = "";
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			HttpGet request = new HttpGet(url);
			HttpResponse response = httpclient.execute(request);
			// Only exactly 200 counts as success. Any other final status, such as 201 or 404,
			// gives ERROR_UNKNOWN_CODE and an empty result.
			switch(response.getStatusLine().getStatusCode()){
				case 200:
					map.put(STATUS_CODE, SUCCESS_CODE + "");

					InputStream is = response.getEntity().getContent();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					StringBuilder sb = new StringBuilder();
					String line;
					// readLine drops line breaks, so a multi-line body comes back joined without
					// newlines. The reader is built with no charset, so it uses the platform
					// default.
					while((line = br.readLine()) != null) {
						sb.append(line);
					}
					result = sb.toString();
					is.close();
				break;
				default:
					map.put(STATUS_CODE, ERROR_UNKNOWN_CODE + "");
				break;
			}
		} catch(SocketTimeoutException e){
			e.printStackTrace();
			map.put(STATUS_CODE, ERROR_TIMEOUT_CODE +"");
		} catch(IOException e){
			e.printStackTrace();
			map.put(STATUS_CODE, ERROR_IO + "");
		} catch(Exception e){
			e.printStackTrace();
			map.put(STATUS_CODE, ERROR_UNKNOWN_CODE + "");
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		// result is assigned only after the read loop, so a body that fails partway through is
		// reported as "".
		map.put(RESULT, result);
		return map;
	}

	/**
	 * HTTPのPOSTアクセスを行う
	 * @param url
	 * @param json
	 * @return
	 */
	public static HashMap<String, String> postData(String url, String json) {

		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameter = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameter, TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParameter, TIME_OUT);

		// HTTP Headerの設定
		httpParameter.setParameter(USER_AGENT, GFRankingController.getUserAgent());

		// 結果返却Map
		HashMap<String, String> map = new HashMap<String, String>();

		// 返却データ
		String result = "";
		try {
			HttpPost request = new HttpPost(url);

			// The argument is only the initial capacity; the list grows with the number of JSON
			// keys.
			List<NameValuePair> postParams = new ArrayList<NameValuePair>(1);

			JSONObject postContent = null;

			// Input that cannot be parsed falls back to an empty object, so the POST is still
			// sent, with an empty form body.
			try {
				postContent = new JSONObject(json);
			} catch (Exception ex) {
				postContent = new JSONObject();
			}

			Iterator<String> postKey = postContent.keys();
			while(postKey.hasNext()) {
				String key = postKey.next();
				Object valueObject = postContent.get(key);
				// Arrays and all other values are sent as their toString text, so an array arrives
				// as its JSON text, for example [1,2].
				if (valueObject instanceof JSONArray) {
					postParams.add(new BasicNameValuePair(key, valueObject.toString()));
				} else {
					postParams.add(new BasicNameValuePair(key, valueObject.toString()));
				}
			}

			// POSTデータの設定
			request.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));

			HttpResponse response = httpclient.execute(request);
			switch(response.getStatusLine().getStatusCode()) {
			case 200:
				map.put(STATUS_CODE, SUCCESS_CODE + "");
				InputStream is = response.getEntity().getContent();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				StringBuilder sb = new StringBuilder();
				String line;
				while((line = br.readLine()) != null) {
					sb.append(line);
				}
				result = sb.toString();
				is.close();
				break;
			default:
				map.put(STATUS_CODE, ERROR_UNKNOWN_CODE + "");
				result = "";
				break;
			}
		} catch(SocketTimeoutException e){
			e.printStackTrace();
			map.put(STATUS_CODE, ERROR_TIMEOUT_CODE + "");
		} catch(IOException e){
			e.printStackTrace();
			map.put(STATUS_CODE, ERROR_IO + "");
		} catch(Exception e){
			e.printStackTrace();
			map.put(STATUS_CODE, ERROR_UNKNOWN_CODE+"");
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		map.put(RESULT, result);
		return map;
	}


}
