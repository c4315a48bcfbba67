/*
 * Holds one process-wide flag for the profile list.
 */
package com.raltavo.core;

import android.app.Application;

public class ICSOpenVPNApplication extends Application {
    /** When set, ProfileListFragment.onResume skips all its refresh work. */
    public static boolean skipResume = false;
}
