package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

/** The email details of an action, a row of pps_email_details. */
public class EmailDetail extends Row {

	public static final String ACTION_ID = "action_id";
	public static final String SUBJECT = "subject";

	/** The details that the given row holds; NoData when it holds none. */
	public EmailDetail(Row a_oRow) throws StatusException.NoData {
		// Only the subject is copied. A NULL subject is kept as null.
		super("pps_email_details", ACTION_ID);
		set(SUBJECT, a_oRow.getString(SUBJECT));
	}
}
