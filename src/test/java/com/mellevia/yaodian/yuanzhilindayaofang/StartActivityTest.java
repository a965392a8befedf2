/*
 * Robolectric tests of the launch flow. On a first launch with permissions granted, a guide dialog
 * closes after two clicks, and clicking the countdown finishes the activity and starts
 * MainActivity. A later launch shows no dialog and reaches MainActivity once timers run. Refusing
 * permissions finishes the activity with no dialog.
 */
package com.mellevia.yaodian.yuanzhilindayaofang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellevia.yaoqi.hkyl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private Activity launch() {
        // Starts whatever activity the package declares as its launcher entry, not a named class.
        return Host.start(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()));
    }

    @Test
    public void firstLaunchShowsGuideThenCountdownOpensMain() {
        Activity start = launch();
        Host.answerPermissions(true);
        Dialog guide = ShadowDialog.getLatestDialog();
        View page = ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
        // The first click must leave the guide showing; only the second dismisses it.
        page.performClick();
        assertTrue(guide.isShowing());
        page.performClick();
        assertFalse(guide.isShowing());

        // After one second the label reads "跳过3", and clicking it skips the rest of the wait.
        Host.runTimers(1000);
        TextView countdown = start.findViewById(R.id.tv_countdown);
        assertEquals("跳过3", countdown.getText().toString());
        countdown.performClick();
        assertTrue(start.isFinishing());
        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

        // Clears the recorded dialog so the null check below reflects only the second launch.
        ShadowDialog.reset();
        Activity second = launch();
        assertNull(ShadowDialog.getLatestDialog());
        // The countdown must expire within 5000 ms without any click.
        Host.runTimers(5000);
        assertTrue(second.isFinishing());
        Intent main = Host.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void refusedPermissionsCloseTheApp() {
        Activity start = launch();
        Host.answerPermissions(false);
        assertTrue(start.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
