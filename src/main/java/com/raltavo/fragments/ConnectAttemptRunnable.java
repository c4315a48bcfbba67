/*
 * Repeats a stop-style connect of the selected profile on the UI thread, reposting itself every
 * 100 ms through the shared handler until the fragment's vpnService has been bound.
 */
package com.raltavo.fragments;

import com.raltavo.VpnProfile;

class ConnectAttemptRunnable implements Runnable {
    final ConnectRetryRunnable retry;

    ConnectAttemptRunnable(ConnectRetryRunnable retryRunnable) { retry = retryRunnable; }

    @Override
    public void run() {
        VpnProfile profile = (VpnProfile) retry.clickListener.fragment.getListAdapter().getItem(ProfileListFragment.selectedIndex);
        retry.clickListener.fragment.connect(profile, false);

        if (retry.clickListener.fragment.vpnService == null){
            retry.handler.postDelayed(this, 100);
        }
    }
}
