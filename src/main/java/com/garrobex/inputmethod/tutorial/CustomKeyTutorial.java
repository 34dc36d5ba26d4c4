/*
 * Shows a one-screen prompt that either opens the custom key settings or closes.
 */
package com.garrobex.inputmethod.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garrobex.keyboard.R;

public class CustomKeyTutorial extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onboarding_customkey);
        setUpButtons();

    }

    public void setUpButtons() {
        Button launchSettingsButton = (Button) findViewById(R.id.text_custom_key_setup_button);
        launchSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent names only an action, so the system picks the activity that answers
                // it. This screen is not finished, so Back from settings returns here.
                final Intent intent = new Intent("com.garrobex.settings.SHOW_CUSTOM_KEY_SETTINGS");
                startActivity(intent);
            }
        });
        Button notNowButton = (Button) findViewById(R.id.text_custom_key_not_now_button);
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Not now only closes the screen; nothing is recorded.
                finish();
            }
        });
    }
}
