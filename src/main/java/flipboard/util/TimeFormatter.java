/*
 * Turns epoch-millisecond times into display strings relative to now. formatElapsed gives compact
 * or full "minutes, hours, days" wording. formatTimeAgo goes from "just now" through relative
 * wording to weekday and date formats. formatSmartTime picks one of the two by how many calendar
 * days have passed. Calendar days are counted between local Julian days, not in 24-hour blocks.
 */
package flipboard.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import flipboard.app.R;
import flipboard.toolbox.StringUtil;

/**
 * Utility methods for formatting and comparing time instants.
 */
public final class TimeFormatter {

    /**
     * Returns a human-readable date string including the year, formatted according to the user's locale.
     * See {@link android.text.format.DateUtils#formatDateTime(android.content.Context, long, int)} for format details.
     *
     * @param context The context is used to access application resources
     * @param millis The date and time to format, represented as unix epoch millis
     */
    public static CharSequence formatDate(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Uses minutes under one hour, hours under 24 hours, and calendar days after that. compact
     * selects the short formats.
     */
    public static CharSequence formatElapsed(Context context, long millis, boolean compact) {
        // Indexes 0 to 2 are the counted formats for minutes, hours and days, and indexes 3 to 5
        // are for a single unit. In the compact set the single-unit slots reuse the counted
        // formats and are filled with 1.
        final int[] stringIds = {
                R.string.n_m_format,
                R.string.n_h_format,
                R.string.n_d_format,
                R.string.n_m_format,
                R.string.n_h_format,
                R.string.n_d_format,
        };
        final int[] stringIdsFull = {
                R.string.n_mins_format,
                R.string.n_hours_format,
                R.string.n_days_format,
                R.string._1_min,
                R.string._1_hour,
                R.string._1_day,
        };
        // The full set has fixed texts in slots 3 to 5, so those are used without formatting.
        int[] ids = compact ? stringIds : stringIdsFull;

        long now = System.currentTimeMillis();
        long elapsedMillis = now - millis;
        // Integer division truncates. For example, 119 seconds gives 1 minute and 119 minutes
        // gives 1 hour.
        long elapsedMinutes = elapsedMillis / (60 * 1000);
        long elapsedHours = elapsedMillis / (60 * 60 * 1000);

        Time timeOfEvent = new Time();
        timeOfEvent.set(millis);
        Time timeOfNow = new Time();
        timeOfNow.set(now);
        // Each day number uses its own moment's UTC offset. A time at 23:50 read at 00:10 the next
        // day is therefore one day apart, though only 20 minutes have passed.
        int julianDayOfEvent = Time.getJulianDay(millis, timeOfEvent.gmtoff);
        int julianDayOfNow = Time.getJulianDay(now, timeOfNow.gmtoff);
        long elapsedDays = julianDayOfNow - julianDayOfEvent;

        String when;
        // Covers anything under 120000 ms, including times in the future, where elapsed is
        // negative.
        if (elapsedMinutes <= 1) {
            when = context.getString(ids[3]);
            if (compact) {
                when = StringUtil.format(when, 1);
            }
        } else if (elapsedHours < 1) {
            when = context.getString(ids[0]);
            when = StringUtil.format(when, elapsedMinutes);
        } else if (elapsedHours < 24) {
            // Exactly one hour means 60 to 119 minutes have passed.
            if (elapsedHours == 1) {
                when = context.getString(ids[4]);
                if (compact) {
                    when = StringUtil.format(when, elapsedHours);
                }
            } else {
                when = context.getString(ids[1]);
                when = StringUtil.format(when, elapsedHours);
            }
        } else {
            // From 24 hours on, calendar days are used. For example, 30 hours across one midnight
            // gives 1, and across two midnights gives 2.
            if (elapsedDays == 1) {
                when = context.getString(ids[5]);
                if (compact) {
                    when = StringUtil.format(when, elapsedDays);
                }
            } else {
                when = context.getString(ids[2]);
                when = StringUtil.format(when, elapsedDays);
            }
        }
        return when;
    }

    /**
     * Goes from "just now" through minutes, hours, "yesterday" and the weekday to an abbreviated
     * date.
     */
    public static CharSequence formatTimeAgo(Context context, long millis) {
        long now = System.currentTimeMillis();
        long timeSinceUpdate = now - millis;
        long minutesSinceUpdate = timeSinceUpdate / (1000 * 60);
        long hoursSinceUpdate = timeSinceUpdate / (1000 * 60 * 60);
        Time updateTime = new Time();
        updateTime.set(millis);
        Time todayTime = new Time();
        todayTime.set(now);
        int updateDate = Time.getJulianDay(millis, updateTime.gmtoff);
        int todayDate = Time.getJulianDay(now, todayTime.gmtoff);
        final long daysSinceUpdate = todayDate - updateDate;

        String updated;

        // Anything under five minutes, including future times, reads "just now".
        if (timeSinceUpdate < 5 * 60 * 1000) {
            updated = context.getString(R.string.just_now);
        } else if (minutesSinceUpdate < 60) {
            if (minutesSinceUpdate == 1) {
                updated = context.getString(R.string._1_minute_ago);
            } else {
                String format = context.getString(R.string.n_minutes_ago_format);
                updated = StringUtil.format(format, minutesSinceUpdate);
            }
        } else if (daysSinceUpdate == 0) {   // updated today
            // hoursSinceUpdate is truncated, so 1 covers 60 to 119 minutes since the update.
            if (hoursSinceUpdate == 1) {
                updated = context.getString(R.string._1_hour_ago);
            } else {
                String format = context.getString(R.string.n_hours_ago_format);
                updated = StringUtil.format(format, hoursSinceUpdate);
            }
        } else if (daysSinceUpdate == 1) {  // updated yesterday
            updated = context.getString(R.string.yesterday);
        } else if (daysSinceUpdate < 7) {
            // Two to six calendar days back, only the weekday name is shown.
            updated = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_WEEKDAY);
        } else if (daysSinceUpdate < 365) {
            // Under 365 days the abbreviated date is shown without the year.
            updated = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR);
        } else {
            // From 365 days on, FORMAT_NO_YEAR is dropped, so DateUtils decides whether the year
            // is shown.
            updated = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_ABBREV_MONTH);
        }
        return updated;
    }

    /**
     * Picks the compact elapsed form for up to five calendar days, including future dates where
     * the difference is negative, and formatTimeAgo after that. For example, three days back gives
     * the compact day count, and ten days back gives an abbreviated month and day.
     */
    public static CharSequence formatSmartTime(Context context, long millis) {
        long now = System.currentTimeMillis();
        Time timeOfNow = new Time();
        timeOfNow.set(now);
        Time timeOfEvent = new Time();
        timeOfEvent.set(millis);
        int julianDayOfEvent = Time.getJulianDay(millis, timeOfEvent.gmtoff);
        int julianDayOfNow = Time.getJulianDay(now, timeOfNow.gmtoff);
        long elapsedDays = julianDayOfNow - julianDayOfEvent;

        return elapsedDays <= 5 ? formatElapsed(context, millis, true) :
                formatTimeAgo(context, millis);
    }
}
