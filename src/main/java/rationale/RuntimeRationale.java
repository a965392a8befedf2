/*
 * AndPermission rationale that shows one dialog listing the requested permissions by their
 * readable names.
 */
package rationale;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import com.yanzhenjie.permission.runtime.Permission;

import java.util.List;

//申请权限前说明要用到的权限，继续则申请，取消则放弃
public class RuntimeRationale implements Rationale<List<String>> {
    @Override
    public void showRationale(Context context, List<String> permissions, RequestExecutor executor) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        // Not cancelable, so every outcome goes through a button and the executor always gets
        // either execute or cancel.
        dialog.setCancelable(false);
        dialog.setTitle("提示：");
        dialog.setMessage("需要以下权限才能继续：\n\n" + TextUtils.join("\n", Permission.transformText(context, permissions)));
        dialog.setPositiveButton("继续", (d, which) -> executor.execute());
        dialog.setNegativeButton("取消", (d, which) -> executor.cancel());
        dialog.create().show();
    }
}
