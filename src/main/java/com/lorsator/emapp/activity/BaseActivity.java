package com.lorsator.emapp.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the cloud app's screens.
 */
public class BaseActivity extends AppCompatActivity {
}
