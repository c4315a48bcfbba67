package com.raltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.raltavo.activities.ConfigConverter;
import com.raltavo.activities.FileSelect;
import com.raltavo.activities.VPNPreferences;
import com.raltavo.core.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    @Before
    public void setUp() throws Exception {
        AppHost.reset(false);
    }

    /** The profiles as a restarted process loads them from storage. */
    private static ProfileManager reloaded() throws Exception {
        AppHost.reset(false);
        return ProfileManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void importsAFilePickedInThePicker() throws Exception {
        AppHost.launch();
        AppHost.importFromPicker("berlin.ovpn", "client\n");
        assertEquals(Arrays.asList("berlin"), AppHost.names());
        assertEquals("client\n", reloaded().findByName("berlin").config);
    }

    @Test
    public void refusesAnUnreadableFile() throws Exception {
        Intent intent = new Intent("com.raltavo.IMPORT_PROFILE", Uri.parse("file:///missing/paris.ovpn"));
        Activity converter = Robolectric.buildActivity(ConfigConverter.class, intent).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(converter).getResultCode());
        assertEquals("Could not read the configuration file", ShadowToast.getTextOfLatestToast());
        assertEquals(0, reloaded().getProfiles().size());
    }

    @Test
    public void renamingAProfileSavesAndResorts() throws Exception {
        AppHost.store("b", "");
        AppHost.store("c", "");
        AppHost.launch();
        AppHost.clickRow(1);
        AppHost.run(VPNPreferences.class, AppHost.lastStarted(VPNPreferences.class), editor -> {
            ((EditText) editor.findViewById(R.id.profile_name)).setText("a");
            editor.findViewById(R.id.save).performClick();
        });
        assertEquals(Arrays.asList("a", "b"), AppHost.names());
        assertNotNull(reloaded().findByName("a"));
    }

    @Test
    public void removingAProfileDeletesIt() throws Exception {
        AppHost.store("b", "");
        AppHost.store("c", "");
        AppHost.launch();
        AppHost.clickRow(0);
        AppHost.run(VPNPreferences.class, AppHost.lastStarted(VPNPreferences.class),
                editor -> editor.findViewById(R.id.remove).performClick());
        assertEquals(Arrays.asList("b"), AppHost.names());
        assertNull(reloaded().findByName("c"));
    }

    @Test
    public void duplicatingAsksForAUniqueName() throws Exception {
        VpnProfile original = AppHost.store("b", "remote 127.0.0.1");
        AppHost.launch();
        AppHost.clickRow(0);
        AppHost.run(VPNPreferences.class, AppHost.lastStarted(VPNPreferences.class),
                editor -> editor.findViewById(R.id.duplicate).performClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Copy of b", ((EditText) shadowOf(dialog).getView()).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> AppHost.names().size() == 2, 5);
        VpnProfile copy = ProfileManager.getInstance(AppHost.main).findByName("Copy of b");
        assertEquals(original.config, copy.config);
        Intent editCopy = AppHost.lastStarted(VPNPreferences.class);
        assertEquals(copy.getUUID().toString(), editCopy.getStringExtra("com.raltavo.profileUUID"));

        AppHost.run(VPNPreferences.class, editCopy, editor -> editor.findViewById(R.id.duplicate).performClick());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("b");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter a unique profile name", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ProfileManager.getInstance(AppHost.main).getProfiles().size());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(AppHost.lastStarted(FileSelect.class));
    }
}
