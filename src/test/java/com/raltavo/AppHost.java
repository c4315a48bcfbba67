/*
 * The harness plays both the Android host and the user. reset clears the statics the app keeps,
 * and launch builds the service and MainActivity with the binding wired. Helpers then run the
 * pickers, imports and connection steps that the app only requests. openvpn and the stub server
 * are real processes, so waitFor and runFor pair real sleeps with advancing the paused main
 * looper.
 */
package com.raltavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;

import com.raltavo.activities.ConfigConverter;
import com.raltavo.activities.FileSelect;
import com.raltavo.activities.MainActivity;
import com.raltavo.core.OpenVPNService;
import com.raltavo.core.ProfileManager;
import com.raltavo.fragments.ProfileListFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The host's part for tests: a fresh process state, MainActivity launched as Android would (VPN
 * permission granted, network up), and the activities and the service the app starts, run on
 * request.
 */
public class AppHost {
    /**
     * Set by launch and recreate; tests reach the activity, fragment and service through these.
     */
    public static ActivityController<MainActivity> controller;
    public static MainActivity main;
    public static ProfileListFragment fragment;
    public static OpenVPNService service;
    /** The credentials the stub server accepts; the quote and the backslash test the escaping. */
    public static final String USER = "user", PASS = "pa\"ss\\1";
    /**
     * Null until startServer has read the client config the stub server wrote.
     */
    private static String serverConfig;

    /** Resets what a new process would have; the fragment's 5 s timer starts only when asked. */
    public static void reset(boolean withTimer) throws Exception {
        // A session left by the previous test is stopped and awaited, so its openvpn process and
        // late status writes cannot reach the next test.
        if (service != null && service.getManagement() != null) {
            service.getManagement().disconnect();
            waitFor(() -> service.getManagement() == null, 5);
        }
        ProfileListFragment.serverData = null;
        ProfileListFragment.fetchDone = ProfileListFragment.applyCredentials = false;
        // Marking the timer as already started is what keeps it off; reset(true) leaves the flag
        // false so the fragment starts it.
        ProfileListFragment.timerStarted = !withTimer;
        ProfileListFragment.autoConnecting = ProfileListFragment.connecting = false;
        ProfileListFragment.pendingConnect = ProfileListFragment.refreshPending = false;
        ProfileListFragment.reloadNeeded = ProfileListFragment.profilesFetched = false;
        ProfileListFragment.userDisconnected = false;
        ProfileListFragment.nextIndex = ProfileListFragment.selectedIndex = -1;
        MainActivity.connectionStatus = "Not connected";
        MainActivity.pendingLocation = "";
        MainActivity.serverUrl = "";
        FileSelect.lastSelection = -1;
        reloadedProfiles();
        // A null result makes VpnService.prepare report consent as held, so LaunchVPN starts the
        // service without asking.
        ShadowVpnService.setPrepareResult(null);
    }

    public static MainActivity launch() {
        // The service is built directly, so onStartCommand runs only through hostLaunch or
        // explicit calls.
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        // Any bind to OpenVPNService then gets this instance's local binder, since the intent
        // carries START_SERVICE.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), OpenVPNService.class),
                service.onBind(new Intent(OpenVPNService.START_SERVICE)));
        // setup runs create, start and resume, so the fragment is attached and resumed when this
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        fragment = (ProfileListFragment) main.getFragmentManager().findFragmentById(android.R.id.content);
        return main;
    }

    /** A configuration change, such as a rotation: the activity and its fragment are made anew. */
    public static void recreate() {
        controller.recreate();
        main = controller.get();
        fragment = (ProfileListFragment) main.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The profiles as a restarted process loads them from storage. */
    public static ProfileManager reloadedProfiles() throws Exception {
        // The private singleton is cleared by reflection, so getInstance reads the preferences and
        // files again.
        Field instance = ProfileManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ProfileManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Starts the stub VPN server once per test JVM and returns its client config. */
    public static String startServer() throws Exception {
        if (serverConfig == null) {
            // The script gets the folder, port and credentials and signals readiness by writing
            // client.ovpn there. An old file is deleted first, so it is not mistaken for a ready
            // server.
            File dir = new File("target/vpn-server").getAbsoluteFile();
            File client = new File(dir, "client.ovpn");
            client.delete();
            int port = freePort();
            Process server = new ProcessBuilder("bash", "stubs/vpn-server.sh", dir.getPath(), String.valueOf(port), USER, PASS)
                    .redirectErrorStream(true).redirectOutput(new File("target/vpn-server.log")).start();
            // The server outlives each test and stops only when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            waitFor(() -> {
                // Ready only once the port accepts a connection and the config file exists.
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    return client.exists();
                } catch (IOException notYet) {
                    return false;
                }
            }, 30);
            serverConfig = new String(Files.readAllBytes(client.toPath()), "UTF-8");
        }
        return serverConfig;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Does what Android does for the LaunchVPN the app started last and the service start it asks for. */
    public static void hostLaunch() throws InterruptedException {
        Robolectric.buildActivity(LaunchVPN.class, lastStarted(LaunchVPN.class)).setup();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Loops because several binds may be recorded before the start.
        while (OpenVPNService.START_SERVICE.equals(start.getAction()))  // a bind, not a start
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Called by hand because the service was built directly.
        service.onStartCommand(start, 0, 1);
    }

    public static boolean openvpnRunning() {
        // The openvpn child is found by the --management-client argument, which OpenVPNService
        // always passes.
        return ProcessHandle.current().children().anyMatch(p -> p.info().commandLine().orElse("").contains("--management-client"));
    }

    public static boolean showsIcon(int drawable) {
        // Drawables loaded from the same resource share a ConstantState, so comparing those
        // objects tells which icon is set.
        return fragment.getView().findViewById(R.id.connectButton).getBackground().getConstantState()
                == main.getResources().getDrawable(drawable).getConstantState();
    }

    /**
     * Puts a file in the picker's folder, picks it there and runs the import the app starts; then
     * the list is resumed, as when the import screen closes.
     */
    public static void importFromPicker(String fileName, String text) throws Exception {
        File folder = Environment.getExternalStorageDirectory();
        folder.mkdirs();
        Files.write(new File(folder, fileName).toPath(), text.getBytes("UTF-8"));
        run(FileSelect.class, lastStarted(FileSelect.class), picker -> {
            int position = 0;
            // Looks for the label that equals the file name; the folder list starts with the ..
            // row.
            while (!picker.getListAdapter().getItem(position).equals(fileName))
                position++;
            picker.getListView().performItemClick(null, position, 0);
        });
        run(ConfigConverter.class, lastStarted(ConfigConverter.class), converter -> { });
        controller.pause().resume();
    }

    /** The user name and password the user stores; connecting copies them into every profile. */
    public static void storeCredentials(String user, String pass) {
        MainActivity.preferences.edit().putString("user", user).putString("pass", pass).commit();
    }

    public static VpnProfile store(String name, String config) {
        VpnProfile profile = new VpnProfile(name);
        profile.config = config;
        // Same add, configure and save order as ConfigConverter, so the profile also survives
        // reloadedProfiles.
        ProfileManager pm = ProfileManager.getInstance(RuntimeEnvironment.getApplication());
        pm.addProfile(profile);
        pm.configure(RuntimeEnvironment.getApplication());
        pm.saveProfile(RuntimeEnvironment.getApplication(), profile);
        return profile;
    }

    public static List<String> names() {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = fragment.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(String.valueOf(adapter.getItem(i)));
        return names;
    }

    /** Taps the Connect button of a row, as the adapter builds it. */
    public static void clickRow(int position) {
        // The row view is built fresh from the adapter, so the click does not depend on the list
        // having laid out its rows.
        fragment.getListAdapter().getView(position, null, fragment.getListView()).findViewById(R.id.connect_button).performClick();
    }

    /** Runs the main looper, with the clock, for the given time. */
    public static void runFor(double seconds) throws InterruptedException {
        // Each step sleeps 100 ms of real time for the background threads, then advances the
        // looper clock by the same amount; 4 s is 40 steps.
        for (int i = 0; i < Math.round(seconds * 10); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the main looper, with the clock, until the condition holds. */
    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Checks every 100 ms, so 5 seconds allows at most 50 checks before the AssertionError.
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++)
            runFor(0.1);
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /** The activity the app started last for the given class; those started after it are passed. */
    public static Intent lastStarted(Class<? extends Activity> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Started intents are consumed as they are checked, so those for other classes before
            // the match are dropped; a later call finds only later starts.
            while (found[0] == null) {
                Intent i = shadowOf(main).getNextStartedActivity();
                if (i == null)
                    break;
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                    found[0] = i;
            }
            return found[0] != null;
        }, 10);
        return found[0];
    }

    /** Runs an activity the fragment started for a result and hands its result back. */
    public static <T extends Activity> T run(Class<T> cls, Intent request, Consumer<T> user) {
        T child = Robolectric.buildActivity(cls, request).setup().get();
        user.accept(child);
        // The child's result reaches main as if the system returned it, and then the queued
        // main-looper work runs.
        shadowOf(main).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return child;
    }
}
