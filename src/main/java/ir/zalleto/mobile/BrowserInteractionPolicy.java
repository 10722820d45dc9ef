package ir.zalleto.mobile;

/**
 * Native browser behavior: dismissing DOM dialogs and choosing safe reload targets.
 */
public final class BrowserInteractionPolicy {
	/**
	 * Close only the topmost open DOM dialog on the trusted origin.
	 */
	public static final String CLOSE_DIALOG_SCRIPT =
			"(() => {\n" +
					"  if (location.origin !== 'https://direct.partner.example') return false;\n" +
					"  const dialogs = document.querySelectorAll('dialog[open]');\n" +
					"  const dialog = dialogs[dialogs.length - 1];\n" +
					"  if (!dialog) return false;\n" +
					"  if (typeof dialog.close === 'function') dialog.close();\n" +
					"  else dialog.removeAttribute('open');\n" +
					"  return !dialog.hasAttribute('open');\n" +
					"})()\n";

	private BrowserInteractionPolicy() {}

	/** Maps a trusted page to a URL that is safe to reload; anything else falls back to HOME. */
	public static String safeReloadUrl(String value) {
		if (!NavigationPolicy.isTrusted(value)) return NavigationPolicy.HOME;
		// getPath is decoded, unlike the raw paths in AppHandoffPolicy. isTrusted has already
		// ensured that parse returns non-null.
		String path = NavigationPolicy.parse(value).getPath();
		if (path == null) return NavigationPolicy.HOME;
		// Intermediate steps such as previews, confirmations, purchase and code reload their
		// parent listing instead of themselves.
		switch (path) {
			case "/partner/app/code":
				return NavigationPolicy.ORIGIN + "/partner/downloads";
			case "/partner/direct-unlimited/renew/preview":
			case "/partner/direct-unlimited/renew/confirm":
				return NavigationPolicy.ORIGIN + "/partner/direct-unlimited/subscriptions";
			case "/partner/direct-unlimited/preview":
			case "/partner/direct-unlimited/purchase":
				return NavigationPolicy.ORIGIN + "/partner/direct-unlimited";
			case "/partner/configs/new/preview":
				return NavigationPolicy.ORIGIN + "/partner/configs/new";
			case "/partner/dashboard":
			case "/partner/wallet":
			case "/partner/configs":
			case "/partner/profile":
			case "/partner/configs/mine":
			case "/partner/configs/create":
			case "/partner/configs/new":
			case "/partner/direct-unlimited":
			case "/partner/direct-unlimited/subscriptions":
			case "/partner/direct-unlimited/pending":
			case "/partner/downloads":
			case "/partner/login":
			case "/partner/app/login":
				// Only ORIGIN plus the path is rebuilt, so query and fragment are always dropped
				// on reload.
				return NavigationPolicy.ORIGIN + path;
			default:
				// String.matches must match the whole path. For example,
				// /partner/direct-unlimited/subscriptions/42 reloads as is, and
				// /partner/configs/7/delete reloads /partner/configs.
				if (path.matches("/partner/direct-unlimited/subscriptions/[0-9]+"))
					return NavigationPolicy.ORIGIN + path;
				if (path.matches("/partner/configs/[0-9]+/(increase|delete)"))
					return NavigationPolicy.ORIGIN + "/partner/configs";
				return NavigationPolicy.HOME;
		}
	}

	/** A native error is shown only for 5xx responses of the main frame. */
	public static boolean showNativeHttpError(boolean main, int status) {
		// The bounds are inclusive (500 to 599). 4xx responses and subframe failures never show
		// the native error.
		return main && status >= 500 && status <= 599;
	}
}
