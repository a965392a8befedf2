/*
 * Object exposed to page JavaScript whose three methods each defer to MainActivity on the UI
 * thread. Clearing also posts an H5ToAPPCallBackEvent, which the tests observe reaching the page
 * as a javascript: call to H5ToAPPCallBack.
 */
package common;

import android.Manifest;
import android.webkit.JavascriptInterface;

import com.mellevia.yaodian.yuanzhilindayaofang.MainActivity;
import com.mellevia.yaodian.yuanzhilindayaofang.bean.H5ToAPPCallBackEvent;

import org.greenrobot.eventbus.EventBus;

//网页通过TWAPI调用原生功能，调用来自JS线程，统一切到UI线程执行
public class JsBridge {
    private final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void reloadWebView() {
        activity.runOnUiThread(activity::reloadWebView);
    }

    @JavascriptInterface
    public void clearWebData() {
        activity.runOnUiThread(() -> {
            // Clearing runs before the event is posted, so the page hears success only after its
            // data is gone.
            activity.clearWebData();
            EventBus.getDefault().post(new H5ToAPPCallBackEvent("clearWebData", "success"));
        });
    }

    @JavascriptInterface
    public void requestCameraPermission() {
        activity.runOnUiThread(() -> activity.requestCameraPermission(666, Manifest.permission.CAMERA));
    }
}
