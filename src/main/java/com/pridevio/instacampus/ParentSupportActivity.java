/*
 * Lets a parent raise a support issue for the first stored student account. onCreate binds the
 * views and the category spinner; when online, loadStoredStudent reads the school and student ids
 * from the "Users" account list and calls loadCategories. loadCategories fills the spinner behind
 * a placeholder entry and stores each category name-to-id pair in "CategoryId" preferences. The
 * selection listener maps the chosen name back to its id, and the submit button posts id, student,
 * school and description. A success reply opens GridActivity and clears the "CategoryId" mapping.
 */
package com.pridevio.instacampus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.pridevio.instacampus.api.ApiEndpoints;
import com.pridevio.instacampus.callbacks.ResponseCallback;
import com.pridevio.instacampus.tasks.JsonPostTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentSupportActivity extends AppCompatActivity {

    /**
     * schoolId and studentId come from the first stored account; selectedCategoryId is looked up
     * by category name and is "" when the name has no stored id.
     */
    String schoolId, studentId, selectedCategoryId;
    /**
     * After a load, index 0 is always the placeholder "Select Type of Issue", followed by the
     * server's category names in response order.
     */
    List<String> categoryNames = new ArrayList<>();
    ArrayAdapter<String> categoryAdapter;
    private Spinner categorySpinner;
    TextInputEditText descriptionInput;
    Button submitButton;
    String descriptionText, issueDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_support);
        // Must run before the adapter is attached below, because it assigns categorySpinner.
        setupViews();
        ActionBar actionBar=getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.ab_bg)));
        actionBar.setTitle("Parent Support");
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
        actionBar.setDisplayHomeAsUpEnabled(true);

        categoryAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,categoryNames);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);
        ConnectivityChecker connectivityChecker=new ConnectivityChecker(this);
        if (connectivityChecker.isConnected()){
            loadStoredStudent();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do You want to Check?");
            builder.setTitle("No Internet Connection");
            // Choosing Yes only opens Wi-Fi settings; this instance never loads the student or the
            // categories afterwards.
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // finishAffinity closes this activity and all activities below it in the same
                    // task.
                    finishAffinity();
                }
            });
            builder.show();
        }
        categorySpinner.setOnItemSelectedListener(new CategorySelectionListener());

    }

    /**
     * Turns the selected display name into a category id through the "CategoryId" preferences. Two
     * categories with the same name share one key, so the id committed last is used for both.
     */
    public class CategorySelectionListener implements AdapterView.OnItemSelectedListener{

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            String selectedCategory=adapterView.getItemAtPosition(i).toString();
            SharedPreferences categoryPref = getApplicationContext().getSharedPreferences("CategoryId",MODE_PRIVATE);
            // The placeholder has no stored entry, so selecting it sets the id to "".
            selectedCategoryId = categoryPref.getString(selectedCategory,"");
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }


    /**
     * Finds the spinner, description field and submit button, and attaches the submit handler that
     * validates the input and posts the issue.
     */
    private void setupViews(){
        categorySpinner=findViewById(R.id.spinner);
        descriptionInput=findViewById(R.id.inputtxt);
        submitButton=findViewById(R.id.issuebtn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descriptionText=descriptionInput.getText().toString().trim();
                // An empty or whitespace-only description shows an inline error and sends nothing.
                if(descriptionText.isEmpty()){
                    descriptionInput.setError("Description Cannot be Empty");
                    return;
                }else{
                    issueDescription=descriptionText;
                }
                try{
                    JSONObject postData=new JSONObject();
                    if (categorySpinner.getSelectedItem().toString().trim()=="Select Type of Issue"){
                        Toast.makeText(ParentSupportActivity.this, "Please Select type of issue", Toast.LENGTH_SHORT).show();
                        return;
                    }else{
                        postData.put("id",selectedCategoryId);
                    }
                    postData.put("student_id",studentId);
                    postData.put("school_id",schoolId);
                    postData.put("description",issueDescription);
                    String POST_URL=getString(R.string.Link)+ApiEndpoints.RAISE_ISSUE;
                    JsonPostTask jsonPostTask=new JsonPostTask(ParentSupportActivity.this, postData, POST_URL, new ResponseCallback() {
                        @Override
                        public void onResponse(String string_response) {
                            // Only a null reply is reported; any status other than "success" shows
                            // no message.
                            if (string_response == null) {
                                Toast.makeText(ParentSupportActivity.this, "Please Try Again", Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    JSONObject object=new JSONObject(string_response);
                                    if (object.getString("status").equals("success")){
                                        Toast.makeText(ParentSupportActivity.this, "Issue Raised Sucessfully", Toast.LENGTH_SHORT).show();
                                        startActivity(new Intent(getApplicationContext(),GridActivity.class));
                                        // Clears the name-to-id mapping after a successful submit;
                                        // it is rebuilt by the next loadCategories.
                                        getSharedPreferences("CategoryId",MODE_PRIVATE).edit().clear().commit();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    });
                    jsonPostTask.execute();
                }catch (JSONException e){
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Posts the school id to the categories endpoint and rebuilds categoryNames and the
     * "CategoryId" mapping from "category_details".
     */
    private void loadCategories(String school){
        try {
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("school_id",school);
            String POST_URL = getString(R.string.Link)+ApiEndpoints.CATEGORIES;
            JsonPostTask jsonPostTask=new JsonPostTask(ParentSupportActivity.this, jsonObject, POST_URL, new ResponseCallback() {
                @Override
                public void onResponse(String string_response) {
                    // Clearing and re-adding the placeholder keeps it at position 0 on every load.
                    categoryNames.clear();
                    categoryNames.add("Select Type of Issue");
                    try{
                        JSONObject responseObject=new JSONObject(string_response);
                        JSONArray jsonArray=responseObject.getJSONArray("category_details");
                        for(int i=0;i<jsonArray.length();i++){
                            String categoryId=jsonArray.getJSONObject(i).getString("id");
                            String categoryName=jsonArray.getJSONObject(i).getString("category_name");
                            // Each pair is committed on its own, so the mapping already holds
                            // every entry before the spinner refreshes.
                            SharedPreferences.Editor categoryEditor = getApplicationContext().getSharedPreferences("CategoryId",MODE_PRIVATE).edit();
                            categoryEditor.putString(categoryName,categoryId);
                            categoryEditor.commit();
                            categoryNames.add(categoryName);

                        }
                        categoryAdapter.notifyDataSetChanged();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            jsonPostTask.execute();
        }catch (JSONException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only the account at index 0 is used. With no "user_data" saved the default "" fails to
     * parse, the exception is caught, and categories are not loaded.
     */
    private void loadStoredStudent(){
        SharedPreferences userPref=getSharedPreferences("Users",MODE_PRIVATE);
        String userData=userPref.getString("user_data","");
        try {
            JSONArray jsonArray=new JSONArray(userData);
            JSONObject studentDetails=jsonArray.getJSONObject(0);
            schoolId = studentDetails.getString("school_id");
            studentId = studentDetails.getString("student_id");
            loadCategories(schoolId);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        // Back starts GridActivity without finishing this screen, instead of returning to the
        // previous activity.
        Intent i = new Intent(this,GridActivity.class);
        startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow goes through the same GridActivity route as the back key.
        if(id == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
