/*
 * Checks what launching shows: stored profiles listed once each in name order, and the picker
 * opened when no profile is stored.
 */
package com.raltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raltavo.activities.FileSelect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        AppHost.reset(false);
    }

    @Test
    public void showsStoredProfilesSortedByNameOnceEach() {
        AppHost.store("b", "");
        AppHost.store("a", "");
        // Storing "a" twice plus a null name checks that duplicates collapse to one row and that
        // null sorts first.
        AppHost.store("a", "");
        AppHost.store(null, "");
        AppHost.launch();
        assertEquals(Arrays.asList(null, "a", "b"), AppHost.names());
        // With nothing connecting, the button shows the connect icon.
        assertTrue(AppHost.showsIcon(R.drawable.connect));
    }

    @Test
    public void firstResumeWithoutProfilesOpensThePicker() throws Exception {
        AppHost.launch();
        assertNotNull(AppHost.lastStarted(FileSelect.class));
        assertEquals(7, com.raltavo.fragments.ProfileListFragment.serverData.length);
    }
}
