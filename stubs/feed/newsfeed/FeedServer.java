/*
 * Stand-in for the news feed at news-feed.example and the weather service at weather.example,
 * which can't be reached from here. One HTTP server on 127.0.0.1:80 (stubs/hosts points both host
 * names at it) serves, from the data file stubs/feed/feed.json:
 * - /rss/mobileall/latest/json/: the stories as a JSON array, kept to those of the asked
 *   "section" and "id" and cut at "limit";
 * - /img/NAME.png: a PNG it makes, one colour per name;
 * - /ig/api?weather=,,,LATE6,LONGE6: current_conditions XML for the nearest place in the file.
 */
package newsfeed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedServer {

	private final HttpServer server;
	private final JSONObject data;

	public FeedServer() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/feed/feed.json")), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/rss/mobileall/latest/json/", exchange -> send(exchange, "application/json", () -> stories(query(exchange))));
		server.createContext("/img/", exchange -> send(exchange, "image/png", () -> image(exchange.getRequestURI().getPath())));
		server.createContext("/ig/api", exchange -> send(exchange, "text/xml", () -> weather(query(exchange))));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private byte[] stories(Map<String, String> query) throws Exception {
		JSONArray all = data.getJSONArray("stories");
		JSONArray result = new JSONArray();
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : all.length();
		for (int i = 0; i < all.length() && result.length() < limit; i++) {
			JSONObject story = all.getJSONObject(i);
			if (matches(query, "section", story) && matches(query, "id", story)) {
				result.put(story);
			}
		}
		return result.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static boolean matches(Map<String, String> query, String key, JSONObject story) {
		return !query.containsKey(key) || query.get(key).equals(story.optString(key));
	}

	private static byte[] image(String path) throws IOException {
		BufferedImage image = new BufferedImage(160, 96, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(((path.hashCode() * 0x9E3779B9) >>> 8) / 16777216f, 0.6f, 0.8f);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private byte[] weather(Map<String, String> query) throws Exception {
		String[] location = query.get("weather").split(",");
		double lat = Integer.parseInt(location[3]) / 1e6, lon = Integer.parseInt(location[4]) / 1e6;
		JSONArray places = data.getJSONArray("places");
		JSONObject nearest = null;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			double distance = Math.pow(place.getDouble("lat") - lat, 2) + Math.pow(place.getDouble("lon") - lon, 2);
			if (distance < best) {
				best = distance;
				nearest = place;
			}
		}
		return ("<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather><forecast_information><city data=\""
				+ nearest.getString("name") + "\"/></forecast_information><current_conditions><temp_c data=\""
				+ nearest.getString("temp_c") + "\"/><icon data=\"" + nearest.getString("icon")
				+ "\"/></current_conditions></weather></xml_api_reply>").getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private interface Body {
		byte[] make() throws Exception;
	}

	private static void send(HttpExchange exchange, String type, Body body) throws IOException {
		byte[] bytes;
		int status = 200;
		try {
			bytes = body.make();
		} catch (Exception e) {
			status = 500;
			bytes = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
