/*
 * Classifies incoming strings as the app's open link, its device-setup link or one of three fixed
 * download paths. Each check first parses the value with NavigationPolicy.parse and then requires
 * a plain URI. The HTTPS forms must also pass NavigationPolicy.isTrusted, so the scheme, host and
 * port rules are kept in one place.
 */
package ir.zalleto.mobile;

import java.net.URI;

/**
 * Recognizes the app's own handoff links and its fixed public download paths.
 */
public final class AppHandoffPolicy {
	public static final String OPEN = "partnerapp://open";
	public static final String HTTPS_OPEN = NavigationPolicy.ORIGIN + "/partner/app/open";
	public static final String DEVICE_SETUP = NavigationPolicy.ORIGIN + "/partner/app/device-setup";

	private AppHandoffPolicy() {
	}

	/**
	 * A null result from parse fails here, so callers need no separate null check. An explicit
	 * port, even 443, makes a link not plain.
	 */
	private static boolean plain(URI value) {
		return value != null && value.getRawQuery() == null && value.getRawFragment() == null &&
				value.getUserInfo() == null && value.getPort() == -1;
	}

	public static boolean isOpenLink(String value) {
		URI uri = NavigationPolicy.parse(value);
		if (!plain(uri)) return false;
		if ("partnerapp".equalsIgnoreCase(uri.getScheme()) && "open".equalsIgnoreCase(uri.getHost()))
			return "".equals(uri.getRawPath()) || "/".equals(uri.getRawPath());
		return NavigationPolicy.isTrusted(value) && "/partner/app/open".equals(uri.getRawPath());
	}

	public static boolean isDeviceSetupLink(String value) {
		URI uri = NavigationPolicy.parse(value);
		return plain(uri) && NavigationPolicy.isTrusted(value) &&
				"/partner/app/device-setup".equals(uri.getRawPath());
	}

	public static String initialUrl(String action, String data) {
		return NavigationPolicy.HOME;
	}

	/** Fixed public download paths on the trusted origin. */
	public static boolean isPublicDownload(String value) {
		URI uri = NavigationPolicy.parse(value);
		if (!plain(uri) || !NavigationPolicy.isTrusted(value)) return false;
		switch (uri.getRawPath()) {
			case "/partner/app/download/vpn-android":
			case "/partner/app/download/vpn-source":
			case "/partner/app/download/account-android":
				return true;
			default:
				return false;
		}
	}

	public static boolean isApkDownload(String value) {
		// Because plain rejects queries and fragments, endsWith compares the end of the path,
		// which leaves only the vpn-android and account-android paths.
		return isPublicDownload(value) && !value.endsWith("/vpn-source");
	}
}
