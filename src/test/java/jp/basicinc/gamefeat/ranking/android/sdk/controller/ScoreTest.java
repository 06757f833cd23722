/*
 * Sends scores through GFRankingController and reads them back from the server's ranking page for
 * each game. Each row there shows the score, uuid, API key and endpoint, so matching one row
 * checks that every field arrived. A further test checks that a uuid saved by another installed
 * app is taken over and saved for this one.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.controller;

import static jp.basicinc.gamefeat.ranking.android.sdk.TestSupport.await;
import static jp.basicinc.gamefeat.ranking.android.sdk.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import jp.basicinc.gamefeat.ranking.android.sdk.TestSupport;
import jp.basicinc.gamefeat.ranking.android.sdk.request.GFRankingRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoreTest {

	private Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.resetController();
		// the host app's manifest meta-data
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		info.metaData = new Bundle();
		info.metaData.putString("gamefeat_ranking_api_key", "host-api-key");
	}

	/** Waits until the stand-in's ranking page of the game shows the row. */
	private void awaitRow(String game, String score, String uuid, String endpoint) throws Exception {
		// Example: game g1, score 10 gives
		// "<td>10</td><td>uuid</td><td>host-api-key</td><td>registerScore.json</td>"; the rank
		// cell is left out, so the row matches at any rank.
		String row = "<td>" + score + "</td><td>" + uuid + "</td><td>host-api-key</td><td>" + endpoint + "</td>";
		String url = GFRankingController.getIncetance(app).getViewRankingUrl(game);
		// Scores are sent in the background, so the page is fetched again and again until the row
		// appears or await times out.
		await(() -> GFRankingRequest.getData(url).get(GFRankingRequest.RESULT).contains(row));
	}

	@Test
	public void sendScoreRegistersAUuidFirst() throws Exception {
		// a host app that targets a current SDK, where world-readable preferences throw
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
		// Games and scores are paired by index; with nothing stored, the controller has to
		// register a uuid before sending.
		GFRankingController.getIncetance(app).sendScore(new String[] {"g1", "g2"}, new String[] {"10", "20"});
		await(() -> GFRankingController.getIncetance(app).isUuid());
		String uuid = prefs().getString("uuid_scoreboard", "");
		// The uuid the controller holds must be the one it saved.
		assertEquals(GFRankingController.getIncetance(app).mUuid, uuid);
		awaitRow("g1", "10", uuid, "registerScore.json");
		awaitRow("g2", "20", uuid, "registerScore.json");
	}

	@Test
	public void sendHistoryScoreWithAStoredUuid() throws Exception {
		// With a uuid already stored, no registration happens, and the row must carry exactly
		// "history-uuid" and the history endpoint.
		prefs().edit().putString("uuid_scoreboard", "history-uuid").commit();
		GFRankingController.getIncetance(app).sendHistoryScore(new String[] {"h1"}, new String[] {"7"});
		awaitRow("h1", "7", "history-uuid", "registerHistoryScore.json");
	}

	@Test
	public void uuidOfAnotherAppIsTakenAndSaved() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.othergame";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		// The other package's data directory lies inside this app's storage, so Robolectric can
		// open that package's preferences through createPackageContext.
		other.applicationInfo.dataDir = app.getDir("othergame", Context.MODE_PRIVATE).getPath();
		shadowOf(app.getPackageManager()).installPackage(other);
		// The preference file name follows the same pattern as this app's own,
		// "gamefeat_ranking_sdk_" plus the package name.
		app.createPackageContext(other.packageName, 0).getSharedPreferences("gamefeat_ranking_sdk_com.example.othergame", Context.MODE_PRIVATE)
				.edit().putString("uuid_scoreboard", "shared-uuid").commit();

		// This app has nothing stored, so the new controller takes the other app's uuid and writes
		// it to its own preferences.
		assertEquals("shared-uuid", GFRankingController.getIncetance(app).mUuid);
		assertEquals("shared-uuid", prefs().getString("uuid_scoreboard", ""));
	}
}
