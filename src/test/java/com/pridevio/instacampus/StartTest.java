/*
 * Checks app start-up with Robolectric. The launcher must open the multi-school login. Then, with
 * no active network, each of the two login screens must show an "Internet not available" dialog
 * whose positive button leads back to the launcher.
 */
package com.pridevio.instacampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensLoginAndOfflineLoginsRetryToSplash() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(ParentLogin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The network is removed once, so both login screens below are built offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        for (Class<? extends android.app.Activity> login : java.util.Arrays.asList(ParentLogin.class, ParentLogin_single.class)) {
            // The dialog is expected to appear during setup, so it is read right after building.
            Robolectric.buildActivity(login).setup();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(alert).getMessage().toString().startsWith("Internet not available"));
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The button's click handler runs through the main looper; idling lets the restart
            // intent be recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
