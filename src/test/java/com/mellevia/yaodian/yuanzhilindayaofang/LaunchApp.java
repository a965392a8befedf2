/*
 * Runnable smoke test that launches the app's launcher activity under Robolectric, grants the
 * first permission request, and taps through any guide dialog. It then advances timers five
 * seconds and follows each activity a finishing one starts until one stays open, printing each
 * step and, for MainActivity, the last URL its web view loaded.
 */
package com.mellevia.yaodian.yuanzhilindayaofang;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app under Robolectric, which stands in for the device, as a user who allows its permissions and taps through the guide. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    public static void main(String[] args) {
        // Set before runClasses so the Robolectric runner sees it when created.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(LaunchApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exit status 0 only when every test passed, so scripts can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity activity = Host.start(launcher);
        System.out.println("started " + activity.getClass().getSimpleName());
        Host.answerPermissions(true);
        Dialog guide = ShadowDialog.getLatestDialog();
        // Each tap advances the guide one page; the loop ends once the last tap dismisses it, or
        // at once when no dialog was shown.
        for (int page = 1; guide != null && guide.isShowing(); page++) {
            System.out.println("guide page " + page + ", tap");
            ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0).performClick();
        }
        Host.runTimers(5000);
        // A finished activity may have started the next one; start each in turn until one stays
        // open or nothing further was started.
        while (activity.isFinishing()) {
            Intent next = Host.nextStarted();
            if (next == null)
                break;
            activity = Host.start(next);
            System.out.println("started " + activity.getClass().getSimpleName());
        }
        if (activity instanceof MainActivity)
            System.out.println("web view loaded " + Host.shadowWeb(((MainActivity) activity).webView).getLastLoadedUrl());
    }
}
