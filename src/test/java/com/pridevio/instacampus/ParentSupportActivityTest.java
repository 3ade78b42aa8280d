/*
 * Robolectric tests for the support screen, where a stored student raises an issue. They cover
 * category loading, sending an issue, the checks made before sending, the up arrow and the offline
 * dialog. openWithStudent writes the Users entry a login would leave and then builds the activity.
 * open starts the server first and then waits for the category spinner to fill.
 */
package com.pridevio.instacampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParentSupportActivityTest {
    /**
     * JUnit creates a new instance for each test, so this shadow wraps that test's application and
     * its queue of started intents.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private Process server;
    private ParentSupportActivity activity;
    private Spinner categories;

    @After
    public void stopServer() throws Exception {
        SchoolServer.stop(server);
    }

    /** Stores a student of school 1 as a login does and opens the screen. */
    private void openWithStudent() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Users", Context.MODE_PRIVATE).edit()
                .putString("user_data", "[{\"school_id\":\"1\",\"uemail\":\"GV1001\",\"student_id\":\"101\"}]").commit();
        activity = Robolectric.buildActivity(ParentSupportActivity.class).setup().get();
        categories = activity.findViewById(R.id.spinner);
    }

    /** Opens the screen with the stand-in serving its data and waits for the categories. */
    private void open() throws Exception {
        server = SchoolServer.start(SchoolServer.data());
        openWithStudent();
        // Three entries means the prompt at index 0 plus the categories from the server, so the
        // wait ends once the request has answered.
        assertTrue(SchoolServer.await(() -> categories.getCount() == 3));
    }

    @Test
    public void noAnswerFromTheServerLeavesOnlyThePrompt() throws Exception {
        openWithStudent();
        // Without a server the category request fails, and categoryNames is expected to keep only
        // the prompt entry.
        assertTrue(SchoolServer.await(() -> activity.categoryNames.size() == 1));
    }

    @Test
    public void categoriesLoadAndAnIssueIsRaised() throws Exception {
        open();
        assertEquals("Select Type of Issue", categories.getItemAtPosition(0));
        assertEquals("Transport", categories.getItemAtPosition(2));
        categories.setSelection(2);
        // Selection callbacks run on the main looper, so idling lets the chosen category take
        // effect before the click.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.inputtxt)).setText("The bus was late today");
        activity.findViewById(R.id.issuebtn).performClick();
        assertTrue(SchoolServer.await(() -> "Issue Raised Sucessfully".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(GridActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        // Empty CategoryId preferences after success show that the stored category is cleared once
        // the issue is sent.
        assertTrue(activity.getSharedPreferences("CategoryId", 0).getAll().isEmpty());
    }

    @Test
    public void noIssueIsSentWithoutDescriptionOrTypeAndUpArrow() throws Exception {
        open();
        SchoolServer.stop(server); // from here a request would end in the toast "Please Try Again"
        EditText description = activity.findViewById(R.id.inputtxt);
        categories.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.issuebtn).performClick();
        // A missing description is reported as an error on the field itself, not as a toast.
        assertEquals("Description Cannot be Empty", description.getError().toString());
        categories.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        description.setText("The bus was late today");
        activity.findViewById(R.id.issuebtn).performClick();
        // Sleeping and then idling lets any request that was sent finish and post its result
        // before the toasts are counted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one toast shows that no request went out, because a sent one would have added
        // its own failure toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Please Select type of issue", ShadowToast.getTextOfLatestToast());

        // android.R.id.home is the action-bar up arrow, which is expected to start GridActivity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(GridActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineOffersWifiSettings() {
        // A null active network makes the connectivity check report offline when the activity is
        // created.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(ParentSupportActivity.class).setup();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet Connection", shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = app.getNextStartedActivity();
        // The dialog's positive button is expected to open the Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next.getAction());
    }
}
