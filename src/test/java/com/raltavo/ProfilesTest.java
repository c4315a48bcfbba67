/*
 * Exercises profile management through the UI: importing via the picker or an import intent, and
 * renaming, removing and duplicating from the preferences screen. Each test starts from a reset
 * without a server. The helpers chain one step into the next by returning the preferences intent
 * that was last started. Checks compare the list's names with what a fresh load of the stored
 * profiles holds, so shown and saved state must agree.
 */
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    @Before
    public void setUp() throws Exception {
        AppHost.reset(false);
    }

    /** Imports b.ovpn; when the list shows again, the new profile's preferences open. */
    private static Intent importAndEdit() throws Exception {
        AppHost.launch();
        AppHost.importFromPicker("b.ovpn", "client\n");
        return AppHost.lastStarted(VPNPreferences.class);
    }

    /** Duplicates the profile of the open preferences and returns the preferences of the copy. */
    private static Intent duplicate(Intent preferences) throws Exception {
        AppHost.run(VPNPreferences.class, preferences, editor -> editor.findViewById(R.id.duplicate).performClick());
        // Confirming with the prefilled name makes the copy "Copy of " plus the original's name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return AppHost.lastStarted(VPNPreferences.class);
    }

    @Test
    public void importsAFilePickedInThePicker() throws Exception {
        AppHost.launch();
        AppHost.importFromPicker("berlin.ovpn", "client\n");
        assertEquals(Arrays.asList("berlin"), AppHost.names());
        // Reading the profiles back shows the picked file's text was saved byte for byte.
        assertEquals("client\n", AppHost.reloadedProfiles().findByName("berlin").config);
    }

    @Test
    public void refusesAnUnreadableFile() throws Exception {
        // A file URI with nothing behind it makes ConfigConverter fail to read it, so it must
        // cancel, show the toast and save no profile.
        Intent intent = new Intent("com.raltavo.IMPORT_PROFILE", Uri.parse("file:///missing/paris.ovpn"));
        Activity converter = Robolectric.buildActivity(ConfigConverter.class, intent).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(converter).getResultCode());
        assertEquals("Could not read the configuration file", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppHost.reloadedProfiles().getProfiles().size());
    }

    @Test
    public void renamingAProfileSavesAndResorts() throws Exception {
        // The copy "Copy of b" is renamed to "a"; the expected list then shows "a" before "b" and
        // no copy name, so saving must both rename and re-sort.
        AppHost.run(VPNPreferences.class, duplicate(importAndEdit()), editor -> {
            ((EditText) editor.findViewById(R.id.profile_name)).setText("a");
            editor.findViewById(R.id.save).performClick();
        });
        assertEquals(Arrays.asList("a", "b"), AppHost.names());
        assertNotNull(AppHost.reloadedProfiles().findByName("a"));
    }

    @Test
    public void removingAProfileDeletesIt() throws Exception {
        Intent editCopy = duplicate(importAndEdit());
        // After a rotation the list holds two rows; a third is appended, then removed.
        AppHost.recreate();
        // Duplicating the copy yields "Copy of Copy of b", whose preferences open and whose remove
        // button is tapped.
        AppHost.run(VPNPreferences.class, duplicate(editCopy), editor -> editor.findViewById(R.id.remove).performClick());
        // Lets 0.2 of simulated time pass so the removal shows in the list before the names are
        // checked.
        AppHost.runFor(0.2);
        assertEquals(Arrays.asList("Copy of b", "b"), AppHost.names());
        assertNull(AppHost.reloadedProfiles().findByName("Copy of Copy of b"));
    }

    @Test
    public void duplicatingAsksForAUniqueName() throws Exception {
        AppHost.run(VPNPreferences.class, importAndEdit(), editor -> editor.findViewById(R.id.duplicate).performClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's name field is prefilled from the original profile's name.
        assertEquals("Copy of b", ((EditText) shadowOf(dialog).getView()).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The copy appears later rather than at once, so the test waits up to 5 for a second row.
        AppHost.waitFor(() -> AppHost.names().size() == 2, 5);
        VpnProfile copy = ProfileManager.getInstance(AppHost.main).findByName("Copy of b");
        assertEquals("client\n", copy.config);
        Intent editCopy = AppHost.lastStarted(VPNPreferences.class);
        // The editor opened after duplicating must carry the copy's UUID, so it edits the copy and
        // not the source.
        assertEquals(copy.getUUID().toString(), editCopy.getStringExtra("com.raltavo.profileUUID"));

        AppHost.run(VPNPreferences.class, editCopy, editor -> editor.findViewById(R.id.duplicate).performClick());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("b");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work, so the refusal toast exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter a unique profile name", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ProfileManager.getInstance(AppHost.main).getProfiles().size());
        // The neutral button leads to FileSelect instead of saving a copy.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(AppHost.lastStarted(FileSelect.class));
    }
}
