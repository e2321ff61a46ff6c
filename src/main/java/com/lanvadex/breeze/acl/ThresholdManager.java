package com.lanvadex.breeze.acl;

import com.lanvadex.airspeed.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ThresholdManager {

	/** The first monthly anniversary of the creation date that is later than the context's date. */
	public static Date getMonthlyEmailsDate(Context a_oContext, Date a_oCreated) {
		// UTC, so day boundaries do not depend on the server's zone.
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		for (int months = 1; ; months++) {
			// The sum starts from the creation date each time, because adding months clamps the
			// day. Jan 31 plus 1 month is Feb 28 and plus 2 is Mar 31, while Feb 28 plus 1 would
			// give Mar 28.
			calendar.setTime(a_oCreated);
			calendar.add(Calendar.MONTH, months);
			// The test is strictly later, so on the anniversary itself the next one is returned.
			if (calendar.getTime().after(a_oContext.getDate()))
				return calendar.getTime();
		}
	}
}
