/*
 * Connects one stored profile and then closes, showing no screen of its own. The profile is looked
 * up in onCreate. The system consent step follows. onActivityResult is the single place that
 * records the profile and starts the service, whether the system or onCreate calls it.
 */
package com.raltavo;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.raltavo.activities.MainActivity;
import com.raltavo.core.OpenVPNService;
import com.raltavo.core.ProfileManager;

/**
 * Opened with the UUID of the profile to connect: gets the VPN permission, asking for it when
 * VpnService.prepare hands out an intent, then starts OpenVPNService for the profile.
 */
public class LaunchVPN extends Activity {
    private static final int VPN_PERMISSION = 70;
    private VpnProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = ProfileManager.getProfileByUuid(this, getIntent().getStringExtra("com.raltavo.shortcutProfileUUID"));
        // A missing or unknown UUID just closes the screen; no consent is asked and nothing
        // starts.
        if (profile == null) {
            finish();
            return;
        }
        Intent permission = VpnService.prepare(this);
        if (permission == null) {
            // Consent is already held, so the result path is entered directly, as if the consent
            // screen had returned RESULT_OK.
            onActivityResult(VPN_PERMISSION, RESULT_OK, null);
        } else {
            startActivityForResult(permission, VPN_PERMISSION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != VPN_PERMISSION)
            return;
        if (resultCode == RESULT_OK) {
            ProfileManager.setConnectedVpnProfile(this, profile);
            Intent start = new Intent(this, OpenVPNService.class);
            // The service reads the UUID under the package-prefixed key, not the fixed key this
            // activity was opened with.
            start.putExtra(getPackageName() + ".profileUUID", profile.getUUID().toString());
            startService(start);
        } else {
            // Refused consent only resets the shared status text; nothing is remembered or
            // started.
            MainActivity.connectionStatus = "Not connected";
        }
        finish();
    }
}
