/*
 * Drives the openvpn management protocol for a single session. run waits for openvpn to connect
 * back, subscribes to state messages and hands each line to processLine until the stream ends. On
 * every exit it kills the process and closes the listener, and it writes a status only while the
 * service still names it as current.
 */
package com.raltavo.core;

import com.raltavo.VpnProfile;
import com.raltavo.activities.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One session of the openvpn program, driven through its management interface on its own thread.
 * It answers the password query with the profile's credentials and turns the states into
 * MainActivity.connectionStatus; a failed or dropped try ends the session, so that the profile
 * list can fall back to the next profile. A replaced session writes no status.
 */
public class OpenVpnManagementThread implements Runnable {
    static final String AUTH_FAILED = "Wrong User/Pass or Multiple users using same PIN";

    private final OpenVPNService service;
    private final VpnProfile profile;
    private final ServerSocket server;
    private final Process process;
    /**
     * Volatile because disconnect runs on another thread and must see whether the channel is up;
     * null until openvpn connects.
     */
    private volatile PrintWriter out;
    private boolean authFailed = false;

    OpenVpnManagementThread(OpenVPNService service, VpnProfile profile, ServerSocket server, Process process) {
        this.service = service;
        this.profile = profile;
        this.server = server;
        this.process = process;
    }

    @Override
    public void run() {
        try {
            // If openvpn has not connected within 10 s, accept throws, and finally ends the
            // session.
            server.setSoTimeout(10000);
            Socket socket = server.accept();
            server.close();
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
            // Asks openvpn to report each state change, which arrives as a >STATE line.
            send("state on all");
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            for (String line = in.readLine(); line != null; line = in.readLine())
                processLine(line);
            socket.close();
        } catch (IOException e) {
            // openvpn did not connect, or the connection broke: the session ends
        } finally {
            stop();
            // The status is reset only if this was still the current session and no credentials
            // failure was shown, so the failure message stays visible.
            if (service.endSession(this) && !authFailed)
                MainActivity.connectionStatus = "Not connected";
        }
    }

    private void processLine(String line) {
        if (line.startsWith(">PASSWORD:Need 'Auth'")) {
            send("username \"Auth\" " + quote(profile.username));
            send("password \"Auth\" " + quote(profile.password));
        } else if (line.startsWith(">PASSWORD:Verification Failed")) {
            authFailed = true;
            setStatus(AUTH_FAILED);
        } else if (line.startsWith(">STATE:")) {
            // A state line looks like >STATE:time,CONNECTED,..., so the state name is the second
            // comma field.
            String[] fields = line.split(",");
            if (fields.length > 1 && fields[1].equals("CONNECTED"))
                setStatus("Connected");
            else if (fields.length > 1 && fields[1].equals("RECONNECTING"))
                send("signal SIGTERM");
        }
    }

    private void setStatus(String status) {
        if (service.getManagement() == this)
            MainActivity.connectionStatus = status;
    }

    private static String quote(String value) {
        // Backslashes are escaped before quotes, so that the backslash added for a quote is not
        // doubled. For pa"ss\1 this gives "pa\"ss\\1", with the outer quotes.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void send(String command) {
        out.println(command);
    }

    /** Ends the session; the status becomes "Not connected" once openvpn has gone. */
    public void disconnect() {
        PrintWriter writer = out;
        // Before openvpn connects there is no channel, so the process is killed directly; closing
        // the listener makes the waiting accept fail and run finish.
        if (writer != null) {
            writer.println("signal SIGTERM");
        } else {
            stop();
        }
    }

    private void stop() {
        process.destroy();
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }
}
