package com.raltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
        AppHost.store("a", "");
        AppHost.launch();
        assertEquals(Arrays.asList("a", "b"), AppHost.names());
    }

    @Test
    public void firstResumeWithoutProfilesOpensThePicker() throws Exception {
        AppHost.launch();
        assertNotNull(AppHost.nextStarted(FileSelect.class));
        assertEquals(7, com.raltavo.fragments.ProfileListFragment.serverData.length);
    }
}
