package kd.occ.ocdbd.common.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP calls to the outside services, JSON in UTF-8; each gives null on a transport error, a non-2xx status or an
 * empty body. The system property {@code webutil.target} (e.g. {@code http://127.0.0.1:8089}), when set, replaces
 * the scheme, host and port of every URL.
 */
public class WebUtil {

	public static final String TARGET = "webutil.target";

	private static final Log logger = LogFactory.getLog(WebUtil.class);

	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	public static JSONObject httpClientPost(String url, JSONObject params) {
		return httpClientResultJson(url, params.toJSONString());
	}

	public static String httpClientPost(String url, String jsonBody) {
		return text(send(url, jsonBody, null));
	}

	public static String httpClientGet(String url) {
		return text(send(url, null, null));
	}

	public static JSONObject httpClientResultJson(String url, String jsonBody) {
		String body = httpClientPost(url, jsonBody);
		try {
			return JSONObject.parseObject(body);
		} catch (JSONException e) {
			logger.error("Not a JSON reply: " + body);
			return null;
		}
	}

	public static byte[] httpClientPostByte(String url, JSONObject params) {
		return send(url, params.toJSONString(), null);
	}

	/** The image at the URL as a {@code data:image/...;base64,} string, or null when the reply is no image. */
	public static String doGetQrCode(String url) {
		String[] contentType = new String[1];
		byte[] body = send(url, null, contentType);
		if (body == null || contentType[0] == null || !contentType[0].startsWith("image/")) {
			return null;
		}
		return "data:" + contentType[0] + ";base64," + Base64.getEncoder().encodeToString(body);
	}

	private static String text(byte[] body) {
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	/**
	 * POSTs the JSON body, or GETs when it is null; the body of a 2xx reply, or null. {@code contentType[0]} gets
	 * the reply's content type when asked.
	 */
	private static byte[] send(String url, String jsonBody, String[] contentType) {
		try {
			URI uri = URI.create(url);
			String target = System.getProperty(TARGET);
			if (target != null && !target.isEmpty()) {
				String rest = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
				uri = URI.create(target.replaceAll("/+$", "") + rest);
			}
			HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30));
			if (jsonBody == null) {
				request.GET();
			} else {
				request.header("Content-Type", "application/json;charset=UTF-8")
						.POST(HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8));
			}
			HttpResponse<byte[]> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			if (response.statusCode() / 100 != 2 || response.body().length == 0) {
				logger.error("HTTP " + response.statusCode() + " " + uri.getPath());
				return null;
			}
			if (contentType != null) {
				contentType[0] = response.headers().firstValue("Content-Type").orElse(null);
			}
			return response.body();
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			logger.error("HTTP call failed: " + e);
			return null;
		}
	}
}
