/*
 * Splash screen that gets permissions, shows guide images on first launch, then counts down before
 * opening MainActivity. A refusal closes the screen. On first launch the countdown starts after
 * the guides finish; otherwise web core setup runs and the countdown starts at once. Tapping the
 * countdown label skips straight to MainActivity, and goToMain cancels the timer so MainActivity
 * is not started twice.
 */
package com.mellevia.yaodian.yuanzhilindayaofang;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import common.GuideDialog;

import com.mellevia.yaoqi.hkyl.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StartActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView countdownView;
    /**
     * Runs 4000 ms with 1000 ms ticks; integer division floors, so 2999 ms left shows 2.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(4000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            long seconds = millisUntilFinished / 1000;
            countdownView.setText("跳过" + seconds);
        }

        @Override
        public void onFinish() {
            goToMain();
        }
    };

    private void checkPermissions() {
        AppUtils.checkPermissions(this, this::onPermissionResult);
    }

    private void startCountdown() {
        // The skip listener is attached only when counting starts, so taps during the guides do
        // nothing.
        countdownView.setOnClickListener(this);
        countDownTimer.start();
    }

    private void onSkipClick(View view) {
        startCountdown();
    }

    private void onPermissionResult(boolean granted) {
        if (!granted) {
            finish();
            return;
        }

        if (isFirstLaunch()) {
            showGuides(this::onSkipClick);
            return;
        }

        MyApplication.getInstance().initWebCore();
        startCountdown();
    }

    private void goToMain() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        Intent i = new Intent(StartActivity.this, MainActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Any non-empty value stored under the guide preference key means the guides were already
     * seen.
     */
    protected boolean isFirstLaunch() {
        String value = AppUtils.readPreference(GuideDialog.getPreferenceKey(), this);
        if (!TextUtils.isEmpty(value))
            return false;
        return true;
    }

    /**
     * With no guide assets, or if listing them fails, the listener runs at once with a null view,
     * so the countdown still starts.
     */
    protected void showGuides(View.OnClickListener listener) {
        List<String> guideImages = new ArrayList<>();
        try {
            String[] sources = getAssets().list("guides");
            if (sources == null || sources.length == 0) {
                listener.onClick(null);
                return;
            }
            for (String source : sources)
                guideImages.add("guides/" + source);
        } catch (IOException ex) {
            ex.printStackTrace();
            listener.onClick(null);
            return;
        }
        GuideDialog dialog = new GuideDialog(this, guideImages);
        dialog.setOnFinishListener(listener);
        dialog.showGuide();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_countdown) {
            goToMain();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_start);
        countdownView = findViewById(R.id.tv_countdown);
        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        countDownTimer.cancel();
    }
}
