/*
 * Callback that hands back the request code, result code and result intent of an activity run in
 * another profile.
 */
package com.garrobex.hybridagentclient;

import android.content.Intent;

/**
 * Receives the result of an activity started in another profile through the Hybrid Agent.
 */
public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
