package com.android.api.display;

import android.content.ContentResolver;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import com.android.api.util.Util;

import java.io.File;
import java.io.IOException;

/**
 * Screen size, nav bar, rotation, brightness and backlight. The nav bar state lives in
 * Settings.System under the keys below, which the board's SystemUI observes; writing
 * Settings.System needs WRITE_SETTINGS, the nav bar keys a system app.
 */
public class DisplayControlManager {
    public static final String NAV_BAR_ENABLED = "nav_bar_enabled";
    public static final String NAV_BAR_SHOW = "nav_bar_show";
    public static final String NAV_BAR_SLIDE_SHOW = "nav_bar_slide_show";
    private static final String BACKLIGHT_DIR = "/sys/class/backlight";
    // bl_power values from the kernel's framebuffer blanking levels
    private static final int BL_POWER_ON = 0;
    private static final int BL_POWER_OFF = 4;

    private final Context mContext;
    private final ContentResolver mResolver;

    public DisplayControlManager(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
    }

    public int getWindowWidth() {
        return realMetrics().widthPixels;
    }

    public int getWindowHeight() {
        return realMetrics().heightPixels;
    }

    public boolean getNavBar() {
        return Settings.System.getInt(mResolver, NAV_BAR_ENABLED, 1) == 1;
    }

    public void setNavBar(Boolean enable) {
        Settings.System.putInt(mResolver, NAV_BAR_ENABLED, enable ? 1 : 0);
    }

    /**
     * @param show_or_hide true shows the nav bar, false hides it
     */
    public void hideNavBar(Boolean show_or_hide) {
        Settings.System.putInt(mResolver, NAV_BAR_SHOW, show_or_hide ? 1 : 0);
    }

    public void setNavBarSlideShow(Boolean enable) {
        Settings.System.putInt(mResolver, NAV_BAR_SLIDE_SHOW, enable ? 1 : 0);
    }

    public int getScreenRotation() {
        return Settings.System.getInt(mResolver, Settings.System.USER_ROTATION, 0) * 90;
    }

    /**
     * Turns auto-rotate off and fixes the screen at 0, 90, 180 or 270 degrees, then copies the
     * boot logo for that angle. Returns 0, or -1 for any other angle or a refused write.
     */
    public int setScreenRotation(int angle) {
        if (angle < 0 || angle > 270 || angle % 90 != 0) {
            return -1;
        }
        if (!Settings.System.putInt(mResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
                || !Settings.System.putInt(mResolver, Settings.System.USER_ROTATION, angle / 90)) {
            return -1;
        }
        Util.copyNKLogo(angle);
        return 0;
    }

    public int getScreenBrightness() {
        return Settings.System.getInt(mResolver, Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    /**
     * @param brightness 0..255, set in manual mode
     */
    public void setScreenBrightness(int brightness) {
        Settings.System.putInt(mResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(mResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    /**
     * 1 when the backlight is on, 0 when off, -1 when the board has no backlight node.
     */
    public int getScreenBacklight() {
        try {
            return Util.loadFileAsString(backlightNode()).trim().equals(String.valueOf(BL_POWER_ON)) ? 1 : 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public int screenBacklightOn() {
        return Util.execRootCmdSilent("echo " + BL_POWER_ON + " > " + backlightNode());
    }

    public int screenBacklightOff() {
        return Util.execRootCmdSilent("echo " + BL_POWER_OFF + " > " + backlightNode());
    }

    private DisplayMetrics realMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        mContext.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
        return metrics;
    }

    // bl_power of the first panel
    private static String backlightNode() {
        File[] panels = new File(BACKLIGHT_DIR).listFiles();
        return (panels == null || panels.length == 0 ? BACKLIGHT_DIR : panels[0].getPath()) + "/bl_power";
    }
}
