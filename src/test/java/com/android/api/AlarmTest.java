/*
 * Checks the power-schedule entries of AndroidAPI under Robolectric, reading armed alarms back
 * through the shadow AlarmManager. setUp adds three entries in a fixed order, so list indexes 0, 1
 * and 2 are the 2099, 2098 and 2000 entries in every test. Arguments follow the order year, month,
 * day, on hour, minute, second, off hour, minute, second, on AM/PM, off AM/PM.
 */
package com.android.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.android.api.alarm.AlarmControlManager;
import com.android.api.alarm.SpiritAlarmItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private AndroidAPI api;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        api = TestApi.create();
        alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        // Off hour 11 with PM, read back later as 23:15:20.
        api.alarm_creatOneAlarmPower("2099", "3", "10", "7", "30", "0", "11", "15", "20", "AM", "PM");
        api.alarm_creatOneAlarmPower("2098", "12", "31", "6", "0", "0", "22", "45", "0", "", "");
        // This entry lies in the past, so alarm_start does not arm it, as the start test shows.
        api.alarm_creatOneAlarmPower("2000", "1", "1", "6", "0", "0", "22", "0", "0", "", "");
    }

    @Test
    public void entriesReadBackInOrderAndToggle() {
        SpiritAlarmItem first = api.alarm_getAlarmPowerList().get(0);
        // A new entry reads back exactly as given, plus an active flag of "1".
        assertArrayEquals(new String[]{"2099", "3", "10", "7", "30", "0", "11", "15", "20", "AM", "PM", "1"},
                new String[]{first.year, first.month, first.day, first.onHour, first.onMinute, first.onSecond,
                        first.offHour, first.offMinute, first.offSecond, first.onAmPm, first.offAmPm, first.active});
        assertEquals("2098", api.alarm_getAlarmPowerList().get(1).year);
        // Toggles by list index; the other entries keep their flag.
        api.alarm_updateAlarmPowerActive(1, "0");
        assertEquals("0", api.alarm_getAlarmPowerList().get(1).active);
        assertEquals("1", api.alarm_getAlarmPowerList().get(0).active);
    }

    @Test
    public void startArmsNextPowerOffOfActiveEntries() {
        api.alarm_start();
        // Of the active future entries the earliest off time wins: 2098-12-31 22:45:00, with
        // GregorianCalendar months counted from 0, so 11 is December.
        assertEquals(new GregorianCalendar(2098, 11, 31, 22, 45, 0).getTimeInMillis(),
                alarms.peekNextScheduledAlarm().getTriggerAtMs());
        api.alarm_updateAlarmPowerActive(1, "0");
        api.alarm_start();
        // Still one alarm: the new start replaces the one armed before.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The next candidate is March 10, 2099 (month 2), with 11 PM turned into hour 23.
        assertEquals(new GregorianCalendar(2099, 2, 10, 23, 15, 20).getTimeInMillis(),
                alarms.peekNextScheduledAlarm().getTriggerAtMs());
        api.alarm_updateAlarmPowerActive(0, "0");
        api.alarm_start();
        // Only the 2000 entry stays active, and its time is past, so nothing is armed.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void removeAllEmptiesListAndCancelsAlarm() {
        api.alarm_start();
        api.alarm_removeAllalarmPower();
        assertTrue(api.alarm_getAlarmPowerList().isEmpty());
        // Removing all entries also cancels the armed alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void rtcWakeAlarmFailsWithoutRtcNode() {
        // With no RTC node on this machine, the wake call is expected to return a non-zero result.
        assertNotEquals(0, new AlarmControlManager(RuntimeEnvironment.getApplication()).setSpiritAlarmWithDay(15, 6, 30));
    }
}
