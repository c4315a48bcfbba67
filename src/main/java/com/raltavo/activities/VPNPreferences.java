/*
 * Shows one profile, found by the package-prefixed UUID extra. Every way out passes through leave,
 * which echoes the UUID with the result code, so the caller knows which profile the result is
 * about.
 */
package com.raltavo.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.raltavo.R;
import com.raltavo.VpnProfile;
import com.raltavo.core.ProfileManager;

/**
 * Edits a profile's name. Leaving saves and returns RESULT_OK; Remove deletes the profile and
 * returns 1; Duplicate returns 2. Each result carries "com.raltavo.profileUUID".
 */
public class VPNPreferences extends Activity {
    private VpnProfile profile;
    private EditText nameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An unknown UUID closes the screen with no result set.
        profile = ProfileManager.getProfileByUuid(this, getIntent().getStringExtra(getPackageName() + ".profileUUID"));
        if (profile == null) {
            finish();
            return;
        }
        setContentView(R.layout.vpn_preferences);
        setTitle(profile.name);
        nameField = findViewById(R.id.profile_name);
        nameField.setText(profile.name);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Save goes through the back path, so the typed name is stored the same way for
                // both.
                onBackPressed();
            }
        });
        findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removal happens here, deleting the profile's file and rewriting the UUID list,
                // before result 1 is returned.
                ProfileManager.getInstance(VPNPreferences.this).removeProfile(VPNPreferences.this, profile);
                leave(1);
            }
        });
        findViewById(R.id.duplicate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is saved on this path, so a name typed but not saved is dropped; the
                // copy itself is left to the caller.
                leave(2);
            }
        });
    }

    @Override
    public void onBackPressed() {
        profile.name = nameField.getText().toString();
        // Only the profile's file is rewritten; the UUID list needs no change, because renaming
        // keeps the UUID.
        ProfileManager.getInstance(this).saveProfile(this, profile);
        leave(RESULT_OK);
    }

    private void leave(int resultCode) {
        setResult(resultCode, new Intent().putExtra("com.raltavo.profileUUID", profile.getUUID().toString()));
        finish();
    }
}
