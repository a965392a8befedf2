/*
 * Fullscreen, non-cancelable dialog whose single ImageView shows asset images from the given list.
 * showGuide resets to the first image, each tap advances one, and the tap after the last stores
 * "1" under getPreferenceKey, dismisses, then hands that tap's view to the finish listener.
 */
package common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

//引导页：全屏逐张显示，点击翻页，最后一张之后记下已看过
public class GuideDialog extends Dialog implements View.OnClickListener {
    private final List<String> images;
    private final ImageView imageView;
    private View.OnClickListener onFinishListener;
    /**
     * Position in images; showGuide resets it to 0 so a reshown guide starts over.
     */
    private int index = 0;

    public GuideDialog(Context context, List<String> images) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        this.images = images;
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(this);
        setContentView(imageView);
        setCancelable(false);
    }

    public static String getPreferenceKey() {
        return "guide_shown";
    }

    public void setOnFinishListener(View.OnClickListener listener) {
        onFinishListener = listener;
    }

    public void showGuide() {
        index = 0;
        showImage();
        show();
    }

    private void showImage() {
        // images must be non-empty, since showGuide reads index 0 directly; a missing asset only
        // prints the trace and keeps the previous picture.
        try (InputStream in = getContext().getAssets().open(images.get(index))) {
            imageView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // With three images, taps move index to 1 and 2; the third tap makes it 3, which falls
        // through to finish.
        if (++index < images.size()) {
            showImage();
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(getPreferenceKey(), "1").apply();
        dismiss();
        if (onFinishListener != null)
            onFinishListener.onClick(view);
    }
}
