/*
 * Wraps the page progress bar; the view passed in must be a ProgressBar or the constructor's cast
 * throws.
 */
package utils;

import android.view.View;
import android.widget.ProgressBar;

//页面加载进度条：开始时显示，到100隐藏
public class ProgressHelper {
    private ProgressBar progressBar;

    public ProgressHelper(View progressBar) {
        this.progressBar = (ProgressBar) progressBar;
    }

    public void onPageStarted() {
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // Values above 100 also hide the bar; after destroy the field is null and any further call
        // throws.
        if (progress >= 100)
            progressBar.setVisibility(View.GONE);
    }

    public void destroy() {
        progressBar = null;
    }
}
