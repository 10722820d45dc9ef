/*
 * Plain JUnit checks of the static policy decisions, made on literal URL strings. They cover
 * strict parsing, exact-origin trust, recognition of Telegram and configuration links, bare open,
 * setup and download links, the mapping of step pages to a safe reload target, and which HTTP
 * statuses show the native error. Every test only calls static methods and constants, so the tests
 * share no state.
 */
package ir.zalleto.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PolicyTest {
    private static final String ORIGIN = NavigationPolicy.ORIGIN;

    /**
     * parse yields null for null, a path longer than 8192 characters, a backslash, leading
     * whitespace, a DEL control character, userinfo or a broken percent escape. A clean HOME
     * parses with path /partner/dashboard.
     */
    @Test public void parseRejectsUnsafeInput() {
        assertNull(NavigationPolicy.parse(null));
        assertNull(NavigationPolicy.parse(ORIGIN + "/" + "a".repeat(8192)));
        assertNull(NavigationPolicy.parse(ORIGIN + "\\partner"));
        assertNull(NavigationPolicy.parse(" " + NavigationPolicy.HOME));
        assertNull(NavigationPolicy.parse(ORIGIN + "/partner\u007f"));
        assertNull(NavigationPolicy.parse("https://user@direct.partner.example/"));
        assertNull(NavigationPolicy.parse("https://direct.partner.example/%zz"));
        assertEquals("/partner/dashboard", NavigationPolicy.parse(NavigationPolicy.HOME).getPath());
    }

    /**
     * Trust needs the same scheme, host and port, ignoring case in scheme and host, and an
     * explicit 443 counts as the default. Another port, http, or a host that only begins with the
     * origin's host is rejected. isHttps just needs https with a host, and displayHost is empty
     * when there is no host.
     */
    @Test public void onlyTheExactOriginIsTrusted() {
        assertTrue(NavigationPolicy.isTrusted("HTTPS://Direct.Partner.Example:443/anything"));
        assertFalse(NavigationPolicy.isTrusted("https://direct.partner.example:8443/partner"));
        assertFalse(NavigationPolicy.isTrusted("http://direct.partner.example/partner"));
        assertFalse(NavigationPolicy.isTrusted("https://direct.partner.example.evil.org/"));
        assertTrue(NavigationPolicy.isHttps("https://example.org:8443/page"));
        assertFalse(NavigationPolicy.isHttps("https:/no-host"));
        assertEquals("example.org", NavigationPolicy.displayHost("https://example.org/page"));
        assertEquals("", NavigationPolicy.displayHost("mailto:someone@example.org"));
    }

    /**
     * t.me on the default port matches any path. tg links match only a resolve with the domain
     * alone, and an extra start parameter fails. Configuration schemes ignore case and include
     * sing-box, but a space, https or a missing scheme is rejected.
     */
    @Test public void telegramAndConfigurationLinks() {
        assertTrue(NavigationPolicy.isTelegram("https://T.ME/any/path"));
        assertFalse(NavigationPolicy.isTelegram("https://t.me:8443/bot"));
        assertTrue(NavigationPolicy.isTelegram("tg://resolve?domain=example_partner_bot"));
        assertFalse(NavigationPolicy.isTelegram("tg://resolve?domain=example_partner_bot&start=1"));
        assertTrue(NavigationPolicy.isConfiguration("VLESS://id@vpn.example.org:443?type=tcp#name"));
        assertTrue(NavigationPolicy.isConfiguration("sing-box://import"));
        assertFalse(NavigationPolicy.isConfiguration("vless://id@vpn example"));
        assertFalse(NavigationPolicy.isConfiguration("https://vpn.example.org/config"));
        assertFalse(NavigationPolicy.isConfiguration("no-scheme"));
    }

    /**
     * The open link ignores case in its custom scheme and host and tolerates a trailing slash
     * there, but not on the https form. A query or an explicit :443 is rejected, which is stricter
     * than isTrusted.
     */
    @Test public void openSetupAndDownloadLinksMustBeBare() {
        assertTrue(AppHandoffPolicy.isOpenLink("PartnerApp://OPEN/"));
        assertTrue(AppHandoffPolicy.isOpenLink(AppHandoffPolicy.HTTPS_OPEN));
        assertFalse(AppHandoffPolicy.isOpenLink(AppHandoffPolicy.OPEN + "?next=/wallet"));
        assertFalse(AppHandoffPolicy.isOpenLink(AppHandoffPolicy.HTTPS_OPEN + "/"));
        assertFalse(AppHandoffPolicy.isOpenLink("https://direct.partner.example:443/partner/app/open"));
        assertTrue(AppHandoffPolicy.isDeviceSetupLink(AppHandoffPolicy.DEVICE_SETUP));
        assertFalse(AppHandoffPolicy.isDeviceSetupLink(AppHandoffPolicy.DEVICE_SETUP + "#top"));
        assertFalse(AppHandoffPolicy.isDeviceSetupLink("https://example.org/partner/app/device-setup"));

        // The two "-android" names count as APKs. vpn-source is public but not an APK, and a query
        // string or an unknown name is refused.
        String downloads = ORIGIN + "/partner/app/download/";
        assertTrue(AppHandoffPolicy.isApkDownload(downloads + "vpn-android"));
        assertTrue(AppHandoffPolicy.isApkDownload(downloads + "account-android"));
        assertTrue(AppHandoffPolicy.isPublicDownload(downloads + "vpn-source"));
        assertFalse(AppHandoffPolicy.isApkDownload(downloads + "vpn-source"));
        assertFalse(AppHandoffPolicy.isPublicDownload(downloads + "vpn-android?v=2"));
        assertFalse(AppHandoffPolicy.isPublicDownload(downloads + "other"));
    }

    /**
     * safeReloadUrl drops the query and fragment and maps action steps to their listing: code to
     * downloads, renew to subscriptions, purchase to its section, and delete to configs. A
     * subscription detail is kept; edit, the bare origin and null all go to HOME.
     */
    @Test public void safeReloadUrlMapsStepsToTheirListing() {
        assertEquals(ORIGIN + "/partner/downloads", BrowserInteractionPolicy.safeReloadUrl(ORIGIN + "/partner/app/code"));
        assertEquals(ORIGIN + "/partner/direct-unlimited/subscriptions",
            BrowserInteractionPolicy.safeReloadUrl(ORIGIN + "/partner/direct-unlimited/renew/confirm"));
        assertEquals(ORIGIN + "/partner/direct-unlimited",
            BrowserInteractionPolicy.safeReloadUrl(ORIGIN + "/partner/direct-unlimited/purchase"));
        assertEquals(ORIGIN + "/partner/wallet", BrowserInteractionPolicy.safeReloadUrl(ORIGIN + "/partner/wallet?tab=2#top"));
        assertEquals(ORIGIN + "/partner/direct-unlimited/subscriptions/42",
            BrowserInteractionPolicy.safeReloadUrl(ORIGIN + "/partner/direct-unlimited/subscriptions/42"));
        assertEquals(ORIGIN + "/partner/configs", BrowserInteractionPolicy.safeReloadUrl(ORIGIN + "/partner/configs/7/delete"));
        assertEquals(NavigationPolicy.HOME, BrowserInteractionPolicy.safeReloadUrl(ORIGIN + "/partner/configs/7/edit"));
        assertEquals(NavigationPolicy.HOME, BrowserInteractionPolicy.safeReloadUrl(ORIGIN));
        assertEquals(NavigationPolicy.HOME, BrowserInteractionPolicy.safeReloadUrl(null));
    }

    /**
     * Only main-frame statuses from 500 through 599 show the native error; 499, 600 and a subframe
     * 503 do not.
     */
    @Test public void onlyMainFrame5xxShowsTheNativeError() {
        assertFalse(BrowserInteractionPolicy.showNativeHttpError(true, 499));
        assertTrue(BrowserInteractionPolicy.showNativeHttpError(true, 500));
        assertTrue(BrowserInteractionPolicy.showNativeHttpError(true, 599));
        assertFalse(BrowserInteractionPolicy.showNativeHttpError(true, 600));
        assertFalse(BrowserInteractionPolicy.showNativeHttpError(false, 503));
    }
}
