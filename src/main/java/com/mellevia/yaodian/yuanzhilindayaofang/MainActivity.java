/*
 * Hosts the app's web front end in one full-screen WebView and links it to native features.
 * initWebView builds the view, loads AppConfig.BASE_URL and installs clients that track load
 * progress, hand non-web links to other apps, and call updateBridge. updateBridge attaches the
 * JsBridge as TWAPI when a URL matches the base URL or is a bundled asset page, and detaches it
 * otherwise. File uploads pass through permission dialogs to the camera (request 99) or a system
 * picker (request 100), and onActivityResult returns the choice through the page's
 * filePathCallback. EventBus events, registered in onResume and unregistered in onDestroy, are
 * pushed into page JavaScript.
 */
package com.mellevia.yaodian.yuanzhilindayaofang;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import common.AppConfig;
import common.AppManager;
import common.JsBridge;

import com.mellevia.yaodian.yuanzhilindayaofang.bean.H5ToAPPCallBackEvent;
import com.mellevia.yaodian.yuanzhilindayaofang.service.UpdateService;
import com.mellevia.yaoqi.hkyl.R;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.MimeTypeMap;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebBackForwardList;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import rationale.RuntimeRationale;

import utils.CommonUtils;
import utils.ProgressHelper;
import utils.SslChecker;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity implements EasyPermissions.PermissionCallbacks {
    /**
     * Endpoint used when a scanned code is not a URL; onActivityResult appends the scanned text as
     * the URL-encoded code query parameter.
     */
    public static final String decodeUrl = AppConfig.BASE_URL + "/xcode/decode";

    public WebView webView = null; //网页容器
    private LinearLayout container;//容器布局
    /**
     * File Uri given to the camera as EXTRA_OUTPUT in openCamera and handed back to the page on
     * request code 99.
     */
    private Uri cameraImageUri;
    private ValueCallback<Uri> uploadCallback;//js回调，用于接收选择的图片
    /**
     * Pending callback from the page's file input, at most one at a time. Each result path in
     * onActivityResult, and cancelFileChooser, delivers a value to it and then clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    private JsBridge jsBridge = null;//js回调原生桥接

    private ProgressHelper progressHelper;//进度条组件
    /**
     * Time in ms of the last back press that showed the exit toast; a second press within 2000 ms
     * of it closes the activity.
     */
    private long lastBackPressTime = 0;//返回键的时间

    private ProgressBar progressBar;
    private ClipDrawable progressDrawable;

    private static boolean initialized = false;

    /**
     * Turns the page's accept list into MIME types for the picker. Entries starting with a dot are
     * mapped from their extension, so ".png" becomes "image/png". Other entries are kept only if
     * the map knows an extension for them. Unknown and duplicate results are dropped, so the
     * returned list can be empty.
     */
    private List<String> toMimeTypes(String[] types) {
        List<String> converted = new ArrayList<>();
        List<String> source;
        // One comma-joined entry such as ".png,image/jpeg" is split and handled as two entries.
        if (types.length == 1 && types[0].contains(",")) {
            source = Arrays.asList(types[0].split(","));
        } else {
            source = Arrays.asList(types);
        }
        MimeTypeMap singleton = MimeTypeMap.getSingleton();
        for (String type : source) {
            String mimeType;
            if (type == null || !type.trim().startsWith(".")) {
                if (singleton.getExtensionFromMimeType(type) == null || converted.contains(type)) {
                    continue;
                }
                mimeType = type;
            } else {
                // Drops the leading dot after trimming, so " .pdf" is looked up as "pdf".
                mimeType = singleton.getMimeTypeFromExtension(type.trim().substring(1, type.trim().length()));
                if (mimeType == null || converted.contains(mimeType)) {
                    continue;
                }
            }
            converted.add(mimeType);
        }
        return converted;
    }

    /**
     * Treats any bundled asset page as the app's own. Otherwise scheme and host must equal those
     * of BASE_URL, ignoring case, and the ports must match; the path is not checked.
     */
    private boolean isAppUrl(String url) {
        if (url == null)
            return false;
        if (url.startsWith("file:///android_asset/"))
            return true;
        Uri base = Uri.parse(AppConfig.BASE_URL);
        Uri target = Uri.parse(url);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    /**
     * Callers run this before loadUrl or goBack, so the TWAPI interface is already set or removed
     * for the page about to load.
     */
    private void updateBridge(String url) {
        if (isAppUrl(url)) {
            webView.addJavascriptInterface(jsBridge, "TWAPI");
        } else {
            webView.removeJavascriptInterface("TWAPI");
        }
    }

    /**
     * Opens this app's system details screen, where permissions can be turned on. requestCode
     * returns through onActivityResult; 108 from the file-permission path has no case of its own
     * and goes to the default branch.
     */
    private void openAppSettings(int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Needs container to be set already and uses progressHelper in its callbacks, so onCreate
     * prepares both before calling this.
     */
    private void initWebView() {
        MyApplication.getInstance().initWebCore();
        webView = new WebView(this);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        container.addView(webView);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The height of 3 is in pixels.
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3));
        // Orange fill clipped from the left, so the visible width follows the bar's progress
        // level.
        progressDrawable = new ClipDrawable(new ColorDrawable(Color.rgb(255, 165, 0)), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(progressDrawable);


        // Appends a TWAPP marker with the app version to the default user agent, so page scripts
        // can detect that they run inside this app.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + ";TWAPP:v" + AppUtils.getVersionName(this) + ",apk");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setTextZoom(100);

        jsBridge = new JsBridge(this);
        // Attached directly for the first page, which is BASE_URL itself and matches isAppUrl
        // whenever that URL has a scheme and host.
        webView.addJavascriptInterface(jsBridge, "TWAPI");
        // onCreate already runs on the UI thread, so runOnUiThread executes this load at once.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(AppConfig.BASE_URL);
            }
        });
        // Every download the page starts is passed to UpdateService, whatever its MIME type.
        webView.setDownloadListener(new UpdateDownloadListener());//下载数据监听
        webView.addView(progressBar);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressHelper.onPageStarted();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // URLs that contain ".apk" anywhere, or that start with neither "http" nor the map
                // prefix, are sent to the system as ACTION_VIEW and not loaded here. For example,
                // tel:123 opens the dialer. If no app can handle the URL, the tap has no effect.
                if (url.toLowerCase().contains(".apk") || (!url.startsWith("http") && !url.startsWith("baidumap"))) {
                    webView.stopLoading();
                    try {
                        Intent it = new Intent(Intent.ACTION_VIEW);
                        it.setData(Uri.parse(url));
                        startActivity(it);
                    } catch (android.content.ActivityNotFoundException ex) {

                    }
                    return true;
                }
                // Sets the bridge for the target URL before the WebView loads it.
                updateBridge(url);
                return super.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the bundled fail page is shown; updateBridge runs first so that
                // this asset page gets TWAPI.
                updateBridge("file:///android_asset/fail.html");
                view.loadUrl("file:///android_asset/fail.html");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // SslChecker checks a certificate error against a configured CA path. With no
                // path, or if verify throws, the request is cancelled.
                String caPath = SslChecker.getCertPath();
                if (!TextUtils.isEmpty(caPath)) {
                    try {
                        new SslChecker().verify(handler, view.getUrl(), view.getContext(), caPath);
                    } catch (Exception ex) {
                        handler.cancel();
                    }
                } else
                    handler.cancel();
            }
        });


        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//不读取缓存，缓存失败时或强制重新整理，且更新缓存
        webView.getSettings().setDatabaseEnabled(true); /*允许H5页面对数据库的操作*/
        // Web databases are kept in the app's private "database" directory.
        String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();//路径
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        //设置离线缓存数据
        String appCacheDir = getApplicationContext().getCacheDir().getAbsolutePath();
        // Caps the app cache at 8 MB, which is 8*1024*1024 = 8388608 bytes.
        webView.getSettings().setAppCacheMaxSize(8*1024*1024);
        webView.getSettings().setAppCachePath(appCacheDir);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAppCacheEnabled(true);
        // The constant comes from the platform WebSettings class; the version check limits the
        // call to API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);//允许混合内容
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
                // Location is granted only to origins that pass isAppUrl, and is not remembered
                // (third argument false); other origins are refused.
                boolean allowed = isAppUrl(origin);
                callback.invoke(origin, allowed, false);
                if (allowed)
                    super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Page load progress from 0 to 100 drives the ProgressHelper bar.
                progressHelper.setProgress(newProgress);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // A chooser request still pending from earlier is answered with null before the
                // new callback is stored.
                if (MainActivity.this.filePathCallback != null) {
                    try {
                        MainActivity.this.filePathCallback.onReceiveValue(null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    MainActivity.this.filePathCallback = null;
                }

                MainActivity.this.filePathCallback = filePathCallback;

                try {
                    // checkAndOpenFileChooser returns true on each path, so the WebView waits for
                    // the stored callback. false is returned only after an exception has cleared
                    // the callback.
                    return checkAndOpenFileChooser(fileChooserParams);
                } catch (android.content.ActivityNotFoundException e) {
                    MainActivity.this.filePathCallback = null;
                    Toast.makeText(MainActivity.this.getBaseContext(), "无法打开文件选择器", Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    MainActivity.this.filePathCallback = null;
                    Toast.makeText(MainActivity.this.getBaseContext(), "发生意外错误:" + ex.getMessage(), Toast.LENGTH_LONG).show();
                }

                return false;
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            }
        });
    }

    /**
     * Requests camera and both storage permissions at runtime. If they are granted, the chooser
     * opens with the saved params. If refused, the pending upload gets null and the settings
     * dialog opens with request code 108.
     */
    private void requestFilePermissions(WebChromeClient.FileChooserParams params, View view) {
        AndPermission.with(MainActivity.this).runtime().permission(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE).onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                openFileChooser(params);
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                cancelFileChooser();
                showPermissionSettingsDialog(MainActivity.this, 108, permissions);
            }
        }).start();
    }

    /**
     * Asks for the given permissions and shows RuntimeRationale when needed. The settings dialog,
     * carrying the caller's requestCode, appears only when AndPermission reports a permission as
     * permanently denied.
     */
    private void requestPermissionsThenRun(String[] permissions, int requestCode, View view) {
        AndPermission
                .with(this)
                .runtime()
                .permission(permissions)
                .rationale(new RuntimeRationale())
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> strings) {

                    }
                }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                if (AndPermission.hasAlwaysDeniedPermission(MainActivity.this, data)) {
                    showPermissionSettingsDialog(MainActivity.this, requestCode, data);
                }
            }
        }).start();
    }

    private void openFileChooser(WebChromeClient.FileChooserParams fileChooserParams) {
        if (fileChooserParams.isCaptureEnabled()) {
            openCamera();
        } else {
            Intent intent = fileChooserParams.createIntent();
            List<String> types = toMimeTypes(fileChooserParams.getAcceptTypes());
            String[] mimeTypes = types.isEmpty() ? new String[]{"image/png", "image/jpeg"} : types.toArray(new String[0]);
            intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

            try {
                // Request code 100 returns the picked files through parseResult in
                // onActivityResult.
                MainActivity.this.startActivityForResult(intent, 100);
            } catch (android.content.ActivityNotFoundException e) {
                MainActivity.this.filePathCallback = null;
                Toast.makeText(getBaseContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the chooser at once if all three permissions are held. Otherwise it shows an
     * explanation dialog: the positive button starts requestFilePermissions, and the negative
     * button answers the page with null through cancelFileChooser. The callback stays stored until
     * one of these paths completes it.
     */
    private boolean checkAndOpenFileChooser(WebChromeClient.FileChooserParams fileChooserParams) {
        if (AndPermission.hasPermissions(MainActivity.this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            openFileChooser(fileChooserParams);
            return true;
        } else {
            showPermissionDialog("相机和文件信息授权提示",
                    "为了实现设置头像、上传照片功能，需要访问您的拍摄照片和文件权限，您如果拒绝开启，将无法使用上传功能。",
                    view -> requestFilePermissions(fileChooserParams, view));
        }
        return true;
    }

    /**
     * Answers a pending upload with null, which means nothing was chosen, then clears it. Does
     * nothing when no upload is pending.
     */
    private void cancelFileChooser() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    /**
     * Requests camera and storage through EasyPermissions with code 666. The annotation re-runs
     * this method once every permission under that code is granted; if they are already held, the
     * method does nothing.
     */
    @AfterPermissionGranted(666)
    private void requestCodeQRCodePermissions() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "扫描二维码需要打开相机和散光灯的权限", 666, perms);
        }
    }


    /**
     * Uses a fixed IMG_YD.jpg in the shared Pictures directory, so each capture overwrites the
     * previous one.
     */
    private void openCamera() {
        //缓存图片
        String appDir = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;//保存的路径
        String photoPath = appDir + "IMG_YD.jpg";
        cameraImageUri = Uri.fromFile(new File(photoPath));
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(i, 99);
    }

    /**
     * Runs on the main thread because WebView calls need it. The values are placed as given
     * between single quotes; for example, action "login" with data "ok" runs
     * H5ToAPPCallBack('login','ok'). Events arrive only between onResume and onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void event(H5ToAPPCallBackEvent event) {
        webView.loadUrl(String.format("javascript:H5ToAPPCallBack('%s','%s')", event.getAction(), event.getData()));
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * Clears the cache and back history, then reloads the current page. Afterwards canGoBack is
     * false, so back presses take the exit path in onKeyDown.
     */
    public void reloadWebView() {
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//不读取缓存，缓存失败时或强制重新整理，且更新缓存
        webView.clearCache(true);
        webView.clearHistory();
        webView.reload();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {


    }

    /**
     * Deletes all web storage and the two WebView database files, then reloads. An exception ends
     * the remaining steps without any report.
     */
    public void clearWebData() {
        try {
            WebStorage.getInstance().deleteAllData();
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
            webView.reload();
        } catch (Exception ex) {

        }
    }

    /**
     * Dispatches on the request code: 2, 99 and 100 complete page upload callbacks, 9 handles a
     * scanned code, and any other code is read as a payment result. Each upload branch returns
     * early when no callback is pending and clears the callback after use.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri result = null;
        switch (requestCode) {
            case 2: {
                if (null == uploadCallback)
                    return;
                if (data != null && resultCode == RESULT_OK)
                    result = data.getData();
                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
                break;
            }
            case 9: {//扫描一扫
                if (RESULT_OK == resultCode) {
                    // The scanner returns its text in the "result" extra.
                    String qrCodeUrl = data.getStringExtra("result");
                    String url;
                    if (CommonUtils.isUrl(qrCodeUrl)) {
                        if (!qrCodeUrl.startsWith(AppConfig.BASE_URL) || !isAppUrl(qrCodeUrl)) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                            dialog.setMessage("该链接将跳转到外部页面，可能存在风险\n" + qrCodeUrl);
                            dialog.setTitle("安全警告");
                            dialog.setPositiveButton("打开链接",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            dialog.cancel();
                                            try {
                                                Intent it = new Intent(Intent.ACTION_VIEW);
                                                it.setData(Uri.parse(qrCodeUrl));
                                                startActivity(it);
                                            } catch (android.content.ActivityNotFoundException ex) {

                                            }
                                        }
                                    });
                            dialog.setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            dialog.cancel();
                                        }
                                    });
                            dialog.create().show();
                            return;
                        }
                        url = qrCodeUrl;
                    } else {
                        // Text that is not a URL is encoded and sent to decodeUrl; for example, "A
                        // B" becomes ?code=A%20B.
                        url = decodeUrl + "?code=" + Uri.encode(qrCodeUrl);
                    }
                    // Sets the bridge for the chosen URL before it loads.
                    updateBridge(url);
                    webView.loadUrl(url);
                }
                break;
            }
            case 99:
                if (null == this.filePathCallback)
                    return;
                // The camera writes its image to cameraImageUri instead of returning data. On OK
                // that Uri is delivered; on cancel the page gets null.
                this.filePathCallback.onReceiveValue(resultCode == RESULT_OK ? new Uri[]{this.cameraImageUri} : null);
                this.filePathCallback = null;
                break;
            case 100:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (null == this.filePathCallback)
                        return;
                    // parseResult turns the picker result into a Uri array, or null on cancel.
                    this.filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    this.filePathCallback = null;
                }
                break;
            default:
                // Other codes with no data Intent end here. When data is present, its pay_result
                // extra is passed as a quoted string to the page's callback function.
                if (data == null)
                    return;
                String payResult = data.getExtras().getString("pay_result");
                webView.loadUrl("javascript:unionpayCellback('" + payResult + "')");
                if (payResult.equalsIgnoreCase("success")) {
                } else if (payResult.equalsIgnoreCase("fail")) {
                } else if (payResult.equalsIgnoreCase("cancel")) {
                }
        }
    }


    /**
     * Order matters here: container and progressHelper must exist before initWebView, which uses
     * both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_main);

        AppManager.getInstance().addActivity(this);

        container = findViewById(R.id.viewContainer);
        progressHelper = new ProgressHelper(findViewById(R.id.ProgressBar));

        initWebView();
    }

    /**
     * Destroys and nulls the WebView and unregisters from EventBus, which pairs with the
     * registration in onResume.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        if (progressHelper != null) {
            progressHelper.destroy();
            progressHelper = null;
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Back moves through WebView history when possible, and updateBridge runs for the previous
     * entry first. With no history, the first press shows a toast and a second press within 2000
     * ms finishes the activity. Presses at t=0 and t=1500 ms exit; presses at t=0 and t=2500 ms
     * only show the toast again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (null != webView && webView.canGoBack()) {
                    WebBackForwardList history = webView.copyBackForwardList();
                    if (history != null) {
                        // Checks that the index is in range, since copyBackForwardList may not
                        // hold an entry before the current one.
                        int previous = history.getCurrentIndex() - 1;
                        if (previous >= 0 && previous < history.getSize()) {
                            updateBridge(history.getItemAtIndex(previous).getUrl());
                        }
                    }
                    webView.goBack();
                } else {
                    long currentTime = System.currentTimeMillis();
                    if ((currentTime - lastBackPressTime) > (2 * 1000)) {
                        CommonUtils.showToast(this, "再按一次返回键退出App");
                        lastBackPressTime = System.currentTimeMillis();
                    } else {
                        finish();
                        moveTaskToBack(true);//把程序切换至后台
                    }
                }
                // Back is always consumed here; every other key goes to default handling.
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes results to EasyPermissions, which calls the callbacks above and runs
        // @AfterPermissionGranted methods such as requestCodeQRCodePermissions for code 666.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // EventBus throws if the same subscriber registers twice, so repeated resumes check first.
        boolean hasRegistered = EventBus.getDefault().isRegistered(this);
        if (!hasRegistered) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Starts UpdateService with only the download URL; user agent, MIME type and length are not
     * passed on.
     */
    private class UpdateDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            Intent it = new Intent(MainActivity.this, UpdateService.class);
            it.putExtra("apkUrl", url);
            startService(it);
        }
    }

    /**
     * Requests perm only after the user taps the positive button; the negative button calls
     * cancelFileChooser, which affects only a pending upload.
     */
    public void requestCameraPermission(int requestCode, String... perm) {
        showPermissionDialog("相机信息授权提示",
                "为了实现扫一扫，需要访问您的拍摄照片权限，您如果拒绝开启，将无法使用上传功能。",
                view -> requestPermissionsThenRun(perm, requestCode, view));
    }

    /**
     * Lists the denied permissions by readable name, one per line, inside the
     * message_permission_always_failed text. The positive button opens app settings with
     * requestCode.
     */
    public void showPermissionSettingsDialog(Context context, int requestCode, List<String> permissions) {
        String rationale = context.getString(R.string.message_permission_always_failed,
                TextUtils.join("\n", Permission.transformText(context, permissions)));
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(rationale);
        dialog.setTitle("提示：");
        dialog.setPositiveButton("去授权",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialog.cancel();
                        openAppSettings(requestCode);
                    }
                });
        dialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialog.cancel();
                    }
                });
        dialog.create().show();
    }

    /**
     * The positive button calls listener with a null view, so listeners must not rely on their
     * argument. The negative button cancels any pending file upload, whatever the dialog was for.
     */
    public void showPermissionDialog(String title, String content, View.OnClickListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(content);
        dialog.setTitle(title);
        dialog.setPositiveButton("允许",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialog.cancel();
                        listener.onClick(null);
                    }
                });
        dialog.setNegativeButton("拒绝",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialog.cancel();
                        cancelFileChooser();
                    }
                });
        dialog.create().show();
    }
}
