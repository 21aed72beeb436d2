// Stand-in for the map service's reverse geocoder (ws/geocoder/v1): the division of a point, from a data file.
package kd.standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * Answers the division whose box holds the point {@code location=latitude,longitude}, from
 * {@code standin-divisions.txt}; status 310 for a location that is no valid point, 347 where no division holds it.
 */
final class Geocoder {

	private final List<String[]> divisions = new ArrayList<>();

	Geocoder() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				Geocoder.class.getClassLoader().getResourceAsStream("standin-divisions.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.isBlank() && !line.startsWith("#")) {
					divisions.add(line.trim().split("\\s+"));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static JSONObject status(int status, String message) {
		JSONObject reply = new JSONObject();
		reply.put("status", status);
		reply.put("message", message);
		return reply;
	}

	Object geocode(Map<String, String> query, JSONObject body) {
		double lat;
		double lng;
		try {
			String[] location = String.valueOf(query.get("location")).split(",");
			lat = Double.parseDouble(location[0]);
			lng = Double.parseDouble(location[1]);
		} catch (RuntimeException e) {
			return status(310, "请求参数信息有误");
		}
		if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
			return status(310, "请求参数信息有误");
		}
		for (String[] d : divisions) {
			// adcode nation province city district south west north east
			if (lat >= Double.parseDouble(d[5]) && lng >= Double.parseDouble(d[6]) && lat <= Double.parseDouble(d[7])
					&& lng <= Double.parseDouble(d[8])) {
				JSONObject location = new JSONObject();
				location.put("lat", lat);
				location.put("lng", lng);
				JSONObject component = new JSONObject();
				component.put("nation", d[1]);
				component.put("province", d[2]);
				component.put("city", d[3]);
				component.put("district", d[4]);
				JSONObject adInfo = (JSONObject) component.clone();
				adInfo.put("adcode", d[0]);
				adInfo.put("name", String.join(",", d[1], d[2], d[3], d[4]));
				JSONObject result = new JSONObject();
				result.put("location", location);
				result.put("address", d[2] + (d[2].equals(d[3]) ? "" : d[3]) + d[4]);
				result.put("address_component", component);
				result.put("ad_info", adInfo);
				JSONObject reply = status(0, "query ok");
				reply.put("result", result);
				return reply;
			}
		}
		return status(347, "查询无结果");
	}
}
