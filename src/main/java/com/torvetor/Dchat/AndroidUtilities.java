/*
 * Static helpers used by the chat screen: reading a view's bottom stable inset through reflection,
 * shifting the current time by the default zone's raw offset, formatting timestamps as a day
 * prefix plus a clock time, and scrolling a ListView to its last row. The methods keep no state
 * between calls. All dateString overloads end in the Date/boolean version.
 */
package com.torvetor.Dchat;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AndroidUtilities {

    public static int statusBarHeight = 0;
    public static Point displaySize = new Point();
    private static final long HOUR = 3600*1000; // in milli-seconds.

    public AndroidUtilities() {
    }

    /**
     * Returns the bottom of the view's stable insets, read from private View fields by reflection.
     * It yields 0 for a null view, below API 21, when the view has no attach info (not attached to
     * a window), or when any reflective step throws.
     */
    public static int getViewInset(View view) {
        if (view == null || Build.VERSION.SDK_INT < 21) {
            return 0;
        }
        try {
            Field mAttachInfoField = View.class.getDeclaredField("mAttachInfo");
            mAttachInfoField.setAccessible(true);
            Object mAttachInfo = mAttachInfoField.get(view);
            if (mAttachInfo != null) {
                Field mStableInsetsField = mAttachInfo.getClass().getDeclaredField("mStableInsets");
                mStableInsetsField.setAccessible(true);
                Rect insets = (Rect) mStableInsetsField.get(mAttachInfo);
                return insets.bottom;
            }
        } catch (Exception e) {
    		/*
    		 * Do nothing.
    		 */
        }
        return 0;
    }


	public static long getCurrentLocalTimeMilliseconds()
	{
		return System.currentTimeMillis();
	}
	
	/**
	 * With a raw offset of 7,200,000 ms (UTC+2) the result is now minus 10,800,000 ms.
	 */
	public static long getCurrentNONLocalTimeMilliseconds()
	{
		final int rawOffest = TimeZone.getDefault().getRawOffset();
		
		//Current time shifted back by the raw zone offset and one more hour.
		return System.currentTimeMillis()-rawOffest-HOUR;
	}

	/**
	 * Raw offset leaves out daylight saving, so 0 in a UTC+2 zone becomes 7,200,000 all year.
	 */
	public static long getTimeInLocalTimeMilliseconds(long time)
	{
		final int rawOffest = TimeZone.getDefault().getRawOffset();
		
		return time + rawOffest;
	}


	/**
	 * Formats the date as "Today" (or d/M/yy for earlier days) followed by the time shifted by one hour;
	 * with onlyTime, the time alone.
	 * @param date
	 * @return
	 */
	public static CharSequence dateString(Date date, boolean onlyTime) {

		final Date now = new Date(AndroidUtilities.getCurrentLocalTimeMilliseconds());
		// today is the same Date object as now, so the setters below change that single instance
		// to the start of the current hour-of-day zero.
		final Date today = now;

		today.setHours(0);
		today.setMinutes(0);
		today.setSeconds(0);

		final SimpleDateFormat ftHour = new SimpleDateFormat("h:mm a");
		final SimpleDateFormat ftDate = new SimpleDateFormat("d/M/yy");

		// Any date after local midnight gets "Today". Earlier dates get day/month/two-digit-year.
		String datePrefix = date.after(today) ? "Today" : ftDate.format(date);

		// Only the printed clock time is moved forward one hour; the prefix choice above used the
		// unshifted date.
		final Date shiftedDate = new Date(date.getTime() + HOUR);

		return (onlyTime ? "" : datePrefix + " ") +
				ftHour.format(shiftedDate);
	}

	public static CharSequence dateString(long longDateMillis, boolean onlyTime)
	{
		return dateString(new Date(longDateMillis), onlyTime);
	}

	public static CharSequence dateString(Date date)
	{
		return dateString(date,false);
	}
	public static CharSequence dateString(long longDateMillis)
	{
		return dateString(longDateMillis,false);
	}

	/**
	 * Posting defers setSelection until the list's queued UI work runs, so the adapter's newest
	 * count is used. With an empty adapter the index passed is -1.
	 */
	public static void scrollListViewToBottom(final ListView lv){
		lv.post(new Runnable() {
			public void run() {
				lv.setSelection(lv.getAdapter().getCount() - 1);
			}
		});
	}
}
