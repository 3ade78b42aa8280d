package com.pridevio.instacampus;

import androidx.appcompat.app.AppCompatActivity;

/** The screen that a successful login opens. */
public class Changepassword extends AppCompatActivity {
}
