/*
 * Turns an import request into a stored profile in one pass, with no UI. It reads the file the
 * intent's data names, saves the profile through ProfileManager and finishes at once.
 */
package com.raltavo.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.raltavo.R;
import com.raltavo.VpnProfile;
import com.raltavo.core.ProfileManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Imports an OpenVPN config file as a profile named after the file, and returns its UUID in
 * "com.raltavo.profileUUID".
 */
public class ConfigConverter extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other action, or no data, finishes without setting a result, which the caller
        // receives as RESULT_CANCELED.
        if ("com.raltavo.IMPORT_PROFILE".equals(getIntent().getAction()) && getIntent().getData() != null) {
            File file = new File(getIntent().getData().getPath());
            try {
                // The pattern is anchored at the end: new.ovpn becomes new, while a.ovpn.txt keeps
                // its whole name.
                VpnProfile profile = new VpnProfile(file.getName().replaceFirst("\\.ovpn$", ""));
                profile.config = new String(Files.readAllBytes(file.toPath()), "UTF-8");
                ProfileManager pm = ProfileManager.getInstance(this);
                pm.addProfile(profile);
                // addProfile only fills the in-memory map. configure writes the UUID list, so that
                // a later reload also opens the file saved next.
                pm.configure(this);
                pm.saveProfile(this, profile);
                setResult(RESULT_OK, new Intent().putExtra("com.raltavo.profileUUID", profile.getUUID().toString()));
            } catch (IOException e) {
                Toast.makeText(this, R.string.import_failed, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }
}
