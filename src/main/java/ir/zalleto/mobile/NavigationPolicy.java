/*
 * Parses and classifies URL strings for navigation decisions. parse applies length, backslash,
 * character and user-info gates before java.net.URI, and the other checks build on its result.
 * isTrusted matches one HTTPS host on the default port, isHttps accepts any HTTPS host, and
 * isTelegram accepts t.me or a single tg resolve query. isConfiguration repeats parse's gates but
 * does not reject user info, since it only inspects the scheme.
 */
package ir.zalleto.mobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Navigation security policy for the partner WebView.
 *
 * Only the exact HTTPS origin is trusted; other URLs are classified separately.
 */
public final class NavigationPolicy {
	public static final String ORIGIN = "https://direct.partner.example";
	public static final String HOME = ORIGIN + "/partner/dashboard";

	private NavigationPolicy() {
	}

	public static URI parse(String value) {
		if (value == null || value.length() > 8192 || value.indexOf('\\') >= 0)
			return null;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Rejects the space, every control character below it and DEL, so a value with
			// embedded whitespace or newlines never reaches the URI constructor.
			if (c <= 0x20 || c == 0x7f)
				return null;
		}
		try {
			URI uri = new URI(value);
			if (uri.getUserInfo() != null)
				return null;
			return uri;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	public static boolean isTrusted(String value) {
		URI uri = parse(value);
		// A port of -1 means no port was written; 443 is accepted too because it is the HTTPS
		// default.
		return uri != null && "https".equalsIgnoreCase(uri.getScheme()) &&
				"direct.partner.example".equalsIgnoreCase(uri.getHost()) &&
				(uri.getPort() == -1 || uri.getPort() == 443);
	}

	public static boolean isHttps(String value) {
		URI uri = parse(value);
		return uri != null && "https".equalsIgnoreCase(uri.getScheme()) &&
				uri.getHost() != null &&
				(uri.getPort() == -1 || uri.getPort() >= 1 && uri.getPort() <= 65535);
	}

	public static boolean isTelegram(String value) {
		URI uri = parse(value);
		if (uri == null) return false;
		if ("https".equalsIgnoreCase(uri.getScheme()))
			return "t.me".equalsIgnoreCase(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443);
		return "tg".equalsIgnoreCase(uri.getScheme()) && "resolve".equalsIgnoreCase(uri.getHost()) &&
				"domain=example_partner_bot".equals(uri.getRawQuery());
	}

	public static boolean isConfiguration(String value) {
		if (value == null || value.length() > 8192 || value.indexOf('\\') >= 0)
			return false;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c <= 0x20 || c == 0x7f) return false;
		}
		URI uri;
		try {
			uri = new URI(value);
		} catch (URISyntaxException e) {
			return false;
		}
		if (uri.getScheme() == null) return false;
		String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
		return scheme.equals("vless") || scheme.equals("vmess") || scheme.equals("trojan") ||
				scheme.equals("ss") || scheme.equals("clash") || scheme.equals("sing-box");
	}

	/** Returns the host of the parsed URL, or an empty string. */
	public static String displayHost(String value) {
		URI uri = parse(value);
		// A URI with no parsable host, such as a mailto: address, also yields the empty string.
		return uri != null && uri.getHost() != null ? uri.getHost() : "";
	}
}
