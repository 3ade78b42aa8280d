/*
 * Robolectric tests for the multi-school parent login against a local school server. They cover
 * the school suggestions, a successful login and what it stores, the error dialogs and toasts, the
 * guard against adding a student twice, and empty or unreachable server answers. open starts the
 * server and waits for the suggestions. login records the latest dialog first, so alertMessage can
 * wait for a newer one. Each test owns its server, which stopServer ends.
 */
package com.pridevio.instacampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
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
public class ParentLoginTest {
    private Process server;
    private ParentLogin activity;
    /**
     * Lets alertMessage tell a dialog shown for the current login from one left by an earlier
     * step; dialogs are compared by identity.
     */
    private AlertDialog shownBefore;

    @After
    public void stopServer() throws Exception {
        SchoolServer.stop(server);
    }

    private ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Opens the login with the stand-in serving its data, and waits for the school list. */
    private void open() throws Exception {
        server = SchoolServer.start(SchoolServer.data());
        activity = Robolectric.buildActivity(ParentLogin.class).setup().get();
        AutoCompleteTextView schools = activity.findViewById(R.id.mrng1);
        // The adapter is null until the school list arrives, hence the null check before counting.
        assertTrue(SchoolServer.await(() -> schools.getAdapter() != null && schools.getAdapter().getCount() == 3));
    }

    private void login(String regId, String password, String school) {
        // Captured before the click, so a dialog shown in answer to this login is never mistaken
        // for an older one.
        shownBefore = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) activity.findViewById(R.id.etparenUsername1)).setText(regId);
        ((EditText) activity.findViewById(R.id.etparenpwd1)).setText(password);
        ((EditText) activity.findViewById(R.id.mrng1)).setText(school);
        activity.findViewById(R.id.login_parensub1).performClick();
    }

    private String alertMessage() throws Exception {
        // Any dialog object other than the one recorded before the click counts as the answer to
        // this login.
        assertTrue(SchoolServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != shownBefore));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void schoolListFillsTheSuggestions() throws Exception {
        open();
        ListAdapter schools = ((AutoCompleteTextView) activity.findViewById(R.id.mrng1)).getAdapter();
        assertEquals("Green Valley School", schools.getItem(0));
        assertEquals("Riverside Academy", schools.getItem(2));
    }

    @Test
    public void loginByNameStoresTheStudentAndOpensChangepassword() throws Exception {
        open();
        login("GV1001", "asha123", "Green Valley School");
        // Peeking leaves the intent queued, so the next line can take it and check its target.
        assertTrue(SchoolServer.await(() -> app().peekNextStartedActivity() != null));
        assertEquals(Changepassword.class.getName(), app().getNextStartedActivity().getComponent().getClassName());

        try (Cursor row = activity.openOrCreateDatabase("SchoolParent", Context.MODE_PRIVATE, null)
                .rawQuery("select student_id, school_id, school_name, student_name from SchoolParent", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("101", row.getString(0));
            assertEquals("1", row.getString(1));
            assertEquals("Green Valley School", row.getString(2));
            assertEquals("Asha", row.getString(3));
        }
        // The login is also expected to record the student in the Users preferences as a JSON
        // array string, with the register id under uemail.
        android.content.SharedPreferences users = activity.getSharedPreferences("Users", Context.MODE_PRIVATE);
        JSONArray userData = new JSONArray(users.getString("user_data", "[]"));
        assertEquals(1, userData.length());
        assertEquals("GV1001", userData.getJSONObject(0).getString("uemail"));
        // The flag is stored as the string "true", not as a boolean.
        assertEquals("true", users.getString("isNormalLogin", ""));

        // a second student logged in on the same screen is stored too
        login("GV2002", "omar123", "Green Valley School North");
        assertTrue(SchoolServer.await(() -> app().peekNextStartedActivity() != null));
        // Two rows and two array entries show that the second login adds to the first student
        // rather than replacing it.
        assertEquals(2, DatabaseUtils.queryNumEntries(activity.openOrCreateDatabase("SchoolParent", Context.MODE_PRIVATE, null), "SchoolParent"));
        assertEquals(2, new JSONArray(users.getString("user_data", "[]")).length());
    }

    @Test
    public void loginErrors() throws Exception {
        open();
        // An empty password is rejected before any request is sent, so the toast can be read
        // without waiting.
        login("GV1001", "", "Green Valley School");
        assertEquals("fields should not be empty", ShadowToast.getTextOfLatestToast());

        // From here on, each error comes from the server's answer, so alertMessage waits for a new
        // dialog every time.
        login("GV1001", "wrong", "Green Valley School");
        assertEquals("Invalid Password", alertMessage());

        login("GV2001", "mina123", "Green Valley School North");
        assertTrue(alertMessage().startsWith("You are already logged into a device"));

        login("GV1002", "ravi123", "Green Valley School");
        assertTrue(alertMessage().startsWith("Your Account is Inactive"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call Now", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dial intent is started from the button's click handler, which runs through the main
        // looper, hence the idle.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
    }

    @Test
    public void anAddedStudentSendsNoRequest() throws Exception {
        open();
        activity.getSharedPreferences("Users", Context.MODE_PRIVATE).edit()
                .putString("user_data", "[{\"uemail\":\"gv1001\"}]").commit();
        login("GV1001", "asha123", "Green Valley School");
        assertEquals("Student Already Added!", ShadowToast.getTextOfLatestToast());
        // Sleeping and then idling gives any request that was sent time to finish and post its
        // result; no started activity shows that none went out.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app().peekNextStartedActivity());
    }

    @Test
    public void noSchools() throws Exception {
        JSONObject data = SchoolServer.data();
        // Only the school list is emptied; the rest of the served data stays as read.
        data.put("schools", new JSONArray());
        server = SchoolServer.start(data);
        Robolectric.buildActivity(ParentLogin.class).setup();
        assertTrue(SchoolServer.await(() -> "Schools Not Available".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void noAnswerFromTheServer() throws Exception {
        // No server is started here, so both the school request and the login request fail to
        // connect.
        activity = Robolectric.buildActivity(ParentLogin.class).setup().get();
        // The failed school request has its own toast, different from the login failure toast
        // checked next.
        assertTrue(SchoolServer.await(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast())));
        login("GV1001", "asha123", "Green Valley School");
        assertTrue(SchoolServer.await(() -> "Unable to contact server.Please Try Again".equals(ShadowToast.getTextOfLatestToast())));
    }
}
