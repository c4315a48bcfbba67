/*
 * Shows the VPN profiles held by ProfileManager as a name-sorted list, and drives connect,
 * disconnect and automatic failover from that list. Server data comes from buildConfig and is
 * split into serverData tokens. LoadProfilesTask and fetchServerData compare that token count
 * against the stored profiles to decide whether to import again through FileSelect and
 * ConfigConverter. A connection goes through connect, prepareConnect and applyUserCredentials,
 * then LaunchVpnTask starts LaunchVPN. Disconnecting binds OpenVPNService, which is how vpnService
 * gets filled. A shared five-second timer reads MainActivity.connectionStatus to set the button
 * icon and, while autoConnecting is set, steps nextIndex through the list.
 */
package com.raltavo.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.raltavo.LaunchVPN;
import com.raltavo.R;
import com.raltavo.VpnProfile;
import com.raltavo.activities.ConfigConverter;
import com.raltavo.activities.FileSelect;
import com.raltavo.activities.MainActivity;
import com.raltavo.activities.VPNPreferences;
import com.raltavo.core.ICSOpenVPNApplication;
import com.raltavo.core.OpenVPNService;
import com.raltavo.core.ProfileManager;

import java.util.Collection;
import java.util.Comparator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class ProfileListFragment extends ListFragment {
    /**
     * This field is only filled through serviceConnection after connect(..., false) binds the
     * service, and it stays null until then. ConnectAttemptRunnable keeps reposting itself while
     * it is null.
     */
    public OpenVPNService vpnService;
    /**
     * Within this class it is only ever set to false, when LoadProfilesTask starts an import.
     */
    public static boolean updateAllowed = true;

    private ArrayAdapter<VpnProfile> adapter;
    private ProgressDialog progressDialog;
    /**
     * The field is only set on the instance that started the shared timer, so only that instance
     * cancels it in onDestroy.
     */
    private Timer timer;
    /**
     * The drawable on this button (connect or disconnect) doubles as state, because
     * ConnectClickListener chooses its branch by it.
     */
    ImageButton connectButton=null;
    /**
     * The fetch worker thread writes this and the UI-thread step that follows reads it. An empty
     * value means no toast is shown.
     */
    String statusMessage = "";
    /**
     * Holds the whitespace-split tokens of the buildConfig output, seven per server, so length / 7
     * is the expected profile count. With the current single line this gives 7 tokens, which means
     * 1 profile.
     */
    public static String[] serverData;
    public static String lastStatus = "";
    public static boolean fetchDone = false;
    public static boolean applyCredentials = false;
    public static boolean timerStarted = false;
    public static boolean autoConnecting = false;
    /**
     * A value of -1 means no failover step has been taken yet. The timer increments it before use,
     * so the first profile tried is index 0.
     */
    public static int nextIndex = -1;
    protected VpnProfile selectedProfile = null;
    /**
     * Adapter index of the profile last chosen. connectRandom avoids picking it twice in a row,
     * and ConnectClickListener and ConnectAttemptRunnable read it to find the profile to stop.
     */
    public static int selectedIndex = -1;
    /**
     * When this is set, the stop path of connect immediately starts the same profile again and
     * clears the flag.
     */
    public static boolean pendingConnect = false;
    /**
     * fetchServerData sets this when new data arrives while a connection is up. The delayed step
     * after the next disconnect then clears the profiles and reruns onResume.
     */
    public static boolean refreshPending = false;
    public static boolean refreshNeeded = false;
    public static boolean connecting = false;
    public static boolean reloadNeeded = false;
    public static boolean profilesFetched = false;
    public static boolean userDisconnected = false;

    /**
     * The binder is cast to OpenVPNService.LocalBinder, so this connection expects the service to
     * be bound in the same process. vpnService is cleared again if the service disconnects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            vpnService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    /**
     * Asks the user for a profile name, or for a copy name prefilled from copy_of_profile when a
     * source profile is given. It returns silently if there is no activity. The neutral button
     * switches to a file import instead of creating a profile.
     */
    private void showAddProfileDialog(VpnProfile profile)
    {
        Context mc = MainActivity.activity;
        if (mc==null) return;

        final EditText input = new EditText(mc);
        input.setSingleLine();
        AlertDialog.Builder builder = new AlertDialog.Builder(mc);
        if(profile == null)
            builder.setTitle(R.string.menu_add_profile);
        else {
            builder.setTitle(mc.getString(R.string.duplicate_profile_title, profile.name));

            input.setText(getString(R.string.copy_of_profile, profile.name));
        }
        builder.setMessage(R.string.add_profile_name_prompt);
        builder.setView(input);
        builder.setNeutralButton(R.string.menu_import_short, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startImport();
            }
        });
        // The source is captured in a final variable for the OK listener, whose own local profile
        // variable shadows the parameter.
        final VpnProfile source = profile;
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String name = input.getText().toString();
                // Looking the name up first keeps names unique: a name that already exists only
                // shows a toast, and nothing is added.
                VpnProfile profile = getProfileManager().findByName(name);
                if (profile == null) {
                    if (source != null) {
                        profile = source.copy(name);
                    } else {
                        profile = new VpnProfile(name);
                    }
                    addProfile(profile);
                    editProfile(profile);
                } else {
                    Toast.makeText(MainActivity.activity, R.string.duplicate_profile_name, Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Registers, configures and saves the profile, then appends it to the end of the adapter. The
     * list stays unsorted until the next reloadProfiles.
     */
    private void addProfile(VpnProfile profile) {
        getProfileManager().addProfile(profile);
        getProfileManager().configure(MainActivity.activity);
        getProfileManager().saveProfile(MainActivity.activity, profile);

        adapter.add(profile);
    }

    /**
     * Stores selectedProfile so that an editor result code of 1 can remove it from the adapter.
     * Request 92 returns to onActivityResult, which saves the profile and reloads the list.
     */
    private void editProfile(VpnProfile profile) {
        selectedProfile = profile;
        Intent i = new Intent(MainActivity.activity,VPNPreferences.class);
        i.putExtra(MainActivity.activity.getPackageName()+".profileUUID", profile.getUUID().toString());
        startActivityForResult(i, 92);

    }

    /**
     * Builds rows from vpn_list_item with the title in vpn_item_title, and wires each row's
     * connect_button to start that row's profile.
     */
    class ProfileAdapter extends ArrayAdapter<VpnProfile> {

        public ProfileAdapter(Context context, int resource,int textViewResourceId) {
            super(context, resource,textViewResourceId);
        }

        /**
         * Rows are not recycled, so a convertView never comes from another row. A type per
         * position would outgrow the type count that ListView reads when the adapter is set, once
         * a profile is appended.
         */
        @Override
        public int getItemViewType(int position) {
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // ArrayAdapter inflates the row or reuses convertView and sets the title text from the
            // item's string form.
            View listEntry = super.getView(position, convertView, parent);



            View b = listEntry.findViewById(R.id.connect_button);
            // The listener is attached again on every call, so the position it captures always
            // matches the row being shown.
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConnectivityManager cm = (ConnectivityManager) MainActivity.activity.getSystemService(Service.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // Without an active network only the status text changes and no connection is
                    // started.
                    if(activeNetwork != null) {
                        VpnProfile profile = (VpnProfile) getListAdapter().getItem(position);
                        connect(profile, true);
                    } else {
                        MainActivity.connectionStatus = "No internet connection!";
                    }
                }
            });

            return listEntry;
        }

        @Override
        public int getViewTypeCount() {
            // Returns one type per item but never less than one, because ListView rejects a count
            // below one when the adapter is set. For example, 0 profiles gives 1 and 5 profiles
            // gives 5.
            return getCount() < 1 ? 1 : getCount();
        }

    }

    /**
     * Replaces the adapter rather than clearing it. Sorting goes through a TreeSet with
     * ProfileNameComparator, so adapter order is by name and can differ from ProfileManager's
     * order.
     */
    private void reloadProfiles(){
        adapter = new ProfileAdapter(
                MainActivity.activity,
                R.layout.vpn_list_item,
                R.id.vpn_item_title);
        Collection<VpnProfile> allvpns = getProfileManager().getProfiles();
        TreeSet<VpnProfile> sortedset = new TreeSet<VpnProfile>(new ProfileNameComparator());
        sortedset.addAll(allvpns);
        adapter.addAll(sortedset);
        setListAdapter(adapter);
    }

    private ProfileManager getProfileManager() {

        // The instance is fetched for MainActivity.activity on every call; nothing is cached in
        // the fragment.
        return ProfileManager.getInstance(MainActivity.activity);
    }

    /**
     * Passes the URI to ConfigConverter with the import action. The new profile comes back as
     * request 231 and is appended to the adapter.
     */
    private void importProfile(Uri data){

        Intent startImport = new Intent(MainActivity.activity, ConfigConverter.class);
        startImport.setAction("com.raltavo.IMPORT_PROFILE");
        startImport.setData(data);
        startActivityForResult(startImport, 231);
    }

    /**
     * Opens FileSelect with inline selection turned off. Request 43 returns RESULT_PATH, which is
     * turned into a file: URI and handed to importProfile, so one import takes the route 43 then
     * 231.
     */
    private void selectConfigFile()
    {
        Intent intent = new Intent(MainActivity.activity, FileSelect.class);
        intent.putExtra("com.raltavo.NO_INLINE_SELECTION", true);
        intent.putExtra("WINDOW_TITLE", R.string.import_configuration_file);
        startActivityForResult(intent, 43);

    }

    private boolean startImport() {

        selectConfigFile();

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reloadProfiles();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes 1 and 2 are handled before the RESULT_OK test. Code 1 removes the last
        // edited profile from the adapter only, and code 2 reopens the add dialog as a copy of the
        // returned profile. RESULT_OK is -1, so neither code goes past the next check.
        if (resultCode==1) {
            if (adapter !=null && selectedProfile!=null)
                adapter.remove(selectedProfile);
        } else if (resultCode==2 && data != null) {
            String profileUUID = data.getStringExtra("com.raltavo.profileUUID");
            VpnProfile profile = ProfileManager.getProfileByUuid(MainActivity.activity, profileUUID);
            if (profile!=null)
                showAddProfileDialog(profile);
        }


        // From here on, only successful results are handled, each matched to the request code that
        // started it.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == 92) {
            String profileUUID = data.getStringExtra("com.raltavo.profileUUID");
            VpnProfile profile = ProfileManager.getProfileByUuid(MainActivity.activity,profileUUID);
            getProfileManager().saveProfile(MainActivity.activity, profile);
            reloadProfiles();
        } else if (requestCode == 43) {
            String resultPath = data.getStringExtra("RESULT_PATH");
            Uri resultUri = new Uri.Builder().path(resultPath).scheme("file").build();
            importProfile(resultUri);
        }
        else if (requestCode == 231) {
            String profileUUID = data.getStringExtra("com.raltavo.profileUUID");
            // The imported profile is appended without sorting, so it sits at the end until the
            // next reloadProfiles.
            adapter.add(ProfileManager.getProfileByUuid(MainActivity.activity,profileUUID));
        } else if (requestCode == 392) {
            // Request 392 passes its data URI straight to importProfile, skipping the file picker.
            if (data != null) {
                Uri uri = data.getData();
                importProfile(uri);
            }
        }

    }


    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Thread policy checks are lifted, so disk and network work done on the UI thread is not
        // flagged.
        setHasOptionsMenu(true);
        if(Build.VERSION.SDK_INT>9){
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        System.out.println("Morgan "+MainActivity.buildTag);
        // Defaults to false when the preference is missing.
        refreshNeeded = MainActivity.preferences.getBoolean("RefreshNeeded", false);
        // A single dialog is shared by both tasks, prepareConnect and fetchServerData, and each of
        // them shows or dismisses it.
        progressDialog = new ProgressDialog(MainActivity.activity);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCancelable(false);
        // onCreate already runs on the UI thread, so runOnUiThread runs fetchServerData straight
        // away instead of queueing it. The fetch is skipped when serverUrl is empty.
        if(MainActivity.serverUrl.length()>0){

            MainActivity.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fetchServerData(false, false);
                }
            });
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View v = inflater.inflate(R.layout.vpn_profile_list, container, false);
        connectButton = v.findViewById(R.id.connectButton);
        // The starting icon depends on whether a bound service with a management interface exists
        // when the view is created.
        if(vpnService!=null&&vpnService.getManagement()!=null){
            connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.disconnect));
        } else {
            connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));
        }
        connectButton.setOnClickListener(new ConnectClickListener(this));

        return v;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == 2) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When skipResume is set, everything below is skipped, including the timer start and the
        // profile load.
        if (ICSOpenVPNApplication.skipResume) {
            return;
        }


        // Any status that is not one of the idle or error strings counts as an active connection,
        // so the button shows disconnect.
        if(!MainActivity.connectionStatus.equals("Not connected") && !MainActivity.connectionStatus.contains("internet connection") && !MainActivity.connectionStatus.contains("internet balance")&& !MainActivity.connectionStatus.equals("Wrong User/Pass or Multiple users using same PIN")) {
            connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.disconnect));
        }

        // The static flag allows one timer per process, not per fragment. It ticks every 5 s from
        // the first resume and updates the connectButton of the fragment that started it, until
        // that fragment is destroyed; then the next fragment to resume starts a new one.
        if(!timerStarted) {
            timerStarted = true;
            timer = new Timer();
            timer.scheduleAtFixedRate (
                    new TimerTask() {
                        public void run() {
                            // Timer ticks run on the timer's own thread, so each tick moves to the
                            // UI thread before touching views.
                            MainActivity.activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {


                                    ConnectivityManager cm = (ConnectivityManager) MainActivity.activity.getSystemService(Service.CONNECTIVITY_SERVICE);
                                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                                    if(activeNetwork != null) {
                                        // On a credential or balance error, the icon returns to
                                        // connect only if a user or pass is stored. Failover stops
                                        // by resetting nextIndex either way.
                                        if(MainActivity.connectionStatus.equals("Wrong User/Pass or Multiple users using same PIN") || MainActivity.connectionStatus.contains("internet balance")) {
                                            if (MainActivity.preferences.getString("user", "").equals("") && MainActivity.preferences.getString("pass", "").equals("")) {
                                                // no stored credentials: leave the button as it is
                                            }else{
                                                connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));
                                            }
                                            nextIndex = -1;
                                            return;
                                        }
                                        if(MainActivity.connectionStatus.equals("Not connected")) {
                                            // Because && binds tighter than ||, this reads as
                                            // (userDisconnected and some credential stored) or a
                                            // wrong-credentials status.
                                            if (userDisconnected && !(MainActivity.preferences.getString("user", "").equals("") && MainActivity.preferences.getString("pass", "").equals(""))||MainActivity.connectionStatus.equals("Wrong User/Pass or Multiple users using same PIN")) {
                                                userDisconnected = false;
                                                autoConnecting = false;
                                                connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));
                                            }else {
                                                // While the user has not disconnected and
                                                // autoConnecting is set, each Not connected tick
                                                // tries the next profile. With 3 profiles, nextIndex
                                                // goes -1, 0, 1, 2 over successive ticks. At 3 it
                                                // stops, resets to -1 and shows connect.
                                                if (!userDisconnected) {
                                                    if (autoConnecting) {
                                                        connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.disconnect));
                                                        // try the next profile in the list
                                                        new Handler().postDelayed(new Runnable() {
                                                            public void run() {
                                                                nextIndex++;
                                                                if (nextIndex < getListAdapter().getCount()) {
                                                                    selectedIndex = nextIndex;
                                                                    VpnProfile profile = (VpnProfile) getListAdapter().getItem(selectedIndex);
                                                                    connect(profile, true);
                                                                } else {
                                                                    autoConnecting = false;
                                                                    nextIndex = -1;
                                                                    connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));
                                                                }
                                                            }
                                                        }, 100);
                                                    }
                                                }
                                            }

                                            return;
                                        }


                                        // For any other status, an error string shows connect and
                                        // everything else shows disconnect.
                                        if(MainActivity.connectionStatus.contains("internet connection") || MainActivity.connectionStatus.contains("internet balance")||MainActivity.connectionStatus.equals("Wrong User/Pass or Multiple users using same PIN")) {
                                            connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));
                                        }else{
                                            connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.disconnect));
                                        }
                                    }
                                }
                            });
                        }
                    },
                    0,1000*5);
        }

        Collection<VpnProfile> allvpns = getProfileManager().getProfiles();


        // When no server data exists yet in this process, profiles are loaded after a 100 ms
        // delay.
        if(serverData == null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    new LoadProfilesTask(MainActivity.activity).execute();
                }
            }, 100);
        }else {
            // each server entry has seven fields
            if(allvpns.size()>=serverData.length/7&&profilesFetched){
                progressDialog.dismiss();
            }else {
                new LoadProfilesTask(MainActivity.activity).execute();
            }
        }
        // VpnService.prepare returns an intent when this app does not currently hold VPN consent.
        // A Connected status at that point is out of date, so the state is reset and the
        // management interface is told to disconnect.
        if(vpnService!=null&&vpnService.getManagement()!=null&&MainActivity.connectionStatus.equals("Connected")&&VpnService.prepare(MainActivity.activity)!=null){
            MainActivity.connectionStatus = "Not connected";
            userDisconnected = false;
            connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));
            autoConnecting = false;
            nextIndex = -1;
            vpnService.getManagement().disconnect();
        }

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the instance that owns the timer clears timerStarted, which lets the next fragment
        // to resume start a new timer.
        if (timer != null) {
            timer.cancel();
            timerStarted = false;
        }
        // The service is unbound only if onServiceConnected has already filled vpnService.
        if (vpnService != null) {
            MainActivity.activity.unbindService(serviceConnection);
        }
    }

    /**
     * onPreExecute shows the dialog and clears the profiles when reloadNeeded is set.
     * doInBackground builds serverData if it is missing, then decides on the UI thread whether to
     * import or finish.
     */
    public class LoadProfilesTask extends AsyncTask<Void, Void, Void> {
        private Activity activity;

        public LoadProfilesTask(Activity activity){
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                final Collection<VpnProfile> allvpns = getProfileManager().getProfiles();
                // Taken as a whole, this runs only when profiles are not yet fetched, serverData
                // is null, and either no profiles are stored or reloadNeeded is set.
                if (!profilesFetched && (allvpns.isEmpty() || serverData != null || reloadNeeded) && serverData == null) {
                    reloadNeeded = false;
                    applyCredentials = true;
                    String apiData = buildConfig(0);
                    SharedPreferences.Editor editor = MainActivity.preferences.edit();
                    editor.putString("apiData", apiData);
                    editor.commit();
                    // An empty config leaves nothing to import, so the fetch is marked done and
                    // the dialog closes without setting serverData.
                    if (apiData.length() > 0) {
                        // Tabs and line breaks become spaces before splitting on runs of
                        // whitespace. The trailing empty token is dropped by split, so the
                        // one-line config yields exactly 7 tokens.
                        serverData = apiData.replaceAll("[\\t\\n\\r]", " ").split("\\s+");
                    } else {
                        fetchDone = true;
                        profilesFetched = true;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                        return null;
                    }
                }
                // Adapter reads and dialog changes happen on the UI thread. allvpns is the
                // collection that was read before the fetch.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (serverData != null) {
                            // When fewer profiles are stored than there are servers, the file
                            // picker opens to import. For example, 0 stored against 1 server
                            // starts an import.
                            if (allvpns.size() < serverData.length / 7) {
                                startImport();
                                updateAllowed = false;
                            } else {
                                progressDialog.dismiss();
                                if (applyCredentials) {
                                    applyCredentials = false;
                                    // The loop indexes the adapter by ProfileManager's count, and
                                    // editProfile opens the editor once for each profile.
                                    for (int i = 0; i < allvpns.size(); i++) {
                                        VpnProfile profile = (VpnProfile) getListAdapter().getItem(i);
                                        profile.username = MainActivity.preferences.getString("user", "");
                                        profile.password = MainActivity.preferences.getString("pass", "");
                                        editProfile(profile);
                                    }
                                }
                                if (serverData != null) {
                                    // Only when nothing is fetched or done yet, the counts match
                                    // and no user is stored does this reload the list once and
                                    // mark the fetch complete.
                                    if (profilesFetched||fetchDone||allvpns.size()!=serverData.length/7||!MainActivity.preferences.getString("user", "").equals("")) {

                                    } else {
                                        fetchDone = true;
                                        reloadProfiles();
                                        profilesFetched = true;

                                    }
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                progressDialog.dismiss();
                System.out.println(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            // Clearing happens on the UI thread before the background work runs, and that work
            // then resets the flag.
            if(reloadNeeded){
                clearProfiles();
            }
        }
    }

    /**
     * Returns one newline-terminated line of seven space-separated fields, with the port taken
     * from MainActivity.serverPort.
     */
    public String buildConfig(int retry){
        String apiData="01-GER-234 GE 127.0.0.1 tcp "+MainActivity.serverPort+" 0.0.0.0 0";
        apiData=apiData+"\n";

        return apiData;
    }

    /**
     * Saves the profile and starts LaunchVPN with the profile UUID as the shortcut extra, while
     * the shared dialog is shown.
     */
    public class LaunchVpnTask extends AsyncTask<Void, Void, Void>{
        VpnProfile profile;
        Activity activity;

        public LaunchVpnTask(VpnProfile profile,Activity activity) {
            this.profile=profile;
            this.activity=activity;
        }


        @Override
        protected Void doInBackground(Void... voids) {
            getProfileManager().saveProfile(MainActivity.activity, profile);
            // Setting this is what lets the timer fail over to the next profile once the status
            // falls back to Not connected.
            autoConnecting = true;
            lastStatus = "";

            Intent intent = new Intent(MainActivity.activity, LaunchVPN.class);
            intent.putExtra("com.raltavo.shortcutProfileUUID", profile.getUUID().toString() ) ;
            intent.setAction(Intent.ACTION_MAIN);
            // The profile is saved first so that LaunchVPN finds the current settings when it
            // looks the profile up by UUID.
            startActivity(intent);


            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }
    }

    /**
     * With start true this starts a connection attempt; false tears the current one down. The
     * false path also binds the service, which is how vpnService gets filled for the retry
     * runnables, and it ends by reconnecting if pendingConnect was set.
     */
    final void connect(VpnProfile profile, boolean start){
        if (start) {
            // The start path only sets the waiting status here; the actual launch happens in
            // prepareConnect.
            MainActivity.connectionStatus = "Please wait...";
            prepareConnect(profile, start);
        }else {
            MainActivity.connectionStatus = "Not connected";

            Intent startService = new Intent(MainActivity.activity, OpenVPNService.class);
            startService.setAction("com.raltavo.START_SERVICE");
            // BIND_AUTO_CREATE creates the service if it is not running. Binding completes later,
            // so vpnService can still be null below on a first stop, which is why
            // ConnectClickListener keeps retrying.
            MainActivity.activity.bindService(startService, serviceConnection, Context.BIND_AUTO_CREATE);
            ProfileManager.markDisconnected(MainActivity.activity);
            if(vpnService!=null&&vpnService.getManagement()!=null){
                autoConnecting = false;
                nextIndex = -1;
                vpnService.getManagement().disconnect();
                connecting = false;
                connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));
                // A refresh that fetchServerData deferred during the connection is applied here on
                // the UI thread: the profiles are cleared and onResume reloads them.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        MainActivity.activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if(refreshPending){
                                    refreshPending = false;
                                    clearProfiles();
                                    onResume();
                                }
                                progressDialog.dismiss();
                            }
                        });
                    }
                }, 1);


            }
            // This runs whether or not a service was there to stop.
            if(pendingConnect){
                pendingConnect = false;
                connect(profile, true);
            }
        }
    }

    /**
     * When the location has changed, this stops the connection and refetches instead of
     * connecting. Otherwise it shows the dialog and launches the profile after a short delay.
     */
    private void prepareConnect(final VpnProfile profile, final boolean start){
        try{

            // The old value is read before the new location is written, so the comparison below
            // sees the previous setting.
            final String oldLocation = MainActivity.preferences.getString("locationParams","");
            SharedPreferences.Editor editor = MainActivity.preferences.edit();

            if(start&&MainActivity.pendingLocation.length()>0){
                editor.putString("locationParams", MainActivity.pendingLocation);
                editor.commit();

                // For example, stored "" with pending "x" stores "x", stops, refetches and then
                // reconnects randomly 2 s later. The next call, with "x" equal to the stored
                // value, connects normally.
                if(oldLocation.length() == 0 ||!MainActivity.pendingLocation.equals(oldLocation)){
                    progressDialog.dismiss();
                    connect(profile, false);
                    fetchServerData(false, true);
                    return;
                }
            }
            progressDialog.show();

            // The 10 ms delay lets the dialog appear before the credential writes and the task
            // start.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        applyUserCredentials();
                        MainActivity.connectionStatus = "Please wait...";
                        connecting=true;
                        new LaunchVpnTask(profile, MainActivity.activity).execute();
                    }catch (Exception e){
                        e.printStackTrace();
                        MainActivity.connectionStatus = "Not connected";
                        connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));
                        progressDialog.dismiss();
                    }

                }
            }, 10);



        }catch (Exception e){
            MainActivity.connectionStatus = "Not connected";
            connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));

        }
    }

    /**
     * Copies the stored user and pass into every profile and saves each. As above, the adapter and
     * ProfileManager must agree in size.
     */
    public void applyUserCredentials(){
        final Collection<VpnProfile> allvpns = getProfileManager().getProfiles();
        for(int i = 0; i< allvpns.size(); i++) {
            VpnProfile profile = (VpnProfile) getListAdapter().getItem(i);
            profile.username = MainActivity.preferences.getString("user", "");
            profile.password = MainActivity.preferences.getString("pass", "");
            getProfileManager().saveProfile(MainActivity.activity, profile);
        }
    }

    /**
     * Needs an active network. It switches to the disconnect icon at once, then 1 s later picks a
     * profile at random and starts it.
     */
    public void connectRandom(){

        try {
            ConnectivityManager cm = (ConnectivityManager) MainActivity.activity.getSystemService(Service.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if(activeNetwork != null) {
                connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.disconnect));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // pick a random profile other than the last one, unless only one exists
                        int selected = -1;
                        // Draws again until the pick differs from selectedIndex, unless there is a
                        // single entry; with 3 entries and selectedIndex 1 it yields 0 or 2. An
                        // empty list, such as a refresh whose import has not finished, only
                        // resets the icon.
                        if (getListAdapter().getCount() == 0) {
                            connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));
                            return;
                        }
                        do {
                            // A new Random is created for every draw.
                            selected = new Random().nextInt(getListAdapter().getCount());
                        }while(selected == selectedIndex&&getListAdapter().getCount()!=1);
                        selectedIndex = selected;
                        nextIndex = -1;
                        VpnProfile profile = (VpnProfile) getListAdapter().getItem(selectedIndex);
                        connect(profile, true);
                    }
                }, 1000);
            } else {
                MainActivity.connectionStatus = "No internet connection!";
                connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));
            }
        }catch (Exception e){
            connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));
        }
    }

    /**
     * With loading set, it only waits 3 s and then shows statusMessage. Otherwise it rebuilds
     * serverData and either defers the list refresh (while Connected) or clears, imports and
     * reloads. With reconnect set, connectRandom follows 2 s after the UI step.
     */
    public void fetchServerData(final boolean loading, final boolean reconnect){

        ConnectivityManager cm = (ConnectivityManager) MainActivity.activity.getSystemService(Service.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null) {
            progressDialog.show();
            profilesFetched = false;
            // Setting fetchDone here, together with clearing profilesFetched, keeps
            // LoadProfilesTask's final one-time reload branch from running.
            fetchDone=true;
            applyCredentials = true;
            FileSelect.lastSelection=-1;
            // The runnable goes to AsyncTask's shared serial background executor, so it never runs
            // on the UI thread.
            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {

                    if(loading){
                        statusMessage = "New server is updated. Please reconnect now.";
                        try {
                            Thread.sleep(3*1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }else{
                        statusMessage = "";
                        String apiData = buildConfig(0);
                        SharedPreferences.Editor editor = MainActivity.preferences.edit();
                        editor.putString("apiData", apiData);
                        editor.commit();
                        if(apiData.length()>0) {
                            serverData = apiData.replaceAll("[\\t\\n\\r]", " ").split("\\s+");
                            // While Connected, the list is left in place and refreshPending defers
                            // the change to the next disconnect.
                            if(MainActivity.connectionStatus.equals("Connected")){
                                refreshPending = true;
                            }else {

                                MainActivity.activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The picker's result comes later through requests 43 and
                                        // 231, so reloadProfiles here only shows the cleared list.
                                        clearProfiles();
                                        startImport();
                                        reloadProfiles();
                                    }
                                });

                            }
                        }else{
                            if(!MainActivity.connectionStatus.equals("Connected")){
                                MainActivity.activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        clearProfiles();
                                    }
                                });
                            }
                        }

                    }

                    // The dialog close, the toast and the optional reconnect always run on the UI
                    // thread, on every path through the fetch.
                    MainActivity.activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if(progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            if(statusMessage.length()>0){
                                Toast.makeText(MainActivity.activity, statusMessage, Toast.LENGTH_LONG).show();
                            }

                            if(reconnect) {

                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        connectRandom();
                                    }
                                }, 2000);
                            }
                        }
                    });


                }});
        } else {
            MainActivity.connectionStatus = "No internet connection!";
        }

    }

    /**
     * Removes the adapter's first profile from ProfileManager and rebuilds the adapter after each
     * removal, so item 0 always matches a profile that remains. The loop ends only when
     * ProfileManager's count reaches zero.
     */
    public void clearProfiles(){
        while(getProfileManager().getProfiles().size()>0){
            VpnProfile profile = (VpnProfile) getListAdapter().getItem(0);
            getProfileManager().removeProfile(MainActivity.activity,profile);
            reloadProfiles();
        }
    }

    /**
     * Null profiles and null names sort first, and otherwise String.compareTo applies. That
     * comparison is case-sensitive, so "Zed" sorts before "alpha".
     */
    static class ProfileNameComparator implements Comparator<VpnProfile>{

        @Override
        public int compare( VpnProfile lhs,
                            VpnProfile rhs) {
            if(lhs==rhs)
                return 0;
            else if(lhs==null)
                return -1;
            else if(rhs==null)
                return 1;
            else if(lhs.name==null)
                return -1;
            else if(rhs.name==null)
                return 1;
            else
                return  lhs.name.compareTo(rhs.name);
        }

    }

}
