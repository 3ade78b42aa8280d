/*
 * Robolectric tests for the single-school parent login. Each test starts a local school server
 * with the branch list under the app's package replaced, builds the activity, and waits on the
 * main looper for network results. open must run before login, and the @After hook stops whatever
 * server open started. The cases cover one branch, several branches and none.
 */
package com.pridevio.instacampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParentLoginSingleTest {
    private Process server;
    private ParentLogin_single activity;
    private Spinner branches;

    @After
    public void stopServer() throws Exception {
        SchoolServer.stop(server);
    }

    /** Serves the app's package with these branches, opens the login and lets the branches load. */
    private void open(JSONArray branchIds) throws Exception {
        JSONObject data = SchoolServer.data();
        // Only the entry under the app's package is replaced; the rest of the data is served as
        // read from the file.
        data.getJSONObject("branches").put("com.pridevio.instacampus", branchIds);
        server = SchoolServer.start(data);
        activity = Robolectric.buildActivity(ParentLogin_single.class).setup().get();
        branches = activity.findViewById(R.id.mrng1);
    }

    /** Logs in and returns the stored student's school_id and school_name, once Changepassword opens. */
    private String[] login(String regId, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.etparenUsername1)).setText(regId);
        ((EditText) activity.findViewById(R.id.etparenpwd1)).setText(password);
        // The login request is asynchronous, so the result is observed by polling for a started
        // activity rather than right after the click.
        activity.findViewById(R.id.login_parensub1).performClick();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(SchoolServer.await(() -> app.peekNextStartedActivity() != null));
        assertEquals(Changepassword.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        // Only the first stored row is read.
        try (Cursor row = activity.openOrCreateDatabase("SchoolParent", Context.MODE_PRIVATE, null)
                .rawQuery("select school_id, school_name from SchoolParent", null)) {
            assertTrue(row.moveToFirst());
            return new String[] {row.getString(0), row.getString(1)};
        }
    }

    @Test
    public void oneBranchStaysHiddenAndItsIdIsSentAtLogin() throws Exception {
        open(new JSONArray().put("3"));
        // With a single branch the id is set without any selection, so the test waits on schoolId
        // rather than on the spinner.
        assertTrue(SchoolServer.await(() -> activity.schoolId != null));
        assertEquals(View.GONE, branches.getVisibility());
        // Index 0 is school_id, and "3" is the only branch id served.
        assertEquals("3", login("RA3001", "lena123")[0]);
    }

    @Test
    public void severalBranchesShowAndTheChosenOneLogsIn() throws Exception {
        open(new JSONArray().put("1").put("2"));
        // The visibility change and both entries arrive only after the branch request answers,
        // hence the combined wait.
        assertTrue(SchoolServer.await(() -> branches.getVisibility() == View.VISIBLE && branches.getCount() == 2));
        assertEquals("Green Valley School North", branches.getItemAtPosition(1));
        branches.setSelection(1);
        String[] stored = login("GV2002", "omar123");
        assertEquals("2", stored[0]);
        // For a branch login the stored school name is expected to be empty.
        assertEquals("", stored[1]);
        branches.setSelection(0);
        // Only the assertions inside login apply here: a second login from the same screen must
        // still open Changepassword and leave a stored row.
        login("GV1001", "asha123"); // a second student, on the other branch, from the same screen
    }

    @Test
    public void noBranches() throws Exception {
        open(new JSONArray());
        // An empty branch list is expected to surface only as a toast, so the test polls the
        // latest toast text.
        assertTrue(SchoolServer.await(() -> "Branches Not Available".equals(ShadowToast.getTextOfLatestToast())));
    }
}
