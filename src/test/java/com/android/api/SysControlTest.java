/*
 * Tests install, power and property calls of AndroidAPI against Robolectric's PackageInstaller,
 * AlarmManager, PowerManager and SystemProperties shadows. Timed reboot and shutdown go through
 * the AlarmManager, so firing the scheduled alarm and idling the main looper is what performs the
 * reboot here.
 */
package com.android.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;

import com.android.api.sysctrl.SysControlManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class SysControlTest {
    private Application app;
    private AndroidAPI api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = TestApi.create();
    }

    @Test
    public void installCommitsASessionAndUninstallIsSent() throws Exception {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // A missing file opens no install session.
        api.sysctrl_installApk("/no/such.apk");
        assertTrue(installer.getAllSessions().isEmpty());
        File apk = File.createTempFile("app", ".apk");
        // A small file on disk is enough for a session to be created.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        api.sysctrl_installApk(apk.getPath());
        assertEquals(1, installer.getAllSessions().size());
        api.sysctrl_uninstallApk("com.example.gone");
        // Uninstall registers a status receiver for the package name.
        assertNotNull(shadowOf(installer).getLastUninstalledStatusReceiver("com.example.gone"));
    }

    @Test
    public void rebootAndShutdownNowAndAtATime() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        api.sysctrl_shutdownNow();
        Intent shutdown = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.internal.intent.action.REQUEST_SHUTDOWN", shutdown.getAction());
        // Read with default true, so false shows that the request asks for no confirmation.
        assertFalse(shutdown.getBooleanExtra("android.intent.extra.KEY_CONFIRM", true));

        // With the flag true, no alarm is scheduled.
        api.sysctrl_reboot("2099-01-02 03:04:05", true);
        // A time that does not match TIMER_FORMAT schedules nothing either.
        api.sysctrl_reboot("tomorrow", false);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        api.sysctrl_reboot("2099-01-02 03:04:05", false);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger is the given local time parsed with TIMER_FORMAT.
        assertEquals(new SimpleDateFormat(SysControlManager.TIMER_FORMAT).parse("2099-01-02 03:04:05").getTime(),
                alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        // The alarm is delivered on the main looper; idling it performs the reboot.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
        api.sysctrl_shutdown("2099-01-03 00:00:00", false);
        api.sysctrl_cancelReboot();
        api.sysctrl_cancelShutdown();
        // The two cancel calls together leave no alarm scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void powerOnFailsWithoutRtcNode() {
        // The checks below rely on the RTC class directory being absent.
        assertFalse(new File("/sys/class/rtc").exists());
        SysControlManager sysControl = new SysControlManager(app);
        assertNotEquals(0, sysControl.powerOn("2099-01-02 03:04:05", true));
        assertNotEquals(0, sysControl.powerOn(null, false));
        // An unparseable time returns exactly -1, while the other failures only need to be
        // non-zero.
        assertEquals(-1, sysControl.powerOn("soon", true));
    }

    @Test
    public void launcherAndKeepAlivePropertiesReadBack() {
        // The package name is trimmed before it is stored.
        assertTrue(api.sysctrl_setFakeLauncherPackage(" com.example.home "));
        assertEquals("com.example.home", SystemProperties.get("persist.fake.launcher.name"));
        ComponentName main = new ComponentName("com.example.kiosk", "com.example.kiosk.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // Gives the package an activity with a MAIN/LAUNCHER filter, whose component the
        // keep-alive call stores.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // A blank name is rejected.
        assertFalse(api.sysctrl_setKeepAlivePackage(app, " "));
        assertTrue(api.sysctrl_setKeepAlivePackage(app, "com.example.kiosk"));
        // Stored as package/class of that activity.
        assertEquals("com.example.kiosk/com.example.kiosk.Main", SystemProperties.get("persist.keep.alive.name"));
    }
}
