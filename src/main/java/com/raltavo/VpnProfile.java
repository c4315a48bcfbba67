/*
 * A serializable value for one profile. ProfileManager stores it in a file named by its UUID. The
 * UUID is fixed at construction and is the key other classes use to find the profile.
 */
package com.raltavo;

import java.io.Serializable;
import java.util.UUID;

/** One VPN profile: its name, the credentials sent to the server and the imported config text. */
public class VpnProfile implements Serializable {
    /**
     * Fixed, so profile files written earlier still deserialize after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    public String name;
    public String username = "";
    public String password = "";
    /** The OpenVPN config file's text, run by OpenVPNService. */
    public String config = "";
    private UUID mUuid;

    public VpnProfile(String name) {
        this.name = name;
        mUuid = UUID.randomUUID();
    }

    /** A new profile with its own UUID and the given name; the other fields are copied. */
    public VpnProfile copy(String name) {
        VpnProfile copy = new VpnProfile(name);
        copy.username = username;
        copy.password = password;
        copy.config = config;
        return copy;
    }

    public UUID getUUID() {
        return mUuid;
    }

    @Override
    public String toString() {
        // AppHost.names reads list rows through String.valueOf, so each row shows this name.
        return name;
    }
}
