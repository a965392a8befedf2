package com.mellevia.yaodian.yuanzhilindayaofang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.tencent.smtt.sdk.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;

/** The device's part under Robolectric: starts the activities the app starts, answers Android's permission requests as a user, runs the app's timers. */
public class Host {
    /**
     * The application Robolectric created for this test.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main thread run what is due, giving the app's own threads time to post to it. */
    public static void idle() {
        // 20 rounds of 25 ms, about half a second, draining the main looper each round so
        // background threads get time to post to it.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    public static void runTimers(long millis) {
        // Advances the paused main looper's clock so delayed messages become due, then drains what
        // they post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    public static Activity start(Intent intent) {
        try {
            // Only explicit intents work; an intent without a component throws
            // NullPointerException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume and makes it visible.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static Intent nextStarted() {
        idle();
        // Null when nothing was started.
        return shadowOf(app()).getNextStartedActivity();
    }

    public static Activity startNext() {
        return start(nextStarted());
    }

    /** Android's permission dialog, opened by AndPermission's BridgeActivity, answered by a user who allows or refuses. */
    public static void answerPermissions(boolean allow) {
        // AndPermission asks from its own activity, which has to be started before it can request
        // anything.
        Activity bridge = startNext();
        ShadowActivity.PermissionsRequest request = shadowOf(bridge).getLastRequestedPermission();
        // Drops the system permission screen's intent so later nextStarted calls see only the
        // app's own starts.
        shadowOf(app()).getNextStartedActivity();//Android's own permission screen
        // Starts as all zeros, which is PERMISSION_GRANTED; granting also updates the shadow so
        // later permission checks agree.
        int[] results = new int[request.requestedPermissions.length];
        if (allow)
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        else
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    public static ShadowWebView shadowWeb(WebView webView) {
        // The shadow belongs to the android.webkit.WebView that getView returns, not to the X5
        // wrapper.
        return shadowOf((android.webkit.WebView) webView.getView());
    }
}
