package com.zenvetra.sherlockprofessionalcolorsystem;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Started by the version check when the server's minimum version is above this one. It tells the
 * user to install the latest version.
 */
public class AppUpdateViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_page);

        TextView message = findViewById(R.id.page_text);
        message.setText(getString(R.string.app_update_message));
    }
}
