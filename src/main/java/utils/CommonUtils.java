/*
 * Stateless helpers: URL recognition for scanned text, and short toasts.
 */
package utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

public class CommonUtils {
    //扫描结果是否为http(s)链接
    public static boolean isUrl(String text) {
        if (TextUtils.isEmpty(text))
            return false;
        Uri uri = Uri.parse(text.trim());
        return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                && !TextUtils.isEmpty(uri.getHost());
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
