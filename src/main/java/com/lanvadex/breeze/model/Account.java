/*
 * Model row for pps_accounts keyed by account_id. Build it with an id, then Context.fetch reads
 * the full row and Context.update writes its fields.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;

/** An account, a row of pps_accounts. */
public class Account extends Row {

	public static final String ID = "account_id";
	public static final String STATUS = "status";
	public static final String PAYMENT_TYPE = "payment_type";
	public static final String DATE_CREATED = "date_created";
	public static final String EMAILS_SUPPRESSED = "emails_suppressed";

	public Account(Id a_oId) {
		super("pps_accounts", ID);
		set(ID, a_oId);
	}
}
