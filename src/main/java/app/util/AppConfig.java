/*
 * Holds the app's global settings in static fields shared by the whole process: server addresses,
 * flags, identity values and language setup. The supported-language list is fixed once, at class
 * load, from the device model. The language helpers check a locale against that list and fall back
 * to "zh". getFileServerUrl derives its result from baseUrl and appName, so it follows later
 * changes to either field.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import app.common.base.util.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AppConfig {

	public static String baseUrl = "https://m.vendor.example";
	public static String defaultBaseUrl = "https://m.vendor.example";
	public static String packageName;
	public static Boolean debugMode = false;
	public static Boolean useLocalWeb = true;
	public static String channel = "default";
	public static String appName = "zmskin";
	public static String deviceCode = null;
	public static String versionName = "";
	public static String accessToken = "";
	public static Boolean appInitialized = false;

	public static Integer orientation = 1;
	public static String userAgent = "";
	public static Locale locale = Locale.CHINA;
	/** Folder under exampleapp/ holding this app's files (FileUtils.getRootDir); fixed for the process. */
	public static String dirName = "zmskin";

	/**
	 * Built once when the class loads. Two specific device models get shorter lists, and every
	 * other model gets the full list. "in" is the code Locale.getLanguage reports for Indonesian.
	 */
	public static List<String> supportedLanguages = new ArrayList<String>() {{
		if ("RK3399-S9936".equals(Build.MODEL)) {
			add("en");
			add("vi");
			add("zh-TW");
			add("zh-TMO");
			add("zh-HK");
			add("zh");
		} else if ("RK3399-S9935".equals(Build.MODEL)) {
			add("en");
			add("es");
			add("ko");
			add("ru");
			add("de");
			add("fr");
			add("it");
			add("ja");
			add("tr");
			add("zh-TW");
			add("zh-TMO");
			add("zh-HK");
			add("nl");
			add("pt");
			add("in");
			add("zh");
			add("pl");
			add("lt");
			add("ro");
			add("bg");
			add("ar");
		} else {
			add("en");
			add("es");
			add("ko");
			add("ru");
			add("vi");
			add("de");
			add("fr");
			add("it");
			add("ja");
			add("tr");
			add("zh-TW");
			add("zh-TMO");
			add("zh-HK");
			add("nl");
			add("pt");
			add("in");
			add("zh");
			add("pl");
			add("lt");
			add("ro");
			add("bg");
			add("ar");
		}
	}};

	@SuppressLint("NewApi")
	public static void setLocale(Context context, Locale locale) {
		Configuration config = context.getResources().getConfiguration();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		// A null locale falls back to Locale.CHINA. The parameter shadows the static locale field,
		// which this method leaves unchanged.
		if (locale != null) {
			config.locale = locale;
		} else {
			config.locale = Locale.CHINA;
		}

		context.getResources().updateConfiguration(config, dm);
	}

	public static String getCurrentLanguage() {
		// Tries AppUtil's tag first, so a region-specific entry wins when the tag matches one. It
		// then tries the bare language code, and returns "zh" if neither is listed.
		String newLang = AppUtil.getLanguageTag(locale);

		if (supportedLanguages.contains(newLang)) {
			return newLang;
		}

		newLang = locale.getLanguage();

		if (supportedLanguages.contains(newLang)) {
			return newLang;
		}

		return "zh";
	}

	public static Boolean isLanguageSupported(Locale locale) {
		// A null locale is unsupported. Otherwise this runs the same tag-then-language check as
		// getCurrentLanguage, but without the "zh" fallback.
		if (null == locale) {
			return false;
		}

		String newLang = AppUtil.getLanguageTag(locale);
		String oldLang = locale.getLanguage();

		if (supportedLanguages.contains(newLang)) {
			return true;
		}

		if (supportedLanguages.contains(oldLang)) {
			return true;
		}

		return false;
	}

	/** Makes the chosen locale the process default (dates, number formats). */
	public static void apply() {
		Locale.setDefault(locale);
	}

	public static boolean isOsSkin() {
		// True only when appName is "zmskin_os"; the default "zmskin" gives false.
		return "zmskin_os".equals(appName);
	}

	public static String getFileServerUrl() {
		// The test-host check comes first, so a test baseUrl gets the test file server even when
		// appName marks the OS skin. Otherwise the OS skin gets its own server and everything else
		// gets the default.
		if (baseUrl.contains("test.vendor.example")) {
			return "https://test.vendor.example/fileSvr/get/";
		} else if (isOsSkin()) {
			return "https://m.vendor-os.example/fileSvr/get/";
		}

		return "https://m.vendor.example/fileSvr/get/";
	}

}
