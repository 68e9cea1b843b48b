package app.util;

import android.content.Context;
import android.net.Uri;
import android.util.Patterns;

import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers for URLs and file names: typed address or search, Content-Disposition file
 * names, hash names for thumbnails, the version name.
 */
public class StringEncoder {
	private static final Pattern SCHEME_URL = Pattern.compile("(?i)([a-z][a-z0-9+.-]*://|about:|javascript:|data:)\\S+");
	private static final Pattern LOCALHOST = Pattern.compile("(?i)localhost(:\\d+)?([/?#]\\S*)?");
	/** RFC 6266 filename*=charset'lang'value, which wins over a plain filename=. */
	private static final Pattern EXT_NAME = Pattern.compile("(?i)filename\\*\\s*=\\s*(?:[\\w!#$&+.^`|~-]*'[^']*')?\"?([^\";]+)");
	private static final Pattern NAME = Pattern.compile("(?i)filename\\s*=\\s*\"?([^\";]+)");
	private static final Pattern ESCAPE = Pattern.compile("%[0-9a-fA-F]{2}");

	/**
	 * The URL to open for typed text, or null when the text is a search: text with a scheme
	 * stays as typed, a host name or address gets "http://", anything with a space or without a
	 * host is searched.
	 */
	public static String toUrl(String text) {
		String t = text.trim();
		if (SCHEME_URL.matcher(t).matches()) {
			return t;
		}
		if (LOCALHOST.matcher(t).matches() || Patterns.WEB_URL.matcher(t).matches()) {
			return "http://" + t;
		}
		return null;
	}

	/**
	 * The file name in a Content-Disposition value, without any path; a value that is already
	 * a bare name is kept, one that names no file gives null.
	 */
	public static String normalize(String value) {
		if (value == null) {
			return null;
		}
		Matcher m = EXT_NAME.matcher(value);
		if (!m.find()) {
			m = NAME.matcher(value);
			if (!m.find()) {
				return value.matches("(?i)\\s*(attachment|inline)\\b.*") ? null : value.trim();
			}
		}
		return m.group(1).trim().replaceAll(".*[/\\\\]", "");
	}

	/** True when the name holds no %XX escapes. */
	public static boolean isPlainName(String name) {
		return name == null || !ESCAPE.matcher(name).find();
	}

	/** Decodes %XX escapes as UTF-8. */
	public static String decodeFileName(String name) {
		return Uri.decode(name);
	}

	/** The MD5 of the text in hex, or null for null text. */
	public static String hashName(String text) {
		if (text == null) {
			return null;
		}
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static String versionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** Escapes what a URL may not hold (spaces, non-ASCII) and keeps its structure. */
	public static String encode(String url) {
		return Uri.encode(url, ":/?#[]@!$&'()*+,;=%");
	}
}
