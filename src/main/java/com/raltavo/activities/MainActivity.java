/*
 * Hosts the profile list and exposes process-wide state as public statics that other classes read
 * and write, such as the status text that LaunchVPN and the session thread set.
 */
package com.raltavo.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.raltavo.fragments.ProfileListFragment;

/**
 * Holds the profile list. Its statics are read by ProfileListFragment, so activity and preferences
 * are set before the fragment is created.
 */
public class MainActivity extends Activity {
    public static MainActivity activity;
    public static SharedPreferences preferences;
    public static String connectionStatus = "Not connected";
    public static String pendingLocation = "";
    public static String serverPort = "1194";
    /** The server data is fetched on create only when this is set. */
    public static String serverUrl = "";
    public static String buildTag = "1.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These are set before super.onCreate because a recreated activity restores its fragment
        // inside that call.
        activity = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);
        // Only a first start adds the fragment; after a configuration change the restored one is
        // kept, so no second copy is stacked on top.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new ProfileListFragment()).commit();
        }
    }
}
