package com.android.api.alarm;

/**
 * One timed power entry: a date, a power-on and a power-off time (hours 1-12 with "AM"/"PM", or
 * 0-23 with any other am/pm text), and the active flag, AlarmControlManager.ACTIVE when active.
 * Values are the Strings they were given; id is the entry's row.
 */
public class SpiritAlarmItem {
    public final long id;
    public final String year;
    public final String month;
    public final String day;
    public final String onHour;
    public final String onMinute;
    public final String onSecond;
    public final String offHour;
    public final String offMinute;
    public final String offSecond;
    public final String onAmPm;
    public final String offAmPm;
    public final String active;

    public SpiritAlarmItem(long id, String year, String month, String day, String onHour, String onMinute,
                           String onSecond, String offHour, String offMinute, String offSecond,
                           String onAmPm, String offAmPm, String active) {
        this.id = id;
        this.year = year;
        this.month = month;
        this.day = day;
        this.onHour = onHour;
        this.onMinute = onMinute;
        this.onSecond = onSecond;
        this.offHour = offHour;
        this.offMinute = offMinute;
        this.offSecond = offSecond;
        this.onAmPm = onAmPm;
        this.offAmPm = offAmPm;
        this.active = active;
    }
}
