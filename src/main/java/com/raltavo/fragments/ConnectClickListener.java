/*
 * Handles taps on the fragment's main button and picks a branch by the drawable the button
 * currently shows. With the disconnect drawable it stops the selected profile, starts a retry loop
 * when the service is not bound yet, and sets the icon back to connect. With any other drawable it
 * starts a random connection.
 */
package com.raltavo.fragments;

import android.os.Handler;
import android.view.View;

import com.raltavo.R;
import com.raltavo.VpnProfile;
import com.raltavo.activities.MainActivity;

class ConnectClickListener implements View.OnClickListener {
    final ProfileListFragment fragment;

    ConnectClickListener(ProfileListFragment fragmentRef) { fragment = fragmentRef; }

    @Override
    public void onClick(View v) {
        // Drawables are compared by constant state because each getDrawable call returns a
        // separate Drawable object, so comparing references would never match.
        if (fragment.connectButton.getBackground().getConstantState()
                == MainActivity.activity.getResources().getDrawable(R.drawable.disconnect).getConstantState()) {
            if (fragment.vpnService == null) {
                // schedule to run immediately
                Handler h = new Handler();
                h.postDelayed(new ConnectRetryRunnable(this, h), 0);
            }

            if (fragment.vpnService != null && fragment.vpnService.getManagement() != null) {
                VpnProfile profile = (VpnProfile) fragment.getListAdapter().getItem(ProfileListFragment.selectedIndex);
                fragment.connect(profile, false);
            }

            ProfileListFragment.userDisconnected = false;
            fragment.connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));
        } else {
            fragment.connectRandom();
        }
    }
}
