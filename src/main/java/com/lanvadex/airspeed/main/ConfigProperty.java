/*
 * Loads config.properties from the root of the class path once, when the class initializes, and
 * exposes each setting as a public static field parsed from its text or from a default. The fields
 * are plain mutable statics, so code that reassigns one changes it for every later reader, and
 * tests restore them afterwards. A value that does not parse makes class initialization fail.
 */
package com.lanvadex.airspeed.main;

import com.lanvadex.airspeed.Id;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** The settings, read once from config.properties on the class path; a missing property takes its default. */
public class ConfigProperty {

	/**
	 * Static fields initialize in textual order, so this map must stay above every field that
	 * reads it through get; below them, get would see null.
	 */
	private static final Map<String, String> s_oProperties = load();

	/**
	 * The default is an H2 in-memory database in SQL Server mode. DB_CLOSE_DELAY=-1 keeps it alive
	 * after connections close, and INIT runs schema.sql on each new connection.
	 */
	public static String dbUrl = get("DB_URL", "jdbc:h2:mem:breeze;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;"
			+ "NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
	/**
	 * Long.parseLong throws NumberFormatException on a value that is not a whole number, and this
	 * breaks class initialization.
	 */
	public static Id hostId = new Id(Long.parseLong(get("HOST_ID", "1")));
	public static long builderZone = Long.parseLong(get("BUILDER_ZONE", "1"));
	public static boolean schedulerPartialActions = Boolean.parseBoolean(get("SCHEDULER_PARTIAL_ACTIONS", "false"));
	public static int mailSenderBatchInterval = Integer.parseInt(get("MAIL_SENDER_BATCH_INTERVAL", "60000"));
	public static boolean trackCorruptAssetIndex = Boolean.parseBoolean(get("TRACK_CORRUPT_ASSET_INDEX", "false"));
	public static Boolean enableDesignatedServers = Boolean.valueOf(get("ENABLE_DESIGNATED_SERVERS", "false"));
	/**
	 * The text must be an ISO date such as 2000-01-01, which becomes midnight UTC of that day.
	 */
	public static Date emailLinkCheckStartDate = Date.from(
			LocalDate.parse(get("EMAIL_LINK_CHECK_START_DATE", "2000-01-01")).atStartOfDay(ZoneOffset.UTC).toInstant());
	public static int maxTrialsConcurrentEventCount = Integer.parseInt(get("MAX_TRIALS_CONCURRENT_EVENT_COUNT", "5"));
	public static int maxBotsConcurrentEventCount = Integer.parseInt(get("MAX_BOTS_CONCURRENT_EVENT_COUNT", "10"));
	public static int THRESHOLD_MAIL_TIME_OF_DAY_HOURS = Integer.parseInt(get("THRESHOLD_MAIL_TIME_OF_DAY_HOURS", "9"));
	public static int THRESHOLD_MAIL_TIME_OF_DAY_MINUTES = Integer.parseInt(get("THRESHOLD_MAIL_TIME_OF_DAY_MINUTES", "0"));
	public static String defaultLanguage = get("DEFAULT_LANGUAGE", "en");

	private static Map<String, String> load() {
		Properties properties = new Properties();
		try (InputStream in = ConfigProperty.class.getResourceAsStream("/config.properties")) {
			// With no config.properties on the class path, the map stays empty and every field
			// keeps its default.
			if (in != null)
				properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Map<String, String> map = new HashMap<>();
		// Only string keys with string values are copied, including those from the Properties
		// defaults.
		properties.stringPropertyNames().forEach(name -> map.put(name, properties.getProperty(name)));
		return map;
	}

	private static String get(String a_sName, String a_sDefault) {
		// A property that is present wins over the default, whatever its text.
		return s_oProperties.getOrDefault(a_sName, a_sDefault);
	}

	/** Every property by name. */
	public static Map<String, String> getPropertyMap() {
		// Returns the map itself, not a copy.
		return s_oProperties;
	}
}
