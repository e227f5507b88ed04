package com.android.api.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.api.sysctrl.SysControlManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Timed power on/off entries, kept in SQLite in the order they were created. start() arms the
 * next power-off as a shutdown alarm and the next power-on as the RTC wake alarm, through
 * SysControlManager.
 */
public class AlarmControlManager {
    public static final String ACTIVE = "1";
    private static final String TABLE = "alarm_power";
    private static final String[] COLUMNS = {"_id", "year", "month", "day", "on_hour", "on_minute",
            "on_second", "off_hour", "off_minute", "off_second", "on_am_pm", "off_am_pm", "active"};

    private final SQLiteOpenHelper mDbHelper;
    private final SysControlManager mSysControlManager;

    public AlarmControlManager(Context context) {
        mSysControlManager = new SysControlManager(context);
        mDbHelper = new SQLiteOpenHelper(context, "spirit_alarm.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + String.join(" TEXT, ", Arrays.copyOfRange(COLUMNS, 1, COLUMNS.length)) + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Version 1 is the only schema so far.
            }
        };
    }

    /**
     * Arms the earliest future power-off and power-on of the active entries; with none left, the
     * one armed before is cancelled.
     */
    public void start() {
        long now = System.currentTimeMillis();
        Calendar nextOn = null;
        Calendar nextOff = null;
        for (SpiritAlarmItem item : getAlarmPowerList()) {
            if (ACTIVE.equals(item.active)) {
                nextOn = earliestAfter(now, nextOn, timeOf(item, item.onHour, item.onMinute, item.onSecond, item.onAmPm));
                nextOff = earliestAfter(now, nextOff,
                        timeOf(item, item.offHour, item.offMinute, item.offSecond, item.offAmPm));
            }
        }
        if (nextOff == null) {
            mSysControlManager.cancelShutdown();
        } else {
            mSysControlManager.shutdown(format(nextOff), false);
        }
        if (nextOn == null) {
            mSysControlManager.powerOn(null, false);
        } else {
            setSpiritAlarmWithDay(nextOn.get(Calendar.DAY_OF_MONTH), nextOn.get(Calendar.HOUR_OF_DAY),
                    nextOn.get(Calendar.MINUTE));
        }
    }

    /**
     * Deletes every entry and cancels the power-off and power-on that start() armed.
     */
    public void removeAllalarmPower() {
        mDbHelper.getWritableDatabase().delete(TABLE, null, null);
        mSysControlManager.cancelShutdown();
        mSysControlManager.powerOn(null, false);
    }

    /**
     * Sets the RTC wake alarm to the next time this day of the month comes at hour:minute, this
     * month or the next. Returns the status of SysControlManager.powerOn.
     */
    public int setSpiritAlarmWithDay(int day, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.DAY_OF_MONTH, day);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() <= System.currentTimeMillis()) {
            at.add(Calendar.MONTH, 1);
        }
        return mSysControlManager.powerOn(format(at), true);
    }

    public void creatOneAlarmPower(String year, String month, String day, String on_hour, String on_minute,
                                   String on_second, String off_hour, String off_minute, String off_second,
                                   String on_am_pm, String off_am_pm) {
        String[] values = {year, month, day, on_hour, on_minute, on_second, off_hour, off_minute, off_second,
                on_am_pm, off_am_pm, ACTIVE};
        ContentValues row = new ContentValues();
        for (int i = 0; i < values.length; i++) {
            row.put(COLUMNS[i + 1], values[i]);
        }
        mDbHelper.getWritableDatabase().insert(TABLE, null, row);
    }

    /**
     * @param position index in getAlarmPowerList()
     * @param active   ACTIVE ("1") to take part in start(), anything else not to
     */
    public void updateAlarmPowerActive(int position, String active) {
        ContentValues row = new ContentValues();
        row.put("active", active);
        mDbHelper.getWritableDatabase().update(TABLE, row, "_id = ?",
                new String[]{String.valueOf(getAlarmPowerList().get(position).id)});
    }

    public List<SpiritAlarmItem> getAlarmPowerList() {
        List<SpiritAlarmItem> items = new ArrayList<>();
        try (Cursor c = mDbHelper.getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                items.add(new SpiritAlarmItem(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8),
                        c.getString(9), c.getString(10), c.getString(11), c.getString(12)));
            }
        }
        return items;
    }

    private static Calendar earliestAfter(long now, Calendar best, Calendar candidate) {
        if (candidate.getTimeInMillis() <= now || (best != null && !candidate.before(best))) {
            return best;
        }
        return candidate;
    }

    // "AM"/"PM" turn a 1-12 hour into 0-23.
    private static Calendar timeOf(SpiritAlarmItem item, String hour, String minute, String second, String amPm) {
        int h = Integer.parseInt(hour);
        if ("AM".equalsIgnoreCase(amPm)) {
            h %= 12;
        } else if ("PM".equalsIgnoreCase(amPm)) {
            h = h % 12 + 12;
        }
        Calendar at = Calendar.getInstance();
        at.clear();
        at.set(Integer.parseInt(item.year), Integer.parseInt(item.month) - 1, Integer.parseInt(item.day), h,
                Integer.parseInt(minute), Integer.parseInt(second));
        return at;
    }

    private static String format(Calendar at) {
        return new SimpleDateFormat(SysControlManager.TIMER_FORMAT, Locale.US).format(at.getTime());
    }
}
