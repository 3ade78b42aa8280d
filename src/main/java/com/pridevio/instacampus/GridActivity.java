package com.pridevio.instacampus;

import androidx.appcompat.app.AppCompatActivity;

/** The app's home screen, which the support screen returns to. */
public class GridActivity extends AppCompatActivity {
}
