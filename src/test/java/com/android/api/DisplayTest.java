/*
 * Tests the display calls of AndroidAPI through Robolectric's shadow display and Settings.System:
 * real screen size, nav bar flag, rotation, brightness and the missing backlight node.
 */
package com.android.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.android.api.display.DisplayControlManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    private AndroidAPI api;

    @Before
    public void setUp() throws Exception {
        api = TestApi.create();
    }

    @Test
    public void windowSizeIsTheDisplaysRealSize() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(1920);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(1080);
        // Width and height are the real size set on the shadow display.
        assertEquals(1920, api.display_getWindowWidth());
        assertEquals(1080, api.display_getWindowHeight());
    }

    @Test
    public void navBarReadsBackWhatWasSet() {
        // The nav bar reads as shown until changed.
        assertTrue(api.display_getNavBar());
        api.display_setNavBar(false);
        assertFalse(api.display_getNavBar());
        api.display_hideNavBar(false);
        // Read with default 1, so a 0 proves that hideNavBar(false) wrote the setting.
        assertEquals(0, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
                DisplayControlManager.NAV_BAR_SHOW, 1));
    }

    @Test
    public void rotationTakesRightAnglesOnlyAndBrightnessReadsBack() {
        assertEquals(0, api.display_setScreenRotation(270));
        // Only right angles below 360 are accepted; other values return -1.
        assertEquals(-1, api.display_setScreenRotation(45));
        assertEquals(-1, api.display_setScreenRotation(360));
        // Rejected calls leave the last accepted rotation in place.
        assertEquals(270, api.display_getScreenRotation());
        api.display_setScreenBrightness(77);
        assertEquals(77, api.display_getScreenBrightness());
    }

    @Test
    public void backlightFailsWithoutBacklightNode() {
        assertFalse(new File("/sys/class/backlight").exists());
        assertNotEquals(0, api.display_screenBacklightOff());
        assertNotEquals(0, api.display_screenBacklightOn());
        // Each of the three backlight calls fails without the node, and the getter returns -1.
        assertEquals(-1, api.display_getScreenBacklight());
    }
}
