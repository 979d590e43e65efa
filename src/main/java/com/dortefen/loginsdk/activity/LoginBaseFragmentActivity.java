package com.dortefen.loginsdk.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the SDK's pages that host fragments or dialogs.
 */
public class LoginBaseFragmentActivity extends AppCompatActivity {
}
