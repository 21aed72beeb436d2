package kd.occ.ocbase.common.keyfactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Hands out the credentials of the outside services, read from {@code miniprogram.properties} on the class
 * path; a system property of the same name overrides each value.
 */
public class KeyProviderFactory {

	private static final String SETTINGS = "miniprogram.properties";

	public static MiniProgramKeyProvider getMiniProgramKeyProvider() {
		Properties settings = new Properties();
		try (InputStream in = KeyProviderFactory.class.getClassLoader().getResourceAsStream(SETTINGS)) {
			if (in != null) {
				settings.load(in);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new MiniProgramKeyProvider(settings);
	}

	/** The credentials of the mobile platform and the WeChat open platform used by the mini program. */
	public static class MiniProgramKeyProvider {

		private final Properties settings;

		MiniProgramKeyProvider(Properties settings) {
			this.settings = settings;
		}

		private String get(String key) {
			return System.getProperty(key, settings.getProperty(key));
		}

		public String getMob_ApplicationId() {
			return get("miniprogram.mob.applicationId");
		}

		public String getMob_ApplicationSecret() {
			return get("miniprogram.mob.applicationSecret");
		}

		public String getDevelopAppid() {
			return get("miniprogram.develop.appid");
		}

		public String getDevelopSecret() {
			return get("miniprogram.develop.secret");
		}

		public String getMobAppid() {
			return get("miniprogram.mob.appid");
		}
	}
}
