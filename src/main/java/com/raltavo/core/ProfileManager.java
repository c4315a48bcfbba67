/*
 * Keeps the profiles in a map keyed by UUID string, which getInstance creates and fills on first
 * use. Saving takes two steps: saveProfile writes the profile's file, and configure writes the set
 * of keys. load reads back only files whose keys are in that set.
 */
package com.raltavo.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltavo.VpnProfile;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Holds the profiles of this process, loaded from the app's storage on first use. Each profile is
 * a serialized file named by its UUID; the list of UUIDs is kept in the "VPNList" preferences.
 */
public class ProfileManager {
    private static final String LAST_CONNECTED = "lastConnectedProfile";
    private static final String PREFS = "VPNList";
    private static final String LIST_KEY = "vpnlist";

    private static ProfileManager instance;
    private final HashMap<String, VpnProfile> profiles = new HashMap<String, VpnProfile>();

    /**
     * Synchronized so that concurrent first calls create and load one instance; the Context
     * matters only to that first load.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.load(context);
        }
        return instance;
    }

    private void load(Context context) {
        // A missing set loads nothing. An unreadable file is logged and skipped, so that profile
        // is absent while its UUID stays in the stored list.
        for (String uuid : prefs(context).getStringSet(LIST_KEY, new HashSet<String>())) {
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                profiles.put(uuid, (VpnProfile) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Collection<VpnProfile> getProfiles() {
        // A live view of the map: later adds and removes show through it.
        return profiles.values();
    }

    public VpnProfile findByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            // Returns the first match; with duplicate names, which one wins depends on map order.
            if (profile.name != null && profile.name.equals(name))
                return profile;
        }
        return null;
    }

    public void addProfile(VpnProfile profile) {
        // An entry with the same UUID is replaced.
        profiles.put(profile.getUUID().toString(), profile);
    }

    /** Persists the list of profiles. */
    public void configure(Context context) {
        prefs(context).edit()
                .putStringSet(LIST_KEY, new HashSet<String>(profiles.keySet())).commit();
    }

    public void saveProfile(Context context, VpnProfile profile) {
        // The name is the UUID plus .vp, the same name load opens.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(profile.getUUID() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUID().toString());
        context.deleteFile(profile.getUUID() + ".vp");
        // Rewriting the list stops a later load from trying the deleted file.
        configure(context);
    }

    public static VpnProfile getProfileByUuid(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    /** Remembers the profile that LaunchVPN connects. */
    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(LAST_CONNECTED, profile.getUUID().toString()).commit();
    }

    /** Forgets the profile that LaunchVPN remembered as connected last. */
    public static void markDisconnected(Context context) {
        prefs(context).edit().remove(LAST_CONNECTED).commit();
    }
}
