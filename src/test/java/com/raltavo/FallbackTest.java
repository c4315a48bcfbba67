/*
 * Checks that a session whose profile cannot reach the server is dropped for the next stored
 * profile, even when the activity is recreated while the first attempt fails.
 */
package com.raltavo;

import static org.junit.Assert.assertEquals;

import com.raltavo.activities.MainActivity;
import com.raltavo.fragments.ProfileListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FallbackTest {
    @Test
    public void aFailedSessionFallsBackToTheNextProfile() throws Exception {
        AppHost.reset(true);
        String config = AppHost.startServer();
        // Swapping the remote port for a free one leaves nothing listening there, so "a-down" must
        // fail while "b-up" keeps the live server.
        AppHost.store("a-down", config.replaceFirst("remote 127.0.0.1 \\d+", "remote 127.0.0.1 " + AppHost.freePort()));
        AppHost.store("b-up", config);
        AppHost.launch();
        AppHost.storeCredentials(AppHost.USER, AppHost.PASS);
        AppHost.clickRow(0);
        AppHost.hostLaunch();
        AppHost.recreate();  // a rotation while the first attempt fails
        for (int attempt = 1; attempt < 3; attempt++)
            AppHost.hostLaunch();
        AppHost.waitFor(() -> MainActivity.connectionStatus.equals("Connected"), 20);
        // Index 1 is "b-up", the row after the failed one in the name-sorted list.
        assertEquals(1, ProfileListFragment.selectedIndex);
    }
}
