/*
 * Runs one openvpn process per start request and hands its management to a session thread.
 * onStartCommand first retires the running session, then writes the config to the cache folder,
 * opens a loopback listener and launches openvpn pointed at it. The management field is guarded by
 * the service's lock, so an old session ending late cannot clear a newer one.
 */
package com.raltavo.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import com.raltavo.VpnProfile;
import com.raltavo.activities.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Runs the profile's config with the openvpn program, which connects back to a management
 * listener on 127.0.0.1; one session at a time.
 */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "com.raltavo.START_SERVICE";

    private final IBinder binder = new LocalBinder();
    private OpenVpnManagementThread management;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the START_SERVICE action gets the local binder for direct calls; other binds fall
        // to VpnService's own handling.
        if (intent != null && START_SERVICE.equals(intent.getAction()))
            return binder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.getProfileByUuid(this, intent.getStringExtra(getPackageName() + ".profileUUID"));
        if (profile == null)
            return START_NOT_STICKY;
        OpenVpnManagementThread old;
        // The field is cleared under the lock before disconnecting, so the old session's
        // endSession returns false and it leaves the status alone.
        synchronized (this) {
            old = management;
            management = null;
        }
        if (old != null)
            old.disconnect();
        try {
            File config = new File(getCacheDir(), "profile.ovpn");
            Files.write(config.toPath(), profile.config.getBytes("UTF-8"));
            ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            Process process = new ProcessBuilder("openvpn", "--config", config.getPath(),
                    "--management", "127.0.0.1", String.valueOf(server.getLocalPort()),
                    "--management-client", "--management-query-passwords")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(getCacheDir(), "openvpn.log")))
                    .start();
            OpenVpnManagementThread session = new OpenVpnManagementThread(this, profile, server, process);
            synchronized (this) {
                management = session;
            }
            // The field is set before the thread starts, so the session's first setStatus already
            // sees itself as current; the thread blocks on accept and reads, so it stays off the
            // main thread.
            new Thread(session, "OpenVPNManagement").start();
        } catch (IOException e) {
            e.printStackTrace();
            MainActivity.connectionStatus = "Not connected";
        }
        return START_NOT_STICKY;
    }

    /** The running session's management, null when none runs. */
    public synchronized OpenVpnManagementThread getManagement() {
        return management;
    }

    /** Called by a session that ended; true when it was the current one. */
    synchronized boolean endSession(OpenVpnManagementThread session) {
        if (management != session)
            return false;
        management = null;
        return true;
    }
}
