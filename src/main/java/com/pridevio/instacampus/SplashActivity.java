/*
 * Launch screen that immediately starts the parent login and finishes itself, so Back from the
 * login does not return here.
 */
package com.pridevio.instacampus;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The launcher: opens the parent's login. */
public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, ParentLogin.class));
        finish();
    }
}
