/*
 * Calls GFRankingRequest's GET and POST helpers against the server and checks the status codes and
 * bodies they put in the result map.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.HashMap;

import jp.basicinc.gamefeat.ranking.android.sdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GFRankingRequestTest {

	@Test
	public void getDataStatusCodes() {
		HashMap<String, String> ok = GFRankingRequest.getData(TestSupport.API + "requestUUID.json");
		assertEquals("1", ok.get(GFRankingRequest.STATUS_CODE));
		assertTrue(ok.get(GFRankingRequest.RESULT).startsWith("{\"Items\":{\"uuid\":"));
		// An unknown endpoint gives "-1" and a port with no listener gives "-3"; a successful call
		// gives "1".
		assertEquals("-1", GFRankingRequest.getData(TestSupport.API + "unknown.json").get(GFRankingRequest.STATUS_CODE));
		assertEquals("-3", GFRankingRequest.getData("http://127.0.0.1:" + System.getProperty("closed.port") + "/").get(GFRankingRequest.STATUS_CODE));
	}

	@Test
	public void postDataSendsFieldsAsAFormAndAnArrayAsItsJsonText() throws Exception {
		// game_name is a JSON array, and it is sent as its JSON text, so the stored game is the
		// literal ["ゲーム"]; the page must be asked for with that same text, URL-encoded.
		HashMap<String, String> posted = GFRankingRequest.postData(TestSupport.API + "registerScore.json",
				"{\"game_name\":[\"ゲーム\"],\"score\":30,\"uuid\":\"post-uuid\",\"api_key\":\"post-key\"}");
		assertEquals("1", posted.get(GFRankingRequest.STATUS_CODE));
		String page = GFRankingRequest.getData(TestSupport.API + "viewRanking?uuid=post-uuid&game_name="
				+ URLEncoder.encode("[\"ゲーム\"]", "UTF-8")).get(GFRankingRequest.RESULT);
		// The page is the assertion message, so a failure prints what the server returned.
		assertTrue(page, page.contains("<td>30</td><td>post-uuid</td><td>post-key</td>"));
	}
}
