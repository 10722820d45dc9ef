/*
 * Robolectric tests that drive MainActivity through its lifecycle and call the WebViewClient,
 * WebChromeClient and DownloadListener it installs directly. Each test then reads back what the
 * shadows recorded: the last loaded URL, started intents, toasts, dialogs, notifications, saved
 * state and shared preferences. Every test begins with start(), which replaces the controller,
 * activity and WebView fields that all the helpers read, so helpers only work after a start. Views
 * are found by position in the layout root: the WebView is child 0 and the error panel is child 2.
 * request() builds GET requests with no redirect and no headers, varying only the URL, the
 * main-frame flag and the gesture flag.
 */
package ir.zalleto.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A trusted-origin page used as the ordinary "somewhere other than home" location in the
     * navigation, error and back tests.
     */
    private static final String WALLET = NavigationPolicy.ORIGIN + "/partner/wallet";

    /**
     * Replaced on each start(), so a test that starts twice works only with the newest activity
     * from then on.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /**
     * Starting from the package launch intent must land on HOME with JavaScript on, file access
     * off, mixed content never allowed, and a user agent ending in the app's marker.
     */
    @Test public void launch() {
        start(RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID), null);
        assertEquals(NavigationPolicy.HOME, loaded());
        assertEquals("شاتوت", activity.getString(R.string.app_name));
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(settings.getUserAgentString().endsWith(" AccountApp/5"));
    }

    /**
     * An open link at launch leads to HOME. A saved trusted URL is not restored verbatim: the
     * preview step comes back as its parent ".../configs/new". A saved URL on another host falls
     * back to HOME.
     */
    @Test public void launchFromOpenLinkOrSavedState() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHandoffPolicy.HTTPS_OPEN)), null);
        assertEquals(NavigationPolicy.HOME, loaded());
        Bundle saved = new Bundle();
        saved.putString("last_safe_url", NavigationPolicy.ORIGIN + "/partner/configs/new/preview");
        start(null, saved);
        assertEquals(NavigationPolicy.ORIGIN + "/partner/configs/new", loaded());
        saved.putString("last_safe_url", "https://example.org/partner/wallet");
        start(null, saved);
        assertEquals(NavigationPolicy.HOME, loaded());
    }

    @Test public void inAppNavigation() {
        start();
        WebViewClient client = client();
        // request(url, mainFrame, gesture): a trusted main-frame link with a gesture returns
        // false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(WALLET, true, true)));
        webView.loadUrl(WALLET);
        // An open link from a subframe is consumed but loads nothing, so WALLET stays current; on
        // the main frame, even without a gesture, it loads HOME.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(AppHandoffPolicy.OPEN, false, true)));
        assertEquals(WALLET, loaded());
        assertTrue(client.shouldOverrideUrlLoading(webView, request(AppHandoffPolicy.OPEN, true, false)));
        assertEquals(NavigationPolicy.HOME, loaded());
        // A Telegram link from a subframe is consumed without starting any activity, even with a
        // gesture.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://t.me/example", false, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The String-only overload carries no frame or gesture flags, yet it gives the same
        // results: the trusted page passes through, and the https open link returns to HOME.
        webView.loadUrl(WALLET);
        assertFalse(client.shouldOverrideUrlLoading(webView, WALLET));
        assertTrue(client.shouldOverrideUrlLoading(webView, AppHandoffPolicy.HTTPS_OPEN));
        assertEquals(NavigationPolicy.HOME, loaded());
    }

    @Test public void linksHandedOut() {
        start();
        // Each of these (Telegram web, the partner bot's tg resolve, a vless configuration) starts
        // a browsable ACTION_VIEW intent at once when it comes from the main frame with a gesture.
        for (String link : new String[]{"https://t.me/example_partner",
            "tg://resolve?domain=example_partner_bot", "vless://id@vpn.example.org:443"}) {
            assertTrue(client().shouldOverrideUrlLoading(webView, request(link, true, true)));
            assertStartedView(link);
        }

        // An https link to any other host first asks for confirmation. The message ends with the
        // bare host on its own line, and nothing starts until the positive button is clicked and
        // the looper has run.
        client().shouldOverrideUrlLoading(webView, request("https://help.example.org/faq", true, true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("\nhelp.example.org"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertStartedView("https://help.example.org/faq");

        // A tg resolve for a different bot is refused with a toast and no intent.
        client().shouldOverrideUrlLoading(webView, request("tg://resolve?domain=other_bot", true, true));
        assertEquals("این نوع لینک پشتیبانی نمی‌شود.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void blocking() throws Exception {
        start();
        WebViewClient client = client();
        // Returning null lets the WebView fetch same-origin subresources itself. Other hosts get a
        // 403 whose body stream is already at its end, so read() returns -1.
        assertNull(client.shouldInterceptRequest(webView, request(NavigationPolicy.ORIGIN + "/app.js", false, false)));
        WebResourceResponse blocked =
            client.shouldInterceptRequest(webView, request("https://cdn.example.org/app.js", false, false));
        assertEquals(403, blocked.getStatusCode());
        assertEquals(-1, blocked.getData().read());

        // The trusted page starts before the untrusted one, yet the saved state still holds the
        // trusted page, so last_safe_url follows trusted pages only.
        client.onPageStarted(webView, WALLET, null);
        client.onPageStarted(webView, "https://example.org/landing", null);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals(WALLET, state.getString("last_safe_url"));
    }

    @Test public void errorPanel() {
        start();
        WebViewClient client = client();
        ViewGroup panel = panel();
        client.onPageStarted(webView, WALLET, null);
        // A subresource failure, a main-frame 404 and a subframe 503 all leave the panel hidden;
        // only main-frame network errors and main-frame 5xx responses show it.
        client.onReceivedError(webView, request(NavigationPolicy.ORIGIN + "/logo.png", false, false), null);
        client.onReceivedHttpError(webView, request(WALLET, true, false), response(404));
        client.onReceivedHttpError(webView, request(WALLET, false, false), response(503));
        assertEquals(View.GONE, panel.getVisibility());

        client.onReceivedError(webView, request(WALLET, true, false), null);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("ارتباط برقرار نشد. اینترنت را بررسی کنید و دوباره تلاش کنید.", message(panel));
        webView.loadUrl(NavigationPolicy.HOME);
        // Child 1 retries. It reloads WALLET, the last page that started, not the HOME URL that
        // was loaded just before.
        panel.getChildAt(1).performClick();
        assertEquals(WALLET, loaded());

        client.onReceivedHttpError(webView, request(WALLET, true, false), response(503));
        assertEquals("سرویس موقتاً در دسترس نیست. کمی بعد دوباره تلاش کنید.", message(panel));
        // Child 2 goes to HOME.
        panel.getChildAt(2).performClick();
        assertEquals(NavigationPolicy.HOME, loaded());

        boolean[] cancelled = {false};
        // The handler records cancel(). The SSL error must be cancelled, not allowed to proceed,
        // and the panel switches to the secure-connection message.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals("اتصال امن تأیید نشد. تاریخ دستگاه و اینترنت را بررسی کنید.", message(panel));

        boolean[] declined = {false};
        webView.loadUrl(WALLET);
        Handler handler = new Handler(Looper.getMainLooper());
        // The decline message sets the flag, and the resend message would fail the test if it were
        // ever sent. Both run only through the main looper, hence idle() before the checks; the
        // page then ends up on HOME.
        client.onFormResubmission(webView, Message.obtain(handler, () -> declined[0] = true),
            Message.obtain(handler, () -> { throw new AssertionError("resent"); }));
        idle();
        assertTrue(declined[0]);
        assertEquals(NavigationPolicy.HOME, loaded());
    }

    @Test public void back() {
        start();
        webView.loadUrl(WALLET);
        // While the error panel is showing, back loads HOME instead of walking the WebView
        // history.
        client().onReceivedError(webView, request(WALLET, true, false), null);
        activity.onBackPressed();
        assertEquals(NavigationPolicy.HOME, loaded());

        client().onPageStarted(webView, NavigationPolicy.HOME, null);
        // On a normal page, back first evaluates the close-dialog script. A "true" result means
        // the page closed a dialog of its own, so nothing else happens.
        activity.onBackPressed();
        assertEquals(BrowserInteractionPolicy.CLOSE_DIALOG_SCRIPT, shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(webView).setCanGoBack(true);
        // With history available and a "false" result, goBack runs exactly once in the whole
        // sequence and the activity stays open.
        activity.onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView.loadUrl("https://example.org/away");
        shadowOf(webView).setCanGoBack(false);
        // With no history on a page outside the origin, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void profilePicture() {
        // Registers the Images provider so that content URIs under this authority report a MIME
        // type.
        Robolectric.setupContentProvider(Images.class, "ir.zalleto.mobile.images");
        start();
        Uri png = Uri.parse("content://ir.zalleto.mobile.images/face.png");
        // An OK result with a PNG content URI is passed to the page as a one-element array. A
        // cancelled result, a file URI, or a content URI typed text/plain all yield null.
        assertArrayEquals(new Uri[]{png}, pick(Activity.RESULT_OK, png));
        assertNull(pick(Activity.RESULT_CANCELED, png));
        assertNull(pick(Activity.RESULT_OK, Uri.parse("file:///sdcard/face.png")));
        assertNull(pick(Activity.RESULT_OK, Uri.parse("content://ir.zalleto.mobile.images/notes.txt")));

        // On a page outside the origin, the chooser still returns true, but it answers null at
        // once and launches no picker.
        webView.loadUrl("https://example.org/form");
        List<Uri[]> answers = new ArrayList<>();
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, null));
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test public void pagePermissionRequestsAreDenied() {
        start();
        List<String> answers = new ArrayList<>();
        // A camera and microphone request from the trusted origin is answered with exactly one
        // deny and no grant.
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() {
                return Uri.parse(NavigationPolicy.ORIGIN);
            }

            @Override public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
            }

            @Override public void grant(String[] resources) {
                answers.add("grant");
            }

            @Override public void deny() {
                answers.add("deny");
            }
        });
        assertEquals(List.of("deny"), answers);
    }

    @Test public void downloadsAreEnqueuedAndTracked() {
        start();
        startDownload("vpn-android", "vpn (1).apk");
        startDownload("vpn-source", "vpn-source.zip");
        // Each tracked entry is "number|sanitized name|kind". "vpn (1).apk" becomes "vpn__1_.apk"
        // because the space and both parentheses turn into underscores. The kind is "apk" or
        // "source", and the numbers 0 and 1 follow the order of the requests.
        assertEquals(Set.of("0|vpn__1_.apk|apk", "1|vpn-source.zip|source"), tracked());
        DownloadManager.Request request = shadowOf(downloads()).getRequest(0);
        // The file is saved in the public Download folder under the sanitized name.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/vpn__1_.apk"));

        // An unlisted download path is refused with a toast, and the manager still has only the
        // two earlier requests.
        shadowOf(webView).getDownloadListener().onDownloadStart(NavigationPolicy.ORIGIN
            + "/partner/app/download/other", "UA", null, "application/octet-stream", 1);
        assertEquals("دریافت این فایل مجاز نیست.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(downloads()).getRequestCount());
    }

    @Test public void finishedDownloadsAreAnnouncedOnce() {
        // Notification permission is granted first, so finishing a download can post a
        // notification as well as showing the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        startDownload("account-android", "account.apk");
        shadowOf(shadowOf(downloads()).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        // A successful completion broadcast removes the entry, posts one notification and shows a
        // dialog whose message starts with the file name. Its positive button opens the system
        // downloads list.
        assertTrue(tracked().isEmpty());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("دانلود کامل شد", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("account.apk\n"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());

        int shown = ShadowDialog.getShownDialogs().size();
        startDownload("vpn-source", "vpn-source.zip");
        shadowOf(shadowOf(downloads()).getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        // tracked() returns a mutable copy, so the test adds a malformed entry and one with an
        // unknown number and commits them as stale state.
        Set<String> entries = tracked();
        entries.add("malformed");
        entries.add("99|lost.apk|apk");
        preferences().edit().putStringSet("downloads", entries).commit();
        // On resume, the failed download, the malformed entry and the unknown entry are all
        // dropped. The failure shows only as a toast, so the dialog count does not change.
        controller.pause().resume();
        assertTrue(tracked().isEmpty());
        assertEquals("دانلود کامل نشد. اینترنت را بررسی کنید و دوباره دکمهٔ دانلود را بزنید.",
            ShadowToast.getTextOfLatestToast());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test public void deviceSetupDialog() {
        start();
        // Finishing HOME while paused must not show the setup dialog; after resume, the same event
        // shows it.
        controller.pause();
        client().onPageFinished(webView, NavigationPolicy.HOME);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        controller.resume();
        client().onPageFinished(webView, NavigationPolicy.HOME);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("دسترسی آسان به شاتوت", shadowOf(dialog).getTitle().toString());
        // Dismissing the dialog stores setup_seen_v1, but only once the looper has run.
        dialog.dismiss();
        idle();
        assertTrue(preferences().getBoolean("setup_seen_v1", false));

        // In a new activity the stored flag stops the automatic dialog. The device-setup link is
        // still consumed with or without a gesture, and the shown-dialog count is checked after
        // each.
        start();
        client().onPageFinished(webView, NavigationPolicy.HOME);
        String link = AppHandoffPolicy.DEVICE_SETUP;
        assertTrue(client().shouldOverrideUrlLoading(webView, request(link, true, false)));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(client().shouldOverrideUrlLoading(webView, request(link, true, true)));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test public void homeScreenShortcut() {
        start();
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        // Child 1 of the setup dialog pins the shortcut: a fixed id and icon, and an ACTION_VIEW
        // intent for the open link aimed at MainActivity.
        Button add = setupButton(1);
        add.performClick();
        ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("sha2ot-account", pinned.getId());
        assertEquals(R.mipmap.ic_account, pinned.getIcon().getResId());
        assertEquals(Intent.ACTION_VIEW, pinned.getIntent().getAction());
        assertEquals(AppHandoffPolicy.OPEN, pinned.getIntent().getDataString());
        assertEquals(MainActivity.class.getName(), pinned.getIntent().getComponent().getClassName());

        // A second click only reports that the shortcut already exists. On a launcher without pin
        // support, the click explains this in a toast and adds nothing.
        add.performClick();
        assertEquals("میان‌بر شاتوت قبلاً به صفحهٔ اصلی اضافه شده است.", ShadowToast.getTextOfLatestToast());
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        add.performClick();
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("این لانچر افزودن خودکار میان‌بر را پشتیبانی نمی‌کند"));
    }

    @Test public void notifications() {
        start();
        Button enable = setupButton(2);
        // The first click asks for POST_NOTIFICATIONS and records notifications_requested. The
        // second click opens the app's notification settings instead of asking again.
        enable.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertTrue(preferences().getBoolean("notifications_requested", false));

        enable.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(BuildConfig.APPLICATION_ID, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // A denial gives a reassuring toast. The permission is granted in the shadow before the
        // granted result is delivered, and that result confirms notifications are on.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("اعلان‌ها خاموش ماند؛ استفاده از برنامه همچنان ممکن است.", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("اعلان‌های دانلود شاتوت فعال است.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void openLinkWhileRunning() {
        start();
        webView.loadUrl(WALLET);
        // A MAIN intent to the running activity keeps the current page; an open-link VIEW intent
        // sends it to HOME.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(WALLET, loaded());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHandoffPolicy.OPEN)));
        assertEquals(NavigationPolicy.HOME, loaded());
    }

    /** Answers image types by file extension, as a document provider would. */
    public static final class Images extends ContentProvider {
        @Override public boolean onCreate() {
            return true;
        }

        /**
         * Only the path suffix decides the type. Anything that does not end in ".png" is
         * text/plain, which makes the picker reject notes.txt.
         */
        @Override public String getType(Uri uri) {
            return uri.getPath().endsWith(".png") ? "image/png" : "text/plain";
        }

        /**
         * The picker test needs only getType, so the data methods return nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void start() {
        start(new Intent(Intent.ACTION_MAIN), null);
    }

    /**
     * setup() takes the activity to the resumed state; the saved-state variant also hands the
     * bundle over for restoring. The WebView is then located by position, not by id.
     */
    private void start(Intent intent, Bundle saved) {
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        controller = saved == null ? controller.setup() : controller.setup(saved);
        activity = controller.get();
        webView = (WebView) root().getChildAt(0);
    }

    /**
     * The first child of the platform content frame is the activity's own root layout.
     */
    private ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Index 2 of the root is the error panel; its child 1 retries and child 2 goes home.
     */
    private ViewGroup panel() {
        return (ViewGroup) root().getChildAt(2);
    }

    private static String message(ViewGroup panel) {
        return ((TextView) panel.findViewById(android.R.id.message)).getText().toString();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * The URL most recently passed to loadUrl, which is what the navigation assertions compare.
     */
    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Runs queued main-looper work such as dialog clicks, broadcasts and Message callbacks, so
     * their effects can be asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call takes one intent off the shadow's queue, so calls must follow the order of the
     * launches.
     */
    private void assertStartedView(String link) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    /**
     * Opens the chooser on the current page and checks that it wraps an OPEN_DOCUMENT picker
     * limited to JPEG, PNG and WebP. It then feeds back the result and returns the single value
     * the page callback received, which must be exactly one.
     */
    private Uri[] pick(int resultCode, Uri picked) {
        List<Uri[]> answers = new ArrayList<>();
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[]{"image/jpeg", "image/png", "image/webp"},
            picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(activity).receiveResult(chooser, resultCode, new Intent().setData(picked));
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private DownloadManager downloads() {
        return activity.getSystemService(DownloadManager.class);
    }

    /**
     * The same preferences file the activity uses for download tracking, the setup flag and the
     * notification flag.
     */
    private SharedPreferences preferences() {
        return activity.getSharedPreferences("sha2ot-device", Context.MODE_PRIVATE);
    }

    /**
     * A copy, so callers may change it; empty when nothing has been stored yet.
     */
    private Set<String> tracked() {
        return new HashSet<>(preferences().getStringSet("downloads", Set.of()));
    }

    /**
     * Starts a download of a trusted path with an attachment header naming the file and no MIME
     * type.
     */
    private void startDownload(String path, String fileName) {
        shadowOf(webView).getDownloadListener().onDownloadStart(
            NavigationPolicy.ORIGIN + "/partner/app/download/" + path, "UA",
            "attachment; filename=\"" + fileName + "\"", null, 1024);
    }

    /**
     * Opens the device-setup dialog through a main-frame gesture link and returns a button by its
     * index in the custom view: 1 is the shortcut button, 2 the notification button.
     */
    private Button setupButton(int index) {
        client().shouldOverrideUrlLoading(webView, request(AppHandoffPolicy.DEVICE_SETUP, true, true));
        View content = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        return (Button) ((ViewGroup) content).getChildAt(index);
    }

    /**
     * A bare response with only a status code, no headers and no body.
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "Status", null, null);
    }

    /**
     * Only the URL, the main-frame flag and the gesture flag vary; every request is a GET that is
     * not a redirect and has no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override public boolean isRedirect() {
                return false;
            }

            @Override public boolean hasGesture() {
                return gesture;
            }

            @Override public String getMethod() {
                return "GET";
            }

            @Override public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
