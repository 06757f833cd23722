/*
 * Stand-in of the ranking server, which can't be had here: a plain version of the endpoints under
 * /api/ranking/v1/ that the SDK calls, on the JDK's own HTTP server, keeping the scores in memory.
 * Start it by hand with: java stubs/server/RankingServer.java <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RankingServer {

	private static final String API = "/api/ranking/v1/";

	// kept scores, each {game_name, score, uuid, api_key, endpoint}
	private static final List<String[]> SCORES = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext(API, RankingServer::handle);
		server.start();
		System.out.println("ranking server stand-in at http://127.0.0.1:" + args[0] + API);
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		String endpoint = exchange.getRequestURI().getPath().substring(API.length());
		Map<String, String> params = params(exchange);
		int status = 200;
		String type = "application/json";
		String body;
		switch (endpoint) {
		case "requestUUID.json":
			body = "{\"Items\":{\"uuid\":\"" + UUID.randomUUID() + "\"}}";
			break;
		case "registerScore.json":
		case "registerHistoryScore.json":
			String[] games = params.getOrDefault("game_name", "").split(",");
			String[] scores = params.getOrDefault("score", "").split(",");
			try {
				List<String[]> kept = new ArrayList<>();
				for (int i = 0; i < games.length && i < scores.length; i++) {
					kept.add(new String[] {games[i], String.valueOf(Long.parseLong(scores[i])), params.get("uuid"), params.get("api_key"), endpoint});
				}
				SCORES.addAll(kept);
				body = "{\"Items\":{\"registered\":" + kept.size() + "}}";
			} catch (NumberFormatException e) {
				status = 400;
				body = "{\"error\":\"score must be a number\"}";
			}
			break;
		case "viewRanking":
			type = "text/html; charset=utf-8";
			String game = params.getOrDefault("game_name", "");
			List<String[]> rows = new ArrayList<>();
			for (String[] row : SCORES) {
				if (row[0].equals(game)) {
					rows.add(row);
				}
			}
			rows.sort((a, b) -> Long.compare(Long.parseLong(b[1]), Long.parseLong(a[1])));
			StringBuilder page = new StringBuilder("<html><head><title>Ranking</title></head><body><h1>" + escape(game) + "</h1>"
					+ "<table><tr><th>rank</th><th>score</th><th>player</th><th>app</th><th>sent to</th></tr>");
			for (int i = 0; i < rows.size(); i++) {
				page.append("<tr><td>").append(i + 1).append("</td>");
				for (int j = 1; j < 5; j++) {
					page.append("<td>").append(escape(rows.get(i)[j])).append("</td>");
				}
				page.append("</tr>");
			}
			body = page.append("</table><p><a href=\"gamefeat://update\">Update</a> <a href=\"gamefeat://back\">Back</a>"
					+ " <button onclick=\"gamefeat.show()\">More games</button></p></body></html>").toString();
			break;
		default:
			status = 404;
			body = "{\"error\":\"not found\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// the query's parameters, and a POSTed form's
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<>();
		for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
			if (!pair.isEmpty()) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
