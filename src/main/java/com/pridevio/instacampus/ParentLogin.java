/*
 * Runs the parent sign-in screen. On creation it opens the local SQLite table, counts its rows and
 * checks connectivity once; when online, it loads schools into an autocomplete field mapped from
 * name to id. The login button checks the three fields and rejects a registration id already in
 * the "user_data" preference array; otherwise login() posts the credentials with the FCM token. A
 * success reply stores each returned student in SQLite and "user_data", then opens Changepassword,
 * while a failure reply shows dialogs. The callbacks read state set in onCreate (rowCount,
 * userDatabase, userPrefs, schoolIdsByName), so onCreate must run first.
 */
package com.pridevio.instacampus;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pridevio.instacampus.callbacks.ResponseCallback;
import com.pridevio.instacampus.api.ApiEndpoints;
import com.pridevio.instacampus.tasks.JsonPostTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentLogin  extends AppCompatActivity
 {
    EditText usernameField, passwordField;
    AutoCompleteTextView schoolField;
    SQLiteDatabase userDatabase;
    /**
     * Filled by loadSchools with trimmed school names as keys. The login handler looks up the
     * trimmed text of schoolField here, so a name the server never returned yields a null id.
     */
    HashMap<String, String> schoolIdsByName = new HashMap<String, String>();
    /**
     * Backing list for the autocomplete suggestions, in server order. Every adapter created in
     * loadSchools shares this one list.
     */
    ArrayList<String> schoolNames = new ArrayList<String>();
    ConnectivityChecker connectivityChecker;
    /**
     * Set once in onCreate. The button handler reads this snapshot and does not recheck, so this
     * instance does not see connectivity regained later.
     */
    Boolean internetAvailable = false;
    Button loginButton;
    /**
     * Holds the "Users" preferences. Key "user_data" holds a JSON array string of stored student
     * credentials, and the literal "empty" serves as the absent default. "isNormalLogin" is
     * written after a successful login.
     */
    SharedPreferences userPrefs;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases both handles opened in onCreate before the superclass teardown.
        localDatabase.close();
        userDatabase.close();
        super.onDestroy();
    }

    /**
     * Copied from the form in the button handler just before login() runs; login() reads them when
     * building the request body.
     */
    String schoolName,
            schoolId,
            regId,
            password,
            gcmToken;
    ImageView logoView;
    Context appContext;
    /**
     * Row count of the SchoolParent table, taken once in onCreate. login() inserts when it is 0
     * and otherwise updates row id 1; it is not refreshed after an insert.
     */
    int rowCount;
    String databasePath;
    SQLiteDatabase localDatabase;
    /**
     * Serves both as the database file name and as the table name used in every query and write.
     */
    private static String databaseName = "SchoolParent";
    /**
     * Static, so it is shared by every instance; onCreate recomputes it each time.
     */
    private static String databaseDir = "";


    public void login() {
        try {

            // The token is stored under key "Notification" in the "FCM_Token" preferences; an
            // empty string is sent when none was saved.
            gcmToken = getSharedPreferences("FCM_Token", Context.MODE_PRIVATE).getString("Notification", "");

            // Android's JSONObject.put with a null value removes the key, so a school name missing
            // from schoolIdsByName sends the request without school_id.
            JSONObject jsonChildData = new JSONObject();
            jsonChildData.put("reg_id", regId);
            jsonChildData.put("school_id", schoolId);
            jsonChildData.put("password", password);
            jsonChildData.put("gcm_id", gcmToken);

            // The base address comes from a string resource and the login path is appended to it.
            String URL = getString(R.string.Link) + ApiEndpoints.LOGIN;

            new JsonPostTask(this, jsonChildData, URL, new ResponseCallback() {
                @Override
                public void onResponse(String responseString) {
                    // Decides the final navigation. It starts as "1", each branch of the resp
                    // check sets it to "0", and only storing a student sets it back to "1". For
                    // example, a success reply with an empty student_details array leaves "0", so
                    // nothing opens.
                    String success_flag = "1";
                    try {
                        // A null or empty body ends the callback with a Toast before the flag is
                        // checked, so nothing is stored and no screen opens.
                        if (responseString == null || TextUtils.isEmpty(responseString)) {
                            Toast.makeText(ParentLogin.this, "Unable to contact server.Please Try Again", Toast.LENGTH_LONG).show();
                            return;
                        }

                        Log.e("response", responseString);

                        JSONObject jsonObject = new JSONObject(responseString);
                        // The status key name comes from a string resource. A reply without it
                        // throws JSONException, which the outer catch only logs.
                        String resp = jsonObject.getString(getString(R.string.resp));
                        ContentValues cv;
                        if (resp.equals("success")) {
                            success_flag = "0";
                            try {
                                // Each element is one student tied to this login. All five fields
                                // are required: a missing one throws into the catch below and
                                // stops the loop at that student, while earlier students stay
                                // stored.
                                JSONArray jsonUserArray = jsonObject.getJSONArray("student_details");
                                int i = 0;
                                String first_name, student_id, user_type, class_id, school_id ;
                                while (i < jsonUserArray.length()) {
                                    JSONObject jsonUserData = jsonUserArray.getJSONObject(i);
                                    first_name = jsonUserData.getString("first_name");
                                    school_id = jsonUserData.getString("school_id");
                                    class_id = jsonUserData.getString("class_id");
                                    user_type = jsonUserData.getString("user_type");
                                    student_id = jsonUserData.getString("student_id");
                                            // Each row mixes server data with the form's trimmed
                                            // username, password and school name text; mute and
                                            // ulogin are always "1".
                                            cv = new ContentValues();
                                            cv.put("school_id", school_id);
                                            cv.put("uemail", usernameField.getText().toString().trim());
                                            cv.put("upwd", passwordField.getText().toString().trim());
                                            cv.put("utype", user_type);
                                            cv.put("mute", "1");
                                            cv.put("ulogin", "1");
                                            cv.put("school_name", schoolField.getText().toString().trim());
                                            cv.put("student_name", first_name);
                                            cv.put("student_id", student_id);
                                            cv.put("class_id", class_id);

                                            // rowCount is not updated inside the loop. With an
                                            // empty table, every student is inserted as a new row.
                                            // Otherwise each student overwrites row id 1 in turn:
                                            // with two students and rowCount 1, row 1 ends up
                                            // holding the second.
                                            if (rowCount == 0) {
                                                userDatabase.insert("SchoolParent", null, cv);
                                            } else {
                                                userDatabase.update("SchoolParent", cv, "id=1", null);
                                            }

                                    // once a student is stored in the database the login counts as successful
                                    success_flag = "1";
                                    // Appends this student to the user_data array. Both branches
                                    // build the same object, adding gcm_id and a profile image
                                    // address built from school_id and the image field.
                                    SharedPreferences.Editor edit = userPrefs.edit();
                                    // "empty" marks that no array is stored yet. apply() updates
                                    // the in-memory preferences at once, so the next student in
                                    // the loop reads the array just written and takes the else
                                    // branch.
                                    if (userPrefs.getString("user_data", "empty").equals("empty")) {
                                            JSONArray jsonArray = new JSONArray();
                                            JSONObject cred = new JSONObject();
                                            cred.put("school_id", school_id);
                                            cred.put("uemail", usernameField.getText().toString().trim());
                                            cred.put("upwd", passwordField.getText().toString().trim());
                                            cred.put("utype", user_type);
                                            cred.put("mute", "1");
                                            cred.put("ulogin", "1");
                                            cred.put("school_name", schoolField.getText().toString().trim());
                                            cred.put("student_name", first_name);
                                            cred.put("student_id", student_id);
                                            cred.put("class_id", class_id);
                                            cred.put("gcm_id", gcmToken);
                                            cred.put("student_profile", "https://school-app.example/uploads/schools/"+school_id+"/"+jsonUserData.getString("image"));
                                            jsonArray.put(cred);
                                            edit.putString("user_data", jsonArray.toString());
                                            edit.apply();
                                        }
                                        else{
                                            // Parses the stored array and appends to it, so each
                                            // new login grows the list; commit() writes
                                            // synchronously here.
                                            JSONArray jsonArray = new JSONArray(userPrefs.getString("user_data", "empty"));
                                            JSONObject cred = new JSONObject();
                                            cred.put("school_id", school_id);
                                            cred.put("uemail", usernameField.getText().toString().trim());
                                            cred.put("upwd", passwordField.getText().toString().trim());
                                            cred.put("utype", user_type);
                                            cred.put("mute", "1");
                                            cred.put("ulogin", "1");
                                            cred.put("school_name", schoolField.getText().toString().trim());
                                            cred.put("student_name", first_name);
                                            cred.put("student_id", student_id);
                                            cred.put("class_id", class_id);
                                            cred.put("gcm_id", gcmToken);
                                            cred.put("student_profile", "https://school-app.example/uploads/schools/"+school_id+"/"+jsonUserData.getString("image"));
                                            jsonArray.put(cred);
                                            edit.putString("user_data", jsonArray.toString());
                                            edit.commit();
                                        }
                                    // Advances to the next student, reached only when every read
                                    // and write above succeeded.
                                    i += 1;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            // Any non-success status blocks navigation. Only "failed" with a
                            // message shows a dialog; other status values end silently.
                            success_flag = "0";
                            if (resp.equals("failed")) {
                                if (jsonObject.has("message")) {
                                    //for college alert
                                    if (jsonObject.getString("message").equals("inactive")) {
                                        if (jsonObject.has("contact")) {
                                            final String contact = jsonObject.getString("contact");
                                            AlertDialog.Builder alert_dialog = new AlertDialog.Builder(ParentLogin.this);
                                            alert_dialog.setTitle("Alert!!");
                                            alert_dialog.setMessage("Your Account is Inactive.\nPlease Contact College Admin.");
                                            // Call Now is added only when contact is neither empty
                                            // nor the text "null". ACTION_DIAL opens the dialer
                                            // with the number filled in rather than placing the
                                            // call.
                                            if (!contact.equals("null") && !contact.equals("")) {
                                                alert_dialog.setPositiveButton("Call Now",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                                                callIntent.setData(Uri.parse("tel:" + contact));
                                                                ParentLogin.this.startActivity(callIntent);
                                                            }
                                                        });
                                            }


                                            alert_dialog.setNegativeButton("Close",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            alert_dialog.show();

                                        }
                                    } else {
                                        // Rejection because the account is active on another
                                        // device gets fixed wording; any other message text is
                                        // shown verbatim below.
                                        if (jsonObject.getString("message").equals("already logged in")) {
                                            AlertDialog.Builder alert_dialog = new AlertDialog.Builder(ParentLogin.this);

                                            alert_dialog.setTitle("Alert!!");
                                            alert_dialog.setMessage("You are already logged into a device. Please logout from the old device or contact College Admin.");
                                            alert_dialog.setNegativeButton("Close",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            alert_dialog.show();

                                        } else {
                                            AlertDialog.Builder alert_dialog = new AlertDialog.Builder(ParentLogin.this);

                                            alert_dialog.setTitle("Alert!!");
                                            alert_dialog.setMessage(jsonObject.getString("message"));
                                            alert_dialog.setNegativeButton("Close",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            alert_dialog.show();

                                        }
                                    }
                                }
                            }
                        }
                        // Marks a normal login and opens Changepassword only when the flag was
                        // last set to "1" by storing a student, even if a later step in the loop
                        // threw.
                        if (!success_flag.equals("0")) {
                            userPrefs.edit().putString("isNormalLogin","true").apply();
                            startActivity(new Intent(ParentLogin.this, Changepassword.class));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).execute();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public void loadSchools() {
        try {

            // The school list request sends an empty JSON object.
            JSONObject jsonChildData = new JSONObject();

            String URL = getString(R.string.Link) + ApiEndpoints.LOAD_SCHOOLS;

            new JsonPostTask(this, jsonChildData, URL, new ResponseCallback() {
                @Override
                public void onResponse(String responseString) {
                    try {
                        if (responseString == null || TextUtils.isEmpty(responseString)) {
                            // By the time this runs, appContext is the application context,
                            // because onCreate reassigns it before calling loadSchools.
                            Toast.makeText(appContext, "Please try again", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        JSONObject jsonObject = new JSONObject(responseString);
                        String resp = jsonObject.getString(getString(R.string.resp));
                        if (resp.equals("success")) {
                            // count arrives as a string: "0" shows "Schools Not Available", and
                            // any other value reads the schools array.
                            if (!jsonObject
                                    .getString(
                                            "count")
                                    .equals("0")) {
                                try {
                                    JSONArray jsonArray = jsonObject
                                            .getJSONArray("schools");
                                    for (int i = 0; i < jsonArray.length();
                                         i++) {
                                        JSONObject schoolData = jsonArray
                                                .getJSONObject(i);
                                        String schoolName = schoolData
                                                .getString("school_name");
                                        String schoolId = schoolData
                                                .getString("school_id");
                                        // The key is trimmed to match the trimmed text read in the
                                        // login handler; the list keeps the untrimmed name for
                                        // display.
                                        schoolIdsByName.put(schoolName.trim(),
                                                schoolId);
                                        // The list starts empty and is filled once, so inserting
                                        // at index i appends schools in server order.
                                        schoolNames.add(i, schoolName);
                                        // A new adapter over the same shared list is set on each
                                        // iteration, so after the loop the field offers every
                                        // school. Threshold 1 shows suggestions after one typed
                                        // character.
                                        final ArrayAdapter schoolAdapter =
                                                new ArrayAdapter(
                                                        getApplicationContext(),
                                                        R.layout.act,
                                                        R.id.ac_textView1,
                                                        schoolNames);
                                        schoolField.setAdapter(schoolAdapter);
                                        schoolField.setThreshold(1);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(
                                        appContext,
                                        "Schools Not Available",
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } else {
                            // A non-success status value is shown to the user as is.
                            Toast.makeText(ParentLogin.this,
                                            "" + resp,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        try {
            // Opens or creates the database under the app's database directory and ensures the
            // table exists. The id column autoincrements, so the first insert gets id 1.
            localDatabase = this.openOrCreateDatabase(
                    databaseName, MODE_PRIVATE,
                    null);
            localDatabase.execSQL("CREATE TABLE IF NOT EXISTS "
                    + databaseName
                    + "(id INTEGER PRIMARY KEY AUTOINCREMENT,school_id varchar,school_name varchar,student_name varchar,student_id varchar,uemail varchar,upwd varchar,utype varchar,class_type varchar,class_id varchar,mute varchar,ulogin varchar)");
            appContext = this;
            // count(*) always returns one row, so moveToFirst followed by column 0 gives the
            // count. Any failure in this block is only logged, leaving rowCount at 0.
            Cursor parentstable = localDatabase
                    .rawQuery("select count(*) from "
                            + databaseName, null);

            parentstable.moveToFirst();
            rowCount = parentstable.getInt(0);

            parentstable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Builds the app's databases directory path. On older versions the data directory is taken
        // as the parent of getFilesDir().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            databaseDir = getApplicationInfo().dataDir + "/databases/";
        } else {
            databaseDir = getFilesDir().getParentFile()
                    .getPath() + "/databases/";
        }
        databasePath = databaseDir + databaseName;
        // Opens by full path the same file that Context.openOrCreateDatabase uses for this name,
        // so the writes in login() reach the table created above.
        userDatabase = SQLiteDatabase
                .openOrCreateDatabase(
                        databasePath, null);


        // Connectivity is checked only here, and the result gates both loadSchools and the button.
        connectivityChecker =
                new ConnectivityChecker(
                        getApplicationContext());
        internetAvailable =
                connectivityChecker
                        .isConnected();


        // The layout must be set before the findViewById calls below, which the click handlers
        // depend on.
        setContentView(R.layout.paren_newlogin1);

        userPrefs =getSharedPreferences("Users",Context.MODE_PRIVATE);
        appContext =
                getApplicationContext();

        usernameField = findViewById(R.id.etparenUsername1);
        passwordField = findViewById(R.id.etparenpwd1);
        schoolField = findViewById(R.id.mrng1);


        loginButton = findViewById(R.id.login_parensub1);

        logoView = findViewById(R.id.ivLogo);

        logoView
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });

        // When offline, a dialog that cannot be cancelled offers only Retry, which opens
        // SplashActivity and closes this screen. The form stays blocked until then.
        if (internetAvailable == true) {
            loadSchools();
        } else {
            AlertDialog alertDialog =
                    new AlertDialog.Builder(
                            this)
                            .create();
            alertDialog.setTitle("Info");
            alertDialog
                    .setMessage("Internet not available, Please check your internet connectivity and try again");
            alertDialog
                    .setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setButton("Retry",
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            Intent intent = new Intent(
                                    ParentLogin.this,
                                    SplashActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

        loginButton
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Uses the snapshot taken in onCreate, not a fresh check.
                        if (internetAvailable == true) {
                            // length() counts raw characters, so whitespace-only input passes this
                            // check and becomes an empty string after the trim below.
                            if (usernameField.length() <= 0
                                    ||
                                    passwordField.length() <= 0
                                    ||
                                    schoolField.length() <= 0) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        "fields should not be empty",
                                        Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                schoolName =
                                        schoolField
                                                .getText()
                                                .toString()
                                                .trim();
                                // Null when the trimmed text does not exactly match a school name
                                // from loadSchools, such as a partly typed name.
                                schoolId =
                                        schoolIdsByName
                                                .get(schoolName);
                                regId =
                                        usernameField
                                                .getText()
                                                .toString()
                                                .trim();
                                password =
                                        passwordField
                                                .getText()
                                                .toString()
                                                .trim();

                                // With stored students, login() runs only if no stored uemail
                                // equals regId ignoring case, whatever the school. For example, a
                                // stored "ABC12" blocks a typed "abc12" with "Student Already
                                // Added!".
                                if(!userPrefs.getString("user_data","empty").equals("empty")){

                                try {
                                    // A malformed stored array throws here and is only logged, so
                                    // neither login() nor the Toast happens.
                                    JSONArray jsonUsersArray = new JSONArray(userPrefs.getString("user_data","empty"));
                                    List<String> students=new ArrayList<>();
                                    for (int c=0;c<jsonUsersArray.length();c++){
                                        JSONObject object = jsonUsersArray.getJSONObject(c);
                                        students.add(object.getString("uemail").toLowerCase());
                                    }

                                    if (!students.contains(regId.toLowerCase())) {
                                        login();
                                    } else {
                                        Toast.makeText(ParentLogin.this, "Student Already Added!", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                        e.printStackTrace();
                                }}
                                else {
                                    // No array is stored yet, so the first login skips the
                                    // duplicate check.
                                    login();
                                }


                            }
                        } else {
                            // Shown whenever the device was offline when onCreate ran, even if it
                            // has reconnected since.
                            Toast.makeText(
                                    getApplicationContext(),
                                    "Please Check your internet connection",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });

    }


}
