/*
 * Robolectric tests for MainActivity's web shell, driving its WebViewClient, WebChromeClient,
 * download listener, JsBridge and onActivityResult directly and checking the shadow WebView,
 * started intents, dialogs and toasts. Host supplies the device side, idling the main looper while
 * background threads post back and answering AndPermission's permission screens. Each test begins
 * from a freshly set-up activity; the download and SSL tests run real local HTTP and TLS servers.
 */
package com.mellevia.yaodian.yuanzhilindayaofang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.mellevia.yaodian.yuanzhilindayaofang.service.UpdateService;
import com.mellevia.yaoqi.hkyl.R;
import com.sun.net.httpserver.HttpServer;

import common.AppConfig;
import common.JsBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;
    /**
     * The X5 wrapper's underlying android WebView and its shadow, through which tests read loaded
     * URLs, interfaces and history.
     */
    private WebView view;
    private ShadowWebView web;

    @Before
    public void openMain() {
        // setup drives create, start and resume, so the first page load has already happened when
        // a test begins.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (WebView) main.webView.getView();
        web = Host.shadowWeb(main.webView);
    }

    /**
     * Presses one button of the latest AlertDialog and idles so work it triggers on other threads
     * can post back; returns the dialog for title or message checks.
     */
    static AlertDialog clickDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        Host.idle();
        return dialog;
    }

    @Test
    public void mainPageLoadsSiteWithBridgeAndFollowsProgress() {
        // After setup the site root is the last load, and the user agent ends with a fixed suffix
        // pages can test for.
        assertEquals(AppConfig.BASE_URL, web.getLastLoadedUrl());
        assertTrue(view.getSettings().getUserAgentString().endsWith(";TWAPP:v1.0,apk"));
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertNotNull(web.getJavascriptInterface("TWAPI"));

        View progress = main.findViewById(R.id.ProgressBar);
        // Hidden first so the VISIBLE check proves onPageStarted showed it.
        progress.setVisibility(View.GONE);
        web.getWebViewClient().onPageStarted(view, AppConfig.BASE_URL, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        web.getWebChromeClient().onProgressChanged(view, 60);
        assertEquals(60, ((android.widget.ProgressBar) progress).getProgress());
        web.getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void bridgeStaysOnTheAppsOwnPagesAndFailedLoadsShowTheErrorPage() throws Exception {
        // TWAPI is attached only while the target starts with the base URL: a foreign host and
        // another port on the same host both remove it, a path under the base adds it back.
        web.getWebViewClient().shouldOverrideUrlLoading(view, "http://other.example/page");
        assertNull(web.getJavascriptInterface("TWAPI"));
        web.getWebViewClient().shouldOverrideUrlLoading(view, AppConfig.BASE_URL + "/cart");
        assertNotNull(web.getJavascriptInterface("TWAPI"));
        web.getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost:8081/");
        assertNull(web.getJavascriptInterface("TWAPI"));
        // A load error swaps in the bundled fail.html asset, which must exist and be non-empty,
        // and the bridge stays attached for it.
        web.getWebViewClient().onReceivedError(view, -2, "unreachable", AppConfig.BASE_URL);
        assertEquals("file:///android_asset/fail.html", web.getLastLoadedUrl());
        assertTrue(main.getAssets().open("fail.html").read() > 0);
        assertNotNull(web.getJavascriptInterface("TWAPI"));
    }

    @Test
    public void apkAndNonHttpLinksGoToTheSystem() {
        // A tel: link and a link ending in .APK, matched regardless of case, are handed to the
        // system as ACTION_VIEW and reported handled.
        for (String url : new String[]{"tel:10086", "http://localhost:8080/app.APK"}) {
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, url));
            Intent sent = Host.nextStarted();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(url, sent.getDataString());
        }
        // These return false and start nothing, so the WebView loads them itself.
        for (String url : new String[]{"https://localhost:8080/a", "baidumap://map/direction"}) {
            assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(view, url));
            assertNull(Host.nextStarted());
        }
    }

    @Test
    public void backKeyGoesBackInHistoryThenExitsOnSecondPress() {
        // Two history entries, the last on a foreign host; navigating there drops the bridge, and
        // going back restores it.
        web.pushEntryToHistory(AppConfig.BASE_URL + "/a");
        web.pushEntryToHistory("http://other.example/b");
        web.getWebViewClient().shouldOverrideUrlLoading(view, "http://other.example/b");
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(1, web.getGoBackInvocations());
        assertNotNull(web.getJavascriptInterface("TWAPI"));

        // With no history left, the first back press only toasts and the second finishes the
        // activity.
        web.setCanGoBack(false);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("再按一次返回键退出App", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void geolocationIsAllowedOnlyForTheAppsOwnSite() {
        // Seeded with the opposite of each expected answer, so each assertion proves its callback
        // ran with that value.
        boolean[] allowed = {false, true};
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt(AppConfig.BASE_URL + "/", (origin, allow, retain) -> allowed[0] = allow);
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://other.example/", (origin, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);
    }

    @Test
    public void scanResults() {
        // Request code 9 carries a scan in the result extra; a site URL loads directly with the
        // bridge attached.
        main.onActivityResult(9, Activity.RESULT_OK, new Intent().putExtra("result", AppConfig.BASE_URL + "/goods/1"));
        assertEquals(AppConfig.BASE_URL + "/goods/1", web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("TWAPI"));

        // Text that is not a URL goes to the site's decode page as its code parameter.
        main.onActivityResult(9, Activity.RESULT_OK, new Intent().putExtra("result", "6901234567892"));
        assertEquals(AppConfig.BASE_URL + "/xcode/decode?code=6901234567892", web.getLastLoadedUrl());

        // A URL on another host raises a security warning; confirming opens it outside the app and
        // leaves the WebView on the previous page.
        main.onActivityResult(9, Activity.RESULT_OK, new Intent().putExtra("result", "https://other.example/x"));
        AlertDialog warning = clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("安全警告", shadowOf(warning).getTitle().toString());
        assertEquals("https://other.example/x", Host.nextStarted().getDataString());
        assertEquals(AppConfig.BASE_URL + "/xcode/decode?code=6901234567892", web.getLastLoadedUrl());
    }

    /**
     * The page's file-chooser request: one accept entry holding two comma-separated extensions,
     * with capture switching between picker and camera.
     */
    private WebChromeClient.FileChooserParams chooser(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{".jpg,.pdf"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
    }

    /** The device's WebView part that Robolectric lacks: the picker's result as the chosen files. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * Mirrors the single-file case: anything but RESULT_OK, or no data, gives null, otherwise
         * just the picked Uri.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode != Activity.RESULT_OK || data == null ? null : new Uri[]{data.getData()};
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileUploadAsksPermissionThenReturnsPickedFileOrPhoto() {
        // One-slot holder the callbacks can write to, since captured locals must be effectively
        // final.
        Uri[][] chosen = new Uri[1][];
        assertTrue(web.getWebChromeClient().onShowFileChooser(view, files -> chosen[0] = files, chooser(false)));
        // Choosing files first shows an explanation dialog; confirming it leads to the permission
        // request, granted here.
        assertEquals("相机和文件信息授权提示", shadowOf(clickDialog(DialogInterface.BUTTON_POSITIVE)).getTitle().toString());
        Host.answerPermissions(true);
        Intent picker = Host.nextStarted();
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[]{"image/jpeg", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Request code 100 returns the picker's result to the page's callback.
        main.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(Uri.parse("content://media/1"), chosen[0][0]);

        // Permission is now held, so with capture set the camera starts at once, and code 99 with
        // no data returns the EXTRA_OUTPUT Uri the app chose.
        assertTrue(web.getWebChromeClient().onShowFileChooser(view, files -> chosen[0] = files, chooser(true)));
        Intent camera = Host.nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        main.onActivityResult(99, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), chosen[0][0]);

        // A cancelled photo still answers the page, with null.
        web.getWebChromeClient().onShowFileChooser(view, files -> chosen[0] = files, chooser(true));
        main.onActivityResult(99, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    @Test
    public void fileUploadRefusedAnswersThePageAndShowsTheSettingsDialog() {
        // Starts non-null so the null checks prove the page was answered.
        Uri[][] chosen = {{}};
        web.getWebChromeClient().onShowFileChooser(view, files -> chosen[0] = files, chooser(false));
        // Declining the explanation answers the page with null immediately.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(chosen[0]);

        // Reset before the second try, where the user confirms but then refuses the system
        // request.
        chosen[0] = new Uri[0];
        web.getWebChromeClient().onShowFileChooser(view, files -> chosen[0] = files, chooser(false));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Host.answerPermissions(false);
        assertNull(chosen[0]);
        // The refusal leaves a dialog naming Camera, and no picker or camera intent is started.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Camera"));
        assertNull(Host.nextStarted());
    }

    @Test
    public void bridgeReloadsAndClearsOnTheUiThreadAndAnswersThePage() throws Exception {
        // Calls come from a non-UI thread, as JavaScript calls do.
        JsBridge bridge = (JsBridge) web.getJavascriptInterface("TWAPI");
        Thread page = new Thread(() -> {
            bridge.reloadWebView();
            bridge.clearWebData();
        });
        page.start();
        page.join();
        // Nothing has run before the main looper is idled, showing both calls were posted rather
        // than run inline.
        assertEquals(0, web.getReloadInvocations());
        Host.idle();
        assertTrue(web.wasClearCacheCalled());
        // Two reloads are expected from the two calls, and the clearWebData event reaches the page
        // as a javascript: URL calling H5ToAPPCallBack.
        assertEquals(2, web.getReloadInvocations());
        assertEquals("javascript:H5ToAPPCallBack('clearWebData','success')", web.getLastLoadedUrl());
    }

    @Test
    public void bridgeCameraPermissionExplainsAsksAndOffersSettingsWhenAlwaysDenied() {
        // With rationale required, the request first shows the app's own explanation, then a
        // second dialog naming Camera.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ((JsBridge) web.getJavascriptInterface("TWAPI")).requestCameraPermission();
        Host.idle();
        assertEquals("相机信息授权提示", shadowOf(clickDialog(DialogInterface.BUTTON_POSITIVE)).getTitle().toString());
        assertTrue(shadowOf(clickDialog(DialogInterface.BUTTON_POSITIVE)).getMessage().toString().contains("Camera"));
        // Rationale is switched off before refusing, so the refusal counts as always denied and
        // confirming the next dialog opens this app's details page in system settings.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        Host.answerPermissions(false);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent settings = Host.nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
    }

    /**
     * Fires the download listener for an APK, builds UpdateService from the intent the activity
     * started, then idles up to 40 times, about 20 seconds given Host.idle's twenty 25 ms sleeps,
     * until the service stops itself; returns the next started activity, the installer or null.
     */
    private Intent download(String url) {
        web.getDownloadListener().onDownloadStart(url, "", "", "application/vnd.android.package-archive", 0);
        UpdateService service = Robolectric.buildService(UpdateService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1).get();
        for (int i = 0; i < 40 && !shadowOf(service).isStoppedBySelf(); i++)
            Host.idle();
        return Host.nextStarted();
    }

    @Test
    public void downloadLinkFetchesTheApkAndOpensTheInstaller() throws Exception {
        byte[] apk = new byte[100000];
        // Random bytes, so a match proves the file came from this download.
        new Random().nextBytes(apk);
        // Port 0 lets the system pick a free loopback port, read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        Intent installer = download(url);
        server.stop(0);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertArrayEquals(apk, Files.readAllBytes(Paths.get(installer.getData().getPath())));

        // With the server stopped the fetch fails, so no installer starts and the failure toast
        // shows.
        assertNull(download(url));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Loads url first, then reports an SSL error with no SslError object and idles up to 20 times
     * until the handler is told to proceed or cancel; "none" means neither was called.
     */
    private String sslError(String url) {
        view.loadUrl(url);
        String[] answer = {"none"};
        web.getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            public void proceed() { answer[0] = "proceed"; }
            public void cancel() { answer[0] = "cancel"; }
        }, null);
        for (int i = 0; i < 20 && answer[0].equals("none"); i++)
            Host.idle();
        return answer[0];
    }

    private static void keytool(Path dir, String... args) throws Exception {
        // Runs the JDK's keytool from java.home with a fixed store password and fails the test
        // unless it exits with 0.
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-storepass", "secret"));
        command.addAll(Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start().waitFor());
    }

    /**
     * Starts a one-shot TLS server on a free loopback port with the key and chain from the given
     * PKCS12 store; it accepts one client, completes the handshake and closes. Returns its https
     * URL.
     */
    private static String tlsServer(Path keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(Files.newInputStream(keystore), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Server-side handshake failures are ignored; the client's result is what the test
            // checks.
            try (ServerSocket listening = server; SSLSocket client = (SSLSocket) listening.accept()) {
                client.startHandshake();
            } catch (Exception ignored) {
            }
        }).start();
        return "https://127.0.0.1:" + server.getLocalPort() + "/";
    }

    @Test
    public void sslErrorsProceedOnlyForSitesSignedByTheConfiguredCa() throws Exception {
        Path dir = Files.createTempDirectory("ca");
        // Builds a CA marked as an authority, exports it to ca.pem, and issues a site key signed
        // by it with the chain imported; other.p12 holds an unrelated self-signed key.
        keytool(dir, "-genkeypair", "-keyalg", "RSA", "-alias", "ca", "-dname", "CN=ca", "-ext", "bc:c", "-keystore", "ca.p12");
        keytool(dir, "-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.pem");
        keytool(dir, "-genkeypair", "-keyalg", "RSA", "-alias", "site", "-dname", "CN=localhost", "-keystore", "site.p12");
        keytool(dir, "-certreq", "-alias", "site", "-keystore", "site.p12", "-file", "site.csr");
        keytool(dir, "-gencert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-infile", "site.csr", "-outfile", "site.pem");
        keytool(dir, "-importcert", "-noprompt", "-alias", "ca", "-keystore", "site.p12", "-file", "ca.pem");
        keytool(dir, "-importcert", "-alias", "site", "-keystore", "site.p12", "-file", "site.pem");
        keytool(dir, "-genkeypair", "-keyalg", "RSA", "-alias", "other", "-dname", "CN=localhost", "-keystore", "other.p12");
        String site = tlsServer(dir.resolve("site.p12"));
        assertEquals("cancel", sslError(site));
        // Only once the path points at ca.pem does the signed site proceed, while the unrelated
        // key is still cancelled; finally restores the shared static for other tests.
        AppConfig.CA_CERT_PATH = dir.resolve("ca.pem").toString();
        try {
            assertEquals("proceed", sslError(site));
            assertEquals("cancel", sslError(tlsServer(dir.resolve("other.p12"))));
        } finally {
            AppConfig.CA_CERT_PATH = "";
        }
    }

    @Test
    public void paymentResultReachesThePage() {
        // Request code 10 with a pay_result extra reaches the page as the argument of a
        // javascript: call to unionpayCellback.
        main.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        assertEquals("javascript:unionpayCellback('success')", web.getLastLoadedUrl());
    }
}
