/*
 * End-to-end connection tests against the stub server and a real openvpn process, under
 * Robolectric. Each test resets the app state and stores profiles with the server's config. It
 * launches with the accepted credentials, then drives buttons and rows, waiting on
 * MainActivity.connectionStatus and the service's session.
 */
package com.raltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.raltavo.activities.MainActivity;
import com.raltavo.core.OpenVpnManagementThread;
import com.raltavo.core.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.net.ServerSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private String config;

    @Before
    public void setUp() throws Exception {
        // false keeps the fragment's timer off, so connections start only from the test's own
        // actions.
        AppHost.reset(false);
        config = AppHost.startServer();
    }

    private void launchWithCredentials() {
        AppHost.launch();
        AppHost.storeCredentials(AppHost.USER, AppHost.PASS);
    }

    private void connectRandomly() throws Exception {
        AppHost.main.findViewById(R.id.connectButton).performClick();
        // The icon switches to disconnect at once, before LaunchVPN has run.
        assertTrue(AppHost.showsIcon(R.drawable.disconnect));
        // Robolectric only records the started LaunchVPN; hostLaunch runs it and delivers the
        // service start it asks for.
        AppHost.hostLaunch();
        AppHost.waitFor(() -> MainActivity.connectionStatus.equals("Connected"), 20);
    }

    private void disconnect() throws Exception {
        AppHost.main.findViewById(R.id.connectButton).performClick();
        // Waits both for the session to end and for the openvpn child to exit.
        AppHost.waitFor(() -> AppHost.service.getManagement() == null && !AppHost.openvpnRunning(), 10);
    }

    @Test
    public void connectsARandomProfile() throws Exception {
        AppHost.store("home", config);
        launchWithCredentials();
        connectRandomly();
        assertNotNull(AppHost.service.getManagement());
    }

    @Test
    public void disconnectsFromTheConnectButton() throws Exception {
        AppHost.store("home", config);
        launchWithCredentials();
        connectRandomly();
        disconnect();
        assertEquals("Not connected", MainActivity.connectionStatus);
        assertTrue(AppHost.showsIcon(R.drawable.connect));
    }

    @Test
    public void resetsWhenThePermissionIsRevokedWhileConnected() throws Exception {
        AppHost.store("home", config);
        launchWithCredentials();
        connectRandomly();
        disconnect();
        connectRandomly();
        // A non-null prepare result means consent is no longer held. On resume the list must reset
        // the status and icon, and openvpn must then exit.
        ShadowVpnService.setPrepareResult(new Intent());
        AppHost.controller.pause().resume();
        assertEquals("Not connected", MainActivity.connectionStatus);
        assertTrue(AppHost.showsIcon(R.drawable.connect));
        AppHost.waitFor(() -> !AppHost.openvpnRunning(), 10);
    }

    @Test
    public void withoutNetworkOnlyTheStatusChanges() throws Exception {
        AppHost.store("home", config);
        // A non-empty serverUrl makes the list fetch server data on create, which then meets the
        // missing network.
        MainActivity.serverUrl = "servers";
        // A null active network presents the device as offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launchWithCredentials();
        assertEquals("No internet connection!", MainActivity.connectionStatus);
        assertEquals(Arrays.asList("home"), AppHost.names());
        // Reset between steps, so each assertion shows that the step itself wrote the message.
        MainActivity.connectionStatus = "Not connected";
        AppHost.clickRow(0);
        assertEquals("No internet connection!", MainActivity.connectionStatus);
        MainActivity.connectionStatus = "Not connected";
        AppHost.main.findViewById(R.id.connectButton).performClick();
        assertEquals("No internet connection!", MainActivity.connectionStatus);
        assertTrue(AppHost.showsIcon(R.drawable.connect));
        // No activity was started, so neither LaunchVPN nor an import ran.
        assertNull(shadowOf(AppHost.main).getNextStartedActivity());
    }

    @Test
    public void refreshesOnCreateAndOnANewLocation() throws Exception {
        AppHost.store("old", config);
        MainActivity.serverUrl = "servers";
        launchWithCredentials();
        // The import replaces the stored profiles: old is gone from the manager, not just from the
        // rows.
        AppHost.importFromPicker("new.ovpn", config);
        assertEquals(Arrays.asList("new"), AppHost.names());
        assertNull(ProfileManager.getInstance(AppHost.main).findByName("old"));
        connectRandomly();

        MainActivity.pendingLocation = "DE";
        // A row tap with a pending location leads to a fresh import. The new profile is then
        // connected, and the location is kept under locationParams.
        AppHost.clickRow(0);
        AppHost.importFromPicker("de.ovpn", config);
        assertEquals(Arrays.asList("de"), AppHost.names());
        AppHost.hostLaunch();
        AppHost.waitFor(() -> MainActivity.connectionStatus.equals("Connected"), 20);
        assertEquals("DE", MainActivity.preferences.getString("locationParams", ""));

        MainActivity.pendingLocation = "FR";
        AppHost.clickRow(0);
        // For FR no import happens, so after 4 s the list is empty and the button shows connect
        // again.
        AppHost.runFor(4);
        assertEquals(Arrays.asList(), AppHost.names());
        assertTrue(AppHost.showsIcon(R.drawable.connect));
    }

    @Test
    public void aReplacedSessionWritesNoStatus() throws Exception {
        AppHost.store("home", config);
        launchWithCredentials();
        connectRandomly();
        OpenVpnManagementThread first = AppHost.service.getManagement();
        try (ServerSocket silent = new ServerSocket(0)) {
            // The remote line is pointed at a local port that is bound but never served, so this
            // second session cannot reach CONNECTED.
            VpnProfile stalled = AppHost.store("stalled", config.replaceFirst("remote 127.0.0.1 \\d+", "remote 127.0.0.1 " + silent.getLocalPort()));
            MainActivity.connectionStatus = "Please wait...";
            // Starting this session replaces the first one, whose ending must then leave the
            // status as it finds it.
            AppHost.service.onStartCommand(new Intent().putExtra("com.raltavo.profileUUID", stalled.getUUID().toString()), 0, 2);
            Thread.sleep(2000);
            // Two seconds on, neither session has written over the marker status.
            assertEquals("Please wait...", MainActivity.connectionStatus);
            assertFalse(AppHost.service.getManagement() == first);
        }
    }
}
