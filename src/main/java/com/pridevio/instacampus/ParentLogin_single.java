/*
 * Runs the parent login screen: onCreate opens the local "SchoolParent" SQLite table and counts
 * its rows, opens a second handle to the database by its full path, checks connectivity once,
 * fetches the branch list and wires the login button. The school id sent at login is shared state,
 * set either by loadBranches when there is a single branch or by the spinner selection. A click
 * checks the fields and rejects a username already in the "user_data" account list, otherwise
 * loginStudent posts the credentials. On success each returned student is written to the
 * SchoolParent table and appended to that list, then Changepassword opens.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pridevio.instacampus.api.ApiEndpoints;
import com.pridevio.instacampus.callbacks.ResponseCallback;
import com.pridevio.instacampus.requests.ServerJsonRequest;
import com.pridevio.instacampus.tasks.JsonPostTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentLogin_single extends AppCompatActivity implements
		AdapterView.OnItemSelectedListener {
	EditText etUsername, etPassword;
	String schoolId;
	String username, password;
	Spinner branchSpinner;
	Button loginButton;
	Context context;
	Map<String, String> map = new HashMap<String, String>();
	List<Student> studentList = new ArrayList<Student>();
	ConnectivityChecker connectivity;
	Boolean internetAvailable = false;
	ArrayAdapter<String> branchAdapter;
	List<String> schoolNames = new ArrayList<String>();
	ArrayList<String> schoolIds = new ArrayList<String>();
	ImageView logoView;
	/**
	 * Row count read once in onCreate; loginStudent inserts when it is 0 and otherwise overwrites
	 * row id=1.
	 */
	int recordCount;
	SQLiteDatabase appDatabase;
	String gcmId;
	/**
	 * Used both as the database file name and as the table name inside it.
	 */
	private static String databaseName = "SchoolParent";
	/**
	 * Static, but recomputed in every onCreate before databasePath is built from it.
	 */
	private static String databaseDir = "";
	String databasePath;

	/**
	 * "Users" preferences: "user_data" holds a JSON array of stored accounts, and "isNormalLogin"
	 * is set after a successful login.
	 */
	SharedPreferences userPrefs;
	/**
	 * Handle opened by full path in onCreate; loginStudent writes student rows through this one,
	 * not through appDatabase.
	 */
	SQLiteDatabase pathDatabase;

	/**
	 * Posts the app package name to the branches endpoint, then fills schoolNames and schoolIds or
	 * sets schoolId directly, depending on how many branches come back.
	 */
	private void loadBranches() {

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("package_name", "com.pridevio.instacampus");
			String branchUrl = getString(R.string.Link)+ApiEndpoints.BRANCHES;
			Request<JSONObject> jsObjRequest = new ServerJsonRequest(branchUrl,
					jsonObject, new Response.Listener<JSONObject>() {
						// Volley delivers this on the main thread after onCreate has returned, so
						// branchAdapter, which is built after the loadBranches call, already
						// exists here.
						@Override
						public void onResponse(JSONObject response) {
							Log.e("Branches", response.toString());
							try {

								// A JSON null compares equal to Java null here, so "schools": null
								// takes this branch; a missing "schools" key throws and is caught
								// below.
								if (response.get("schools").equals(null)) {
									branchSpinner.setVisibility(View.GONE);
									Toast.makeText(context,
											"Branches Not Available",
											Toast.LENGTH_SHORT).show();
								} else {
									JSONArray jsonArray = response.getJSONArray("schools");
									// isNull(0) is also true for an empty array, because there is
									// no value at index 0, so zero branches shows the same toast.
									if(!jsonArray.isNull(0)){
										// With exactly one branch the spinner stays hidden and its
										// school id is used without asking the user.
										if(jsonArray.length()==1){
											branchSpinner.setVisibility(View.GONE);
											schoolId =jsonArray.getJSONObject(0).getString("school_id");
										}else{
											// Names and ids are appended in the same order, so a
											// spinner position indexes both lists in
											// onItemSelected.
											for (int i = 0; i < jsonArray.length(); i++) {
												String branchSchoolId = jsonArray.getJSONObject(i)
														.getString("school_id");
												String schoolName = jsonArray.getJSONObject(i)
														.getString("school_name");
												schoolNames.add(schoolName);
												schoolIds.add(branchSchoolId);
												branchSpinner.setVisibility(View.VISIBLE);
											}
											branchAdapter.notifyDataSetChanged();
										}
									}else{
										Toast.makeText(context,
												"Branches Not Available",
												Toast.LENGTH_SHORT).show();
									}


								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});

			// Caching is off, so every launch asks the server for the current branch list.
			jsObjRequest.setShouldCache(false);
			Volley.newRequestQueue(this).add(jsObjRequest);
		}   catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, View view, int position,
			long id) {
		// Position comes from branchAdapter, which is backed by schoolNames, kept parallel to
		// schoolIds.
		schoolId = schoolIds.get(position);

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Sends the trimmed username as reg_id with schoolId, password and the stored FCM token, and
	 * handles the reply asynchronously through JsonPostTask.
	 */
	public void loginStudent() {
		try {
			SharedPreferences sharedPreferences = getSharedPreferences(
					"FCM_Token", Context.MODE_PRIVATE);
			// The token is read from the "Notification" key of "FCM_Token" preferences and is sent
			// as "" when none was saved.
			gcmId = sharedPreferences.getString("Notification", "");
			JSONObject obj = new JSONObject();
			obj.put("reg_id", username);
			obj.put("school_id", schoolId);
			obj.put("password", password);
			obj.put("gcm_id", gcmId);

			String POST_URL = getString(R.string.Link)+ApiEndpoints.LOGIN;
			JsonPostTask jsonPostTask=new JsonPostTask(ParentLogin_single.this,
					obj,POST_URL, new ResponseCallback() {
				@Override
				public void onResponse(String string_response) {

						String studentName, userType;

						// Stays "0" unless at least one student row is stored; the check after the
						// response branches decides on navigation.
						String successFlag = "0";

						try {
							// A null or empty response string is treated as a failure to reach the
							// server.
							if (string_response == null || TextUtils.isEmpty(string_response)) {
								Toast.makeText(ParentLogin_single.this, "Unable to contact server.Please Try Again", Toast.LENGTH_LONG).show();
							} else {
								Log.e("response", string_response);
								JSONObject jsonObject = new JSONObject(string_response);
							    // The status key name comes from the R.string.resp resource; only
							    // "success" and "failed" are handled, and any other value does
							    // nothing.
							    if (jsonObject.getString(getString(R.string.resp)).equals("success")) {
							    	try {
										JSONArray jsonArray = jsonObject.getJSONArray("student_details");
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject studentObject = jsonArray
													.getJSONObject(i);
											studentName = studentObject.getString("first_name");
											String studentSchoolId = studentObject.getString("school_id");
											String classID = studentObject.getString("class_id");
											userType = studentObject.getString("user_type");
											String studentId = studentObject.getString("student_id");
											ContentValues cv =new ContentValues();
											cv.put("school_id", studentSchoolId);
											cv.put("uemail", etUsername.getText().toString().trim());
											cv.put("upwd", etPassword.getText().toString().trim());
											cv.put("utype", userType);
											cv.put("mute", "1");
											cv.put("ulogin", "1");
											cv.put("school_name", "");
											cv.put("student_name", studentName);
											cv.put("student_id", studentId);
											cv.put("class_id", classID);
											// recordCount is not refreshed inside the loop. With
											// an empty table and two students, both are inserted
											// as new rows; with an existing row, both overwrite
											// row id=1 and the second student remains.
											if (recordCount == 0) {
												pathDatabase.insert(
														"SchoolParent", null, cv);
											} else {
												pathDatabase.update("SchoolParent", cv,
														"id=1", null);
											}
											// once the student is stored in the database, the login counts even if saving the account list fails
											successFlag = "1";

											SharedPreferences.Editor editor = userPrefs.edit();
											// The first account creates a one-element array. Later
											// accounts parse the stored array and append, so
											// "user_data" grows by one entry per student returned.
											if(userPrefs.getString("user_data","empty").equals("empty")){
												JSONArray multipleAccountJsonArray=new JSONArray();
												JSONObject account = new JSONObject();
												account.put("school_id", studentSchoolId);
												account.put("uemail", etUsername.getText().toString().trim());
												account.put("upwd", etPassword.getText().toString().trim());
												account.put("utype", userType);
												account.put("mute", "1");
												account.put("ulogin", "1");
												account.put("school_name", "");
												account.put("student_name", studentName);
												account.put("student_id", studentId);
												account.put("class_id", classID);
												account.put("gcm_id", gcmId);
												// The profile picture address is built from the
												// student's school id and the "image" file name in
												// the response.
												account.put("student_profile", "https://school-app.example/uploads/schools/"+studentSchoolId+"/"+studentObject.getString("image"));
												multipleAccountJsonArray.put(account);
												editor.putString("user_data", multipleAccountJsonArray.toString());
												editor.apply();
											}else{
												JSONArray multipleAccountJsonArray = new JSONArray(userPrefs.getString("user_data","empty"));
												JSONObject account = new JSONObject();
												account.put("school_id", studentSchoolId);
												account.put("uemail", etUsername.getText().toString().trim());
												account.put("upwd", etPassword.getText().toString().trim());
												account.put("utype", userType);
												account.put("mute", "1");
												account.put("ulogin", "1");
												account.put("school_name", "");
												account.put("student_name", studentName);
												account.put("student_id", studentId);
												account.put("class_id", classID);
												account.put("gcm_id", gcmId);
												account.put("student_profile", "https://school-app.example/uploads/schools/"+studentSchoolId	+"/"+studentObject.getString("image"));
												multipleAccountJsonArray.put(account);
												editor.putString("user_data", multipleAccountJsonArray.toString());
												editor.commit();
											}
										}
							    	} catch (Exception e) {
							    		e.printStackTrace();
							    	}

							    } else if (jsonObject.getString(getString(R.string.resp)).equals("failed")){
							    	if (jsonObject.has("message")) {
										if (jsonObject.getString("message").equals("inactive")) {
											// The inactive-account dialog is built only when the
											// response also carries a "contact" field.
											if (jsonObject.has("contact")) {
												final String contact = jsonObject.getString("contact");
												AlertDialog.Builder builder = new AlertDialog.Builder(ParentLogin_single.this);
												builder.setTitle("Alert!!");
												builder.setMessage("Your Account is Inactive.\nPlease Contact College Admin.");
												// getString returns the text "null" for a JSON null,
												// so both that and "" hide the Call Now button.
												if (!(contact.equals("null"))&&!(contact.equals(""))){
													builder.setPositiveButton(
															"Call Now",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(DialogInterface dialog, int which) {
																	// ACTION_DIAL opens the dialer with the number
																	// filled in and places no call until the user
																	// presses call.
																	Intent callIntent = new Intent(Intent.ACTION_DIAL);
																	callIntent.setData(Uri.parse("tel:"+contact));
																	startActivity(callIntent);
																}
															});
												}
												builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
												builder.show();
											}
										} else if (jsonObject.getString("message").equals("already logged in")) {
											AlertDialog.Builder builder = new AlertDialog.Builder(ParentLogin_single.this);
											builder.setTitle("Alert!!");
											builder.setMessage("You are already logged into a device. Please logout from the old device or contact College Admin.");
											builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
											builder.show();
										} else {
											AlertDialog.Builder builder = new AlertDialog.Builder(ParentLogin_single.this);
											builder.setTitle("Alert!!");
											builder.setMessage(jsonObject.getString("message"));
											builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
											builder.show();
										}
									}
							        successFlag = "0";
							    }
							}

							if (!successFlag.equals("0")) {
								// The flag is written before Changepassword starts. This activity
								// is not finished, so it stays on the back stack.
								userPrefs.edit().putString("isNormalLogin", "true").apply();
								Intent intent = new Intent(ParentLogin_single.this,Changepassword.class);
								startActivity(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
			});
			jsonPostTask.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();

		try {
			// CREATE TABLE IF NOT EXISTS keeps rows from earlier logins, which the count below
			// then reflects.
			appDatabase = openOrCreateDatabase(
					"SchoolParent", Context.MODE_PRIVATE, null);
			appDatabase.execSQL("CREATE TABLE IF NOT EXISTS "
					+ databaseName
					+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,school_id varchar,school_name varchar,"
					+ "student_name varchar,student_id varchar,uemail varchar,upwd varchar,utype varchar,class_type varchar,class_id varchar,mute varchar,ulogin varchar)");

			context = ParentLogin_single.this;
			Cursor c = appDatabase.rawQuery("select count(*) from "
					+ databaseName, null);
			c.moveToFirst();
			recordCount = c.getInt(0);

			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Before API 17 the databases directory is derived from the parent of the files directory
		// instead of dataDir.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			databaseDir = getApplicationInfo().dataDir + "/databases/";
		} else {
			databaseDir = getFilesDir().getParentFile().getPath()
					+ "/databases/";
		}
		databasePath = databaseDir + databaseName;

		pathDatabase = SQLiteDatabase.openOrCreateDatabase(databasePath, null);

		connectivity = new ConnectivityChecker(this.getApplicationContext());
		// Connectivity is sampled only here; the login button later uses this cached value, not a
		// fresh check.
		internetAvailable = connectivity.isConnected();

		setContentView(R.layout.paren_newlogin1_single);


		userPrefs = getSharedPreferences("Users", Context.MODE_PRIVATE);
		// Replaces the activity context set earlier, so the branch toasts in loadBranches use the
		// application context.
		context = this.getApplicationContext();
		etUsername = findViewById(R.id.etparenUsername1);
		etPassword = findViewById(R.id.etparenpwd1);
		branchSpinner = findViewById(R.id.mrng1);
		// Hidden until loadBranches finds more than one branch.
		branchSpinner.setVisibility(View.GONE);
		loadBranches();

		loginButton = findViewById(R.id.login_parensub1);
		logoView = findViewById(R.id.ivLogo);

		logoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		branchAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, schoolNames);
		branchAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		branchSpinner.setAdapter(branchAdapter);
		branchSpinner.setOnItemSelectedListener(this);
		if (!internetAvailable) {
			AlertDialog alertDialog;

			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Info");
			alertDialog
					.setMessage("Internet not available, Please check your internet connectivity and try again");
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			// Retry restarts from SplashActivity and finishes this screen, which is the only way
			// to re-check connectivity.
			alertDialog.setButton("Retry",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(ParentLogin_single.this,
									SplashActivity.class);
							startActivity(intent);
							finish();
						}
					});
			// Not cancelable, so the dialog can only be left through Retry.
			alertDialog.setCancelable(false);
			alertDialog.show();
		}

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				{

					if (internetAvailable) {
						// The length checks use the untrimmed text, so a field of only spaces
						// passes here and is sent as an empty string after trimming.
						if (etUsername.length() > 0 && etPassword.length() > 0) {
							username = etUsername.getText().toString().trim();
							password = etPassword.getText().toString().trim();

							// Duplicate check is case-insensitive: typing "Ann" is rejected when
							// "ann" is already stored. If "user_data" cannot be parsed, no login
							// is attempted.
							if(!userPrefs.getString("user_data","empty").equals("empty")){
								try {
									JSONArray multipleAccountJsonArray = new JSONArray(userPrefs.getString("user_data","empty"));
									ArrayList<String> userStoredName = new ArrayList<>();
									for(int i=0;i<multipleAccountJsonArray.length();i++){
										String userName = multipleAccountJsonArray.getJSONObject(i).getString("uemail").toLowerCase();
										userStoredName.add(userName);
									}
									if(!userStoredName.contains(username.toLowerCase())){
										loginStudent();
									}else {
										Toast.makeText(ParentLogin_single.this, "Student Already Added!", Toast.LENGTH_SHORT).show();
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else {
								loginStudent();
							}

						} else {
							Toast.makeText(
									getApplicationContext(),
									"fields should not be empty",
									Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(
								getApplicationContext(),
								"Please Check your internet connection",
								Toast.LENGTH_LONG).show();

					}

				}

			}

		});

	}


	@Override
	public void onBackPressed() {
		// Back simply finishes this activity, returning to whatever started it.
		this.finish();

	}

	@Override
	protected void onDestroy() {
		// Both handles opened in onCreate are closed here.
		appDatabase.close();
		pathDatabase.close();
		super.onDestroy();
	}

}
