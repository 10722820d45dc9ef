/*
 * Hosts a partner account web portal in a locked-down WebView and bridges it to native Android
 * features: an error panel, a device setup dialog, image picking, file downloads with
 * notifications, and a home screen shortcut. Every navigation and subresource request goes through
 * NavigationPolicy, which decides what loads inside the app and what is blocked or handed to
 * another app. Download state is kept in SharedPreferences so it survives restarts. The broadcast
 * receiver and onResume both run checkDownloads, which moves finished entries into a single
 * "ready" slot that a dialog shows once. The foreground, navigationGeneration and backPending
 * fields coordinate asynchronous callbacks with the activity lifecycle.
 */
package ir.zalleto.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

public final class MainActivity extends Activity {
    /**
     * Request code matched in onActivityResult to hand the picked image back to the pending file
     * chooser callback.
     */
    private static final int IMAGE_REQUEST = 41;
    /**
     * Request code matched in onRequestPermissionsResult to report the notification permission
     * outcome.
     */
    private static final int NOTIFICATION_REQUEST = 42;
    /**
     * Channel id shared by createDownloadChannel, notifyDownloaded and notificationsEnabled; all
     * three must use the same value.
     */
    private static final String DOWNLOAD_CHANNEL = "sha2ot-downloads";
    /**
     * Stable shortcut id, also compared against the launcher's pinned shortcuts to avoid pinning
     * twice.
     */
    private static final String SHORTCUT_ID = "sha2ot-account";

    private WebView webView;
    private ProgressBar progress;
    private LinearLayout errorPanel;
    /**
     * Pending WebView file chooser callback; it must receive exactly one value, so
     * finishImageSelection answers it and then clears it.
     */
    private ValueCallback<Uri[]> imageCallback;
    /**
     * Starts as the dashboard URL, is replaced on every trusted page start, and is used by the
     * Retry button and saved in instance state.
     */
    private String lastTrustedUrl = NavigationPolicy.HOME;
    /**
     * Holds the keys setup_seen_v1, downloads, ready_download, ready_is_apk and
     * notifications_requested.
     */
    private SharedPreferences devicePreferences;
    /**
     * Ensures the setup check runs at most once per activity instance, even if the dashboard
     * finishes loading many times.
     */
    private boolean setupConsidered;
    /**
     * True while a back-press script is in flight, so repeated presses are ignored until its
     * callback or a new page start clears it.
     */
    private boolean backPending;
    /**
     * Set in onResume and cleared in onPause and onDestroy; gates dialogs and toasts so nothing is
     * shown while the activity is in the background.
     */
    private boolean foreground;
    private boolean receiverRegistered;
    /**
     * Incremented on each trusted page start; the back script callback compares its captured value
     * with this to detect that the document changed.
     */
    private int navigationGeneration;
    /**
     * Non-null only while the dialog exists; each dismiss listener resets its own field to null,
     * which lets these fields act as "already showing" guards.
     */
    private AlertDialog setupDialog;
    private AlertDialog downloadDialog;

    /**
     * Listens for every download completion broadcast and rescans all tracked ids instead of
     * reading the id from the intent.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) checkDownloads();
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be assigned before the receiver is registered, because a broadcast can
        // run checkDownloads, which reads them.
        devicePreferences = getSharedPreferences("sha2ot-device", MODE_PRIVATE);

        // The channel has to exist before notifyDownloaded can post to it on API 26 and later.
        createDownloadChannel();
        IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(downloadReceiver, downloadFilter, RECEIVER_EXPORTED);
        else registerReceiver(downloadReceiver, downloadFilter);
        // Lets onDestroy unregister exactly once.
        receiverRegistered = true;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(250, 248, 255));
        // Right-to-left layout matches the Persian interface text used throughout the activity.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // Draw edge to edge and pad the root by the system bar, cutout and keyboard insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            getWindow().setDecorFitsSystemWindows(false);
        else root.setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Padding the root keeps the WebView, progress bar and error panel clear of the bars,
        // cutout and keyboard; the insets are returned unconsumed so that children still receive
        // them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safeArea = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime()
                );
                view.setPadding(safeArea.left, safeArea.top, safeArea.right, safeArea.bottom);
                return insets;
            }
            view.setPadding(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom()
            );
            return insets;
        });

        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(250, 248, 255));
        // Views added later are drawn above this one.
        root.addView(webView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        // A 3 dp strip pinned to the top; for example at density 2.0 it is 6 px tall.
        root.addView(progress, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP));

        // Added after the WebView and progress bar, so when visible it covers both.
        buildErrorPanel(root);
        setContentView(root);

        // Settings and clients must be in place before the first loadUrl, or the first page would
        // load without the navigation filters.
        configureBrowser();
        // On API 33 and later back gestures come through this callback; older versions reach
        // goBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                this::goBack
            );
        }
        // After recreation the saved URL is filtered through
        // BrowserInteractionPolicy.safeReloadUrl again rather than being trusted as stored.
        if (savedInstanceState != null) {
            lastTrustedUrl = BrowserInteractionPolicy.safeReloadUrl(
                savedInstanceState.getString("last_safe_url"));
        } else {
            Intent launch = getIntent();
            // A fresh launch derives the first URL from the intent's action and data, and either
            // may be null.
            lastTrustedUrl = AppHandoffPolicy.initialUrl(
                launch == null ? null : launch.getAction(),
                launch == null || launch.getData() == null ? null : launch.getData().toString()
            );
        }
        webView.loadUrl(lastTrustedUrl);
    }

    private void configureBrowser() {
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setGeolocationEnabled(false);
        // Appends an app marker to the default user agent so the server can recognise requests
        // from this app.
        settings.setUserAgentString(settings.getUserAgentString() + " AccountApp/5");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.setSafeBrowsingEnabled(true);
        // Let pages use Web Authentication (passkeys) on behalf of this app where supported.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            WebSettingsCompat.setWebAuthenticationSupport(
                settings,
                WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP
            );
        }

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // First-party cookies are kept for the session, while third-party cookies are refused.
        cookies.setAcceptThirdPartyCookies(webView, false);

        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the WebView's own load; navigate decides whether that
                // happens.
                return navigate(request.getUrl().toString(), request.isForMainFrame(), request.hasGesture());
            }

            @Override @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The legacy overload has no frame or gesture data, so every URL is treated as
                // main frame without a gesture, which means device setup links never open the
                // dialog through this path.
                return navigate(url, true, false);
            }

            @Override public WebResourceResponse shouldInterceptRequest(
                WebView view,
                WebResourceRequest request
            ) {
                // Returning null lets the WebView fetch the resource normally; every other
                // request, including images or scripts from untrusted hosts, gets an empty 403
                // response instead.
                if (NavigationPolicy.isTrusted(request.getUrl().toString())) return null;
                return new WebResourceResponse(
                    "text/plain",
                    "utf-8",
                    403,
                    "Blocked",
                    null,
                    new ByteArrayInputStream(new byte[0])
                );
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // A second guard for loads that bypass shouldOverrideUrlLoading, such as
                // redirects; an untrusted page is stopped before any state changes.
                if (!NavigationPolicy.isTrusted(url)) {
                    view.stopLoading();
                    return;
                }
                // Bumping the generation invalidates any back-press script still running for the
                // previous document.
                navigationGeneration++;
                backPending = false;
                errorPanel.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                lastTrustedUrl = BrowserInteractionPolicy.safeReloadUrl(url);
            }

            @Override public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                // Writes cookies to disk after each page so that a login survives the process
                // being killed.
                CookieManager.getInstance().flush();
                // The setup dialog is offered only when the dashboard itself finishes loading, the
                // activity is visible, it has not been considered yet in this instance, and the
                // user has never dismissed it.
                if (NavigationPolicy.HOME.equals(url)
                    && foreground && !setupConsidered) {
                    setupConsidered = true;
                    if (!devicePreferences.getBoolean("setup_seen_v1", false)) showDeviceSetup();
                }
            }

            @Override public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error
            ) {
                // Subresource failures are ignored; only a failed main document replaces the page
                // with the native panel.
                if (request.isForMainFrame()) {
                    showError("ارتباط برقرار نشد. اینترنت را بررسی کنید و دوباره تلاش کنید.");
                }
            }

            @Override public void onReceivedHttpError(
                WebView view,
                WebResourceRequest request,
                WebResourceResponse response
            ) {
                // BrowserInteractionPolicy decides which main-frame status codes warrant the
                // native panel.
                if (BrowserInteractionPolicy.showNativeHttpError(
                    request.isForMainFrame(), response.getStatusCode())) {
                    showError("سرویس موقتاً در دسترس نیست. کمی بعد دوباره تلاش کنید.");
                }
            }

            // A form POST is never resent: the resend is declined and the user is sent to the
            // dashboard.
            @Override public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                dontResend.sendToTarget();
                view.loadUrl(NavigationPolicy.HOME);
            }

            @Override public void onReceivedSslError(
                WebView view,
                SslErrorHandler handler,
                SslError error
            ) {
                // Every certificate error cancels the load; there is no path that proceeds.
                handler.cancel();
                showError("اتصال امن تأیید نشد. تاریخ دستگاه و اینترنت را بررسی کنید.");
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) {
                progress.setProgress(value);
            }

            @Override public void onPermissionRequest(PermissionRequest request) {
                // Every camera, microphone or other page permission request is denied.
                request.deny();
            }

            @Override public boolean onShowFileChooser(
                WebView view,
                ValueCallback<Uri[]> callback,
                FileChooserParams params
            ) {
                // Only a trusted page may open the picker; for any other page the callback is
                // answered with null and true is returned to mark the request as handled.
                if (!NavigationPolicy.isTrusted(view.getUrl())) {
                    callback.onReceiveValue(null);
                    return true;
                }
                // An earlier chooser still waiting gets null first, so that the WebView is never
                // left holding an unanswered callback.
                if (imageCallback != null) imageCallback.onReceiveValue(null);
                imageCallback = callback;
                // Only JPEG, PNG and WebP images can be picked.
                Intent selector = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                selector.addCategory(Intent.CATEGORY_OPENABLE);
                selector.setType("image/*");
                selector.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[]{"image/jpeg", "image/png", "image/webp"});
                selector.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivityForResult(Intent.createChooser(selector,
                        "انتخاب عکس پروفایل"), IMAGE_REQUEST);
                } catch (ActivityNotFoundException missing) {
                    // The callback is cleared immediately, so the page can open the chooser again.
                    finishImageSelection(null);
                    toast("انتخابگر عکس در دسترس نیست.");
                }
                return true;
            }
        });

        webView.setDownloadListener(this::download);
    }

    /**
     * Returns true when the WebView must not load rawUrl itself. The checks run in order: device
     * setup link, open link, trusted URL, subframe, then main-frame handoff. For example, a device
     * setup link clicked in a subframe is swallowed without a dialog, because it needs a main
     * frame, a user gesture and a trusted current page.
     */
    private boolean navigate(String rawUrl, boolean mainFrame, boolean userGesture) {
        if (AppHandoffPolicy.isDeviceSetupLink(rawUrl)) {
            if (mainFrame && userGesture && NavigationPolicy.isTrusted(webView.getUrl())) {
                showDeviceSetup();
            }
            return true;
        }
        if (AppHandoffPolicy.isOpenLink(rawUrl)) {
            // Open links are always consumed; only a main-frame one reloads the dashboard.
            if (mainFrame) webView.loadUrl(NavigationPolicy.HOME);
            return true;
        }
        // False is the only result that lets the WebView navigate in place.
        if (NavigationPolicy.isTrusted(rawUrl)) return false;
        // Untrusted subframe navigations are dropped silently.
        if (!mainFrame) return true;
        if (NavigationPolicy.isTelegram(rawUrl) || NavigationPolicy.isConfiguration(rawUrl)) {
            openExternal(rawUrl);
        } else if (NavigationPolicy.isHttps(rawUrl)) {
            // Other HTTPS links leave the app only after the user confirms, and the dialog shows
            // the host taken from NavigationPolicy.displayHost.
            new AlertDialog.Builder(this)
                .setTitle("بازکردن در مرورگر")
                .setMessage("این لینک خارج از حساب شما باز می‌شود:\n" +
                    NavigationPolicy.displayHost(rawUrl))
                .setPositiveButton("ادامه", (d, choice) -> openExternal(rawUrl))
                .setNegativeButton("انصراف", null)
                .show();
        } else {
            // Any other scheme is refused with a toast.
            toast("این نوع لینک پشتیبانی نمی‌شود.");
        }
        return true;
    }

    private void openExternal(String rawUrl) {
        try {
            Intent external = new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl));
            // CATEGORY_BROWSABLE limits the resolved target to activities that declare they can
            // handle browser links.
            external.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(external);
        } catch (ActivityNotFoundException missing) {
            toast("برنامهٔ مناسب برای بازکردن لینک نصب نیست.");
        }
    }

    /**
     * Only URLs accepted by AppHandoffPolicy.isPublicDownload are fetched. On API 29 and later the
     * system DownloadManager saves them to public Downloads and the id is tracked for
     * checkDownloads; earlier versions hand the URL to another app.
     */
    private void download(String url, String userAgent, String disposition,
                          String mimeType, long size) {
        if (!AppHandoffPolicy.isPublicDownload(url)) {
            toast("دریافت این فایل مجاز نیست.");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Every character other than a letter, digit, dot, underscore or hyphen becomes an
                // underscore, so "my file (1).pdf" becomes "my_file__1_.pdf", and no "|" can break
                // the stored entry format.
                String fileName = URLUtil.guessFileName(url, disposition, mimeType)
                    .replaceAll("[^\\p{L}\\p{N}._-]", "_");
                // Keeps the last 96 characters so the extension survives; a 100-character name
                // loses its first 4.
                if (fileName.length() > 96) fileName = fileName.substring(fileName.length() - 96);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle(fileName);
                request.setMimeType(mimeType);
                request.addRequestHeader("User-Agent", userAgent);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                long id = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                Set<String> downloads = trackedDownloads();
                boolean apk = AppHandoffPolicy.isApkDownload(url);
                // Entry format is id|fileName|kind, for example "17|report.pdf|apk";
                // checkDownloads splits on "|" and expects exactly three parts.
                downloads.add(id + "|" + fileName + "|" + (apk ? "apk" : "source"));
                devicePreferences.edit().putStringSet("downloads", downloads).apply();
                toast("دانلود شروع شد. پس از پایان، فایل را از دانلودهای اندروید باز کنید و «نصب» را بزنید.");
            } catch (RuntimeException failure) {
                toast("دریافت فایل آغاز نشد. دوباره تلاش کنید.");
            }
        } else {
            // Before Android 10 the download is handed to an external app.
            openExternal(url);
        }
    }

    private Set<String> trackedDownloads() {
        // Returns a new set copied from preferences, so callers can modify it and store it back
        // without touching the instance preferences returned.
        return new HashSet<>(devicePreferences.getStringSet("downloads", new HashSet<>()));
    }

    /**
     * Reconciles every tracked id with the DownloadManager. Successful and failed downloads are
     * removed, as are unknown, malformed or unreadable entries, while pending and running ones
     * stay for the next check.
     */
    private void checkDownloads() {
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Set<String> tracked = trackedDownloads();
        // Iterates a copy because entries are removed from tracked inside the loop.
        for (String item : new HashSet<>(tracked)) {
            // The limit of -1 keeps trailing empty fields, so "5|name|" still yields three parts
            // instead of two.
            String[] parts = item.split("\\|", -1);
            if (parts.length != 3) {
                tracked.remove(item);
                continue;
            }
            try {
                long id = Long.parseLong(parts[0]);
                try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                    // A row the DownloadManager no longer has, for example one the user removed,
                    // is dropped from tracking.
                    if (cursor == null || !cursor.moveToFirst()) {
                        tracked.remove(item);
                        continue;
                    }
                    int status = cursor.getInt(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        tracked.remove(item);
                        devicePreferences.edit()
                            .putString("ready_download", parts[1])
                            .putBoolean("ready_is_apk", "apk".equals(parts[2]))
                            .apply();
                        notifyDownloaded(id, parts[1]);
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        tracked.remove(item);
                        // A failure in the background is dropped without notice; only a visible
                        // activity shows the toast.
                        if (foreground) {
                            toast("دانلود کامل نشد. اینترنت را بررسی کنید و دوباره دکمهٔ دانلود را بزنید.");
                        }
                    }
                }
            } catch (RuntimeException staleDownload) {
                tracked.remove(item);
            }
        }
        devicePreferences.edit().putStringSet("downloads", tracked).apply();
        // Shows the ready slot right away when visible; otherwise it waits for the next onResume.
        if (foreground) showCompletedDownload();
    }

    /**
     * Shows the ready download at most once, and does nothing while backgrounded, closing, already
     * showing, or while the setup dialog is open; the setup dialog's dismiss listener calls this
     * again afterwards.
     */
    private void showCompletedDownload() {
        String fileName = devicePreferences.getString("ready_download", null);
        if (!foreground || fileName == null || isFinishing() || isDestroyed() || downloadDialog != null
            || (setupDialog != null && setupDialog.isShowing())) {
            return;
        }
        boolean apk = devicePreferences.getBoolean("ready_is_apk", false);
        downloadDialog = new AlertDialog.Builder(this)
            .setTitle("دانلود کامل شد")
            .setMessage(fileName + (apk
                ? "\n\nدر دانلودهای اندروید، این فایل را باز کنید و مراحل نصب را ادامه دهید. پس از نصب، «باز کردن» را بزنید."
                : "\n\nفایل در دانلودهای اندروید ذخیره شد."))
            .setPositiveButton("باز کردن دانلودها", (d, which) -> openSystemDownloads())
            .setNegativeButton("بعداً", null)
            .create();
        // Dismissal by either button, back or an outside tap clears the ready slot, so the same
        // file is never announced twice.
        downloadDialog.setOnDismissListener(d -> {
            devicePreferences.edit().remove("ready_download").remove("ready_is_apk").apply();
            downloadDialog = null;
        });
        downloadDialog.show();
    }

    private void openSystemDownloads() {
        try {
            startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
        } catch (ActivityNotFoundException unavailable) {
            toast("فایل را از برنامهٔ «فایل‌ها» یا «دانلودها» در اندروید باز کنید.");
        }
    }

    private void createDownloadChannel() {
        // Channels exist only from API 26; on older versions the builder without a channel is used
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
            DOWNLOAD_CHANNEL,
            "دانلودهای شاتوت",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("نتیجهٔ دانلود فایل از داخل برنامه؛ اعلان خودکار حساب هنوز فعال نیست.");
        // Creating a channel with an id that already exists leaves it in place, so running this on
        // every onCreate is harmless.
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private void notifyDownloaded(long id, String fileName) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Without enabled notifications, or without the API 33 runtime permission, the completion
        // is shown only through the in-app dialog.
        if (!manager.areNotificationsEnabled()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return;
        // Request code 0 with FLAG_UPDATE_CURRENT makes every download notification share one
        // PendingIntent that opens the system downloads screen.
        PendingIntent action = PendingIntent.getActivity(
            this,
            0,
            new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, DOWNLOAD_CHANNEL)
            : new Notification.Builder(this);
        Notification notification = builder
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("دانلود کامل شد")
            .setContentText(fileName)
            .setContentIntent(action)
            .setAutoCancel(true)
            .build();
        // Masks the long id into a non-negative int notification id; 4294967301 (0x100000005) maps
        // to 5, the same as id 5.
        manager.notify((int) (id & Integer.MAX_VALUE), notification);
    }

    private void showDeviceSetup() {
        // Guards against showing while closing or showing twice, whether it was triggered by the
        // dashboard load or by a setup link.
        if (isFinishing() || isDestroyed() || (setupDialog != null && setupDialog.isShowing())) return;
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        content.setPadding(dp(20), dp(8), dp(20), dp(8));

        TextView intro = new TextView(this);
        intro.setText("برای دسترسی سریع‌تر، شاتوت را به صفحهٔ اصلی اضافه کنید. "
            + "فعال‌کردن اعلان‌ها اختیاری است و فعلاً نتیجهٔ دانلود داخل برنامه را اطلاع می‌دهد؛ "
            + "اعلان خودکار حساب هنوز فعال نیست.");
        intro.setTextSize(14);
        content.addView(intro, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button addShortcut = new Button(this);
        addShortcut.setText("افزودن شاتوت به صفحهٔ اصلی");
        addShortcut.setOnClickListener(v -> requestHomeShortcut());
        content.addView(addShortcut, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button notifications = new Button(this);
        // The label is chosen once when the dialog is built and is not refreshed after a
        // permission change.
        notifications.setText(notificationsEnabled() ? "اعلان‌ها روشن هستند؛ تنظیمات" : "فعال‌کردن اعلان‌ها");
        notifications.setOnClickListener(v -> requestNotifications());
        content.addView(notifications, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setupDialog = new AlertDialog.Builder(this)
            .setTitle("دسترسی آسان به شاتوت")
            .setView(content)
            .setPositiveButton("ادامه در برنامه", null)
            .create();
        // Any dismissal marks setup as seen, so it never appears on its own again; afterwards a
        // download held back by this dialog can be shown.
        setupDialog.setOnDismissListener(d -> {
            devicePreferences.edit().putBoolean("setup_seen_v1", true).apply();
            setupDialog = null;
            showCompletedDownload();
        });
        setupDialog.show();
    }

    /**
     * True only when app notifications are on, the download channel is not blocked, and on API 33
     * and later the permission is granted; channel is null below API 26 or if the channel was
     * never created.
     */
    private boolean notificationsEnabled() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            channel = manager.getNotificationChannel(DOWNLOAD_CHANNEL);
        return manager.areNotificationsEnabled()
            && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE)
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The runtime prompt is tried at most once per install; the flag is stored before asking, so
     * every later tap opens the system notification settings instead.
     */
    private void requestNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
            && !devicePreferences.getBoolean("notifications_requested", false)) {
            devicePreferences.edit().putBoolean("notifications_requested", true).apply();
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                NOTIFICATION_REQUEST);
            return;
        }
        try {
            Intent settings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivity(settings);
        } catch (ActivityNotFoundException unavailable) {
            toast("اعلان‌های شاتوت را از تنظیمات اندروید مدیریت کنید.");
        }
    }

    @Override public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] results
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Results for other request codes are left to the superclass.
        if (requestCode == NOTIFICATION_REQUEST) {
            toast(notificationsEnabled()
                ? "اعلان‌های دانلود شاتوت فعال است."
                : "اعلان‌ها خاموش ماند؛ استفاده از برنامه همچنان ممکن است.");
        }
    }

    private void requestHomeShortcut() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            toast("در فهرست برنامه‌ها، آیکون شاتوت را نگه دارید و به صفحهٔ اصلی بکشید.");
            return;
        }
        ShortcutManager manager = getSystemService(ShortcutManager.class);
        // Below API 26, or when the launcher cannot pin, the user gets manual instructions
        // instead.
        if (manager == null || !manager.isRequestPinShortcutSupported()) {
            toast("این لانچر افزودن خودکار میان‌بر را پشتیبانی نمی‌کند؛ آیکون شاتوت را از فهرست برنامه‌ها به خانه بکشید.");
            return;
        }
        // Skip the request when the shortcut is already pinned.
        for (ShortcutInfo pinned : manager.getPinnedShortcuts()) {
            if (SHORTCUT_ID.equals(pinned.getId())) {
                toast("میان‌بر شاتوت قبلاً به صفحهٔ اصلی اضافه شده است.");
                return;
            }
        }
        // The shortcut relaunches this activity with a VIEW intent whose data goes through
        // AppHandoffPolicy, in initialUrl on a cold start or isOpenLink in onNewIntent.
        Intent launchIntent = new Intent(this, MainActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse(AppHandoffPolicy.OPEN));
        ShortcutInfo shortcut = new ShortcutInfo.Builder(this, SHORTCUT_ID)
            .setShortLabel("شاتوت")
            .setLongLabel("حساب من در شاتوت")
            .setIcon(Icon.createWithResource(this, R.mipmap.ic_account))
            .setIntent(launchIntent)
            .build();
        try {
            // requestPinShortcut returning true only means the request reached the launcher; the
            // user may still decline.
            if (!manager.requestPinShortcut(shortcut, null)) {
                toast("افزودن میان‌بر در این لانچر ممکن نشد.");
            } else {
                toast("درخواست افزودن میان‌بر برای لانچر فرستاده شد؛ تأیید آن با شماست.");
            }
        } catch (RuntimeException refused) {
            toast("افزودن میان‌بر در این لانچر ممکن نشد.");
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeping getIntent current means a later lookup sees this intent rather than the original
        // launch.
        setIntent(intent);
        // Only open links reload the dashboard; any other new intent leaves the current page
        // untouched.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
            && intent.getData() != null && AppHandoffPolicy.isOpenLink(intent.getData().toString())) {
            webView.loadUrl(NavigationPolicy.HOME);
        }
    }

    /**
     * Builds the full-screen error overlay, hidden by default; showError finds the message view by
     * android.R.id.message.
     */
    private void buildErrorPanel(FrameLayout root) {
        errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setPadding(dp(24), dp(24), dp(24), dp(24));
        errorPanel.setBackgroundColor(Color.rgb(250, 248, 255));

        TextView message = new TextView(this);
        message.setId(android.R.id.message);
        message.setTextSize(16);
        message.setGravity(Gravity.CENTER);
        errorPanel.addView(message, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button retry = new Button(this);
        retry.setText("تلاش دوباره");
        // Reads lastTrustedUrl at click time, so Retry reloads the most recent trusted page.
        retry.setOnClickListener(view -> webView.loadUrl(lastTrustedUrl));
        errorPanel.addView(retry, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button home = new Button(this);
        home.setText("صفحهٔ اصلی");
        home.setOnClickListener(view -> webView.loadUrl(NavigationPolicy.HOME));
        errorPanel.addView(home, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        errorPanel.setVisibility(View.GONE);
        root.addView(errorPanel, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showError(String message) {
        TextView text = errorPanel.findViewById(android.R.id.message);
        text.setText(message);
        errorPanel.setVisibility(View.VISIBLE);
        // Hides the progress bar too, since onPageFinished may not run for a failed or cancelled
        // load.
        progress.setVisibility(View.GONE);
    }

    /**
     * Decides what Back does: close the error panel, close the topmost open page dialog, go back
     * in WebView history, or finish the activity.
     */
    private void goBack() {
        // The native error panel is not a web document: Back returns to the dashboard instead
        // of leaving the app.
        if (errorPanel.getVisibility() == View.VISIBLE) {
            webView.loadUrl(NavigationPolicy.HOME);
            return;
        }
        // A script is already running for an earlier press, so this press is ignored.
        if (backPending) return;
        // An untrusted or null current URL skips the script and navigates natively.
        if (!NavigationPolicy.isTrusted(webView.getUrl())) {
            navigateBackOrFinish();
            return;
        }
        backPending = true;
        // Captures the generation so the callback can tell whether a new page started meanwhile.
        final int page = navigationGeneration;
        // The script closes the last open dialog element and returns true only if it is no longer
        // open; off the portal origin, or with no open dialog, it returns false. The result
        // arrives as the JSON text "true" or "false".
        webView.evaluateJavascript(
            BrowserInteractionPolicy.CLOSE_DIALOG_SCRIPT,
            result -> {
                // If the activity is closing or another page started while the script ran, this
                // callback belongs to an old document and must not navigate again.
                if (isFinishing() || isDestroyed() || page != navigationGeneration) return;
                backPending = false;
                // The page is checked again because it may have changed while the script ran; only
                // a false result turns into a history step.
                if (NavigationPolicy.isTrusted(webView.getUrl()) && !"true".equals(result)) {
                    navigateBackOrFinish();
                }
            });
    }

    /**
     * Goes one step back in WebView history, or closes the activity when there is none.
     */
    private void navigateBackOrFinish() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Route for back presses on devices below API 33.
     */
    @Override public void onBackPressed() {
        goBack();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the image picker result is handled here; all other request codes are ignored.
        if (requestCode != IMAGE_REQUEST) return;
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        // Accepts only content URIs whose resolver type is JPEG, PNG or WebP, whatever the picker
        // claimed; a cancel, a file URI, another type or a resolver exception all return null.
        if (uri != null && "content".equals(uri.getScheme())) {
            try {
                String type = getContentResolver().getType(uri);
                if ("image/jpeg".equals(type) || "image/png".equals(type) || "image/webp".equals(type)) {
                    finishImageSelection(new Uri[]{uri});
                    return;
                }
            } catch (RuntimeException ignored) {
            }
        }
        finishImageSelection(null);
    }

    /**
     * Answers and clears the pending chooser; a second call is a no-op.
     */
    private void finishImageSelection(Uri[] result) {
        if (imageCallback != null) {
            imageCallback.onReceiveValue(result);
            imageCallback = null;
        }
    }

    /**
     * Cookies are flushed before the process can be killed in the background, and the WebView
     * pauses its timers and media.
     */
    @Override protected void onPause() {
        foreground = false;
        CookieManager.getInstance().flush();
        webView.onPause();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        if (webView != null) webView.onResume();
        // Picks up downloads that finished while the activity was away and shows any ready dialog
        // now that it is visible.
        if (devicePreferences != null) checkDownloads();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // Only the last trusted URL is saved; onCreate filters it again on restore.
        outState.putString("last_safe_url", lastTrustedUrl);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onDestroy() {
        foreground = false;
        if (receiverRegistered) {
            // Unregisters only if registration happened, since unregistering an unknown receiver
            // throws.
            unregisterReceiver(downloadReceiver);
            receiverRegistered = false;
        }
        if (setupDialog != null) setupDialog.dismiss();
        if (downloadDialog != null) downloadDialog.dismiss();
        // Releases a pending file chooser so the WebView is not left waiting.
        finishImageSelection(null);
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    private int dp(int value) {
        // Converts dp to pixels using screen density, rounded; for example, 3 dp at density 2.75
        // gives 8.25, which rounds to 8 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(String message) {
        // Every message uses the long duration, because several of them are full instructions.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
