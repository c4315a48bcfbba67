/*
 * Each test starts a local server and connects through one stored profile. It then waits on the
 * status and the button icon that the fragment's timer refreshes, using waitFor with generous
 * limits instead of checking at once.
 */
package com.raltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltavo.activities.MainActivity;
import com.raltavo.fragments.ProfileListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Features whose outcome the fragment's 5 s status timer shows. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private String config;

    @Before
    public void setUp() throws Exception {
        AppHost.reset(true);
        config = AppHost.startServer();
    }

    /**
     * Only the password varies between tests, and the status must read "Please wait..." right
     * after the click, before hostLaunch runs.
     */
    private void connectRow(String pass) throws Exception {
        AppHost.store("home", config);
        AppHost.launch();
        AppHost.storeCredentials(AppHost.USER, pass);
        AppHost.clickRow(0);
        assertEquals("Please wait...", MainActivity.connectionStatus);
        AppHost.hostLaunch();
    }

    @Test
    public void connectsTheProfileOfARow() throws Exception {
        AppHost.store("spare", "");
        connectRow(AppHost.PASS);
        AppHost.waitFor(() -> MainActivity.connectionStatus.equals("Connected"), 20);
        AppHost.waitFor(() -> AppHost.showsIcon(R.drawable.disconnect), 10);
        // "spare" was never clicked, yet is expected to hold the stored username too.
        assertEquals(AppHost.USER, AppHost.reloadedProfiles().findByName("spare").username);
    }

    @Test
    public void wrongCredentialsEndTheFallBackChain() throws Exception {
        connectRow("wrong");
        String refused = "Wrong User/Pass or Multiple users using same PIN";
        AppHost.waitFor(() -> MainActivity.connectionStatus.equals(refused) && AppHost.service.getManagement() == null, 20);
        AppHost.waitFor(() -> AppHost.showsIcon(R.drawable.connect), 10);
        // Six more, longer than the 5 s timer, show that the refusal stays and no fallback
        // follows; nextIndex of -1 and no running process confirm the chain ended.
        AppHost.runFor(6);
        assertEquals(refused, MainActivity.connectionStatus);
        assertEquals(-1, ProfileListFragment.nextIndex);
        assertTrue(!AppHost.openvpnRunning());
    }
}
