/*
 * Model row for pps_actions, holding column names, type texts and status codes. One constructor
 * keys a row by id for fetch or update. The other lifts just the action's own columns out of a
 * joined query row, so the result can be written back without foreign columns.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.DBEnum;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;

import java.util.Map;

/** A scheduled action, a row of pps_actions. */
public class Action extends Row {

	public static final String ID = "action_id";
	public static final String TYPE = "action_type_id";
	public static final String ACL_ID = "target_acl_id";
	public static final String STATUS = "status";
	public static final String BODY = "body";
	public static final String SCHEDULE = "schedule";
	public static final String TEMPLATE_ID = "template_id";
	public static final String DATE_SCHEDULED = "date_scheduled";
	public static final String DATE_MODIFIED = "date_modified";
	public static final String DATE_COMPLETED = "date_completed";
	public static final String ZONE_ID = "zone_id";

	// Types are the decimal text of their ids.
	public static final String TYPE_EMAIL = "1";
	public static final String TYPE_NOTIFY = "2";
	public static final String TYPE_BUILD = "3";
	public static final String TYPE_TEST = "4";
	public static final String TYPE_THRESHOLD_MONTHLY_EMAIL = "5";
	public static final String TYPE_LEARNERS_THRESHOLD_NOTIFICATION = "6";
	public static final String TYPE_ACCOUNT_EXPIRY_REMINDER = "7";
	public static final String TYPE_POST_POPULATE_SEMINAR_TRANSCRIPT_TABLES = "8";
	public static final String TYPE_ACTIVATE_EVENT_IN_ADVANCE = "9";
	public static final String TYPE_CONFIRM_OMNITURE_REPORT_SUITE_CREATION = "10";

	/**
	 * Maps each type text to its id as a long, for example "5" to 5L. Map.of takes at most ten
	 * pairs and this map uses all ten, so an eleventh type needs Map.ofEntries. A duplicate key
	 * fails at class initialization.
	 */
	public static final DBEnum ENUM_TYPE = new DBEnum(Map.of(TYPE_EMAIL, 1L, TYPE_NOTIFY, 2L, TYPE_BUILD, 3L,
			TYPE_TEST, 4L, TYPE_THRESHOLD_MONTHLY_EMAIL, 5L, TYPE_LEARNERS_THRESHOLD_NOTIFICATION, 6L,
			TYPE_ACCOUNT_EXPIRY_REMINDER, 7L, TYPE_POST_POPULATE_SEMINAR_TRANSCRIPT_TABLES, 8L,
			TYPE_ACTIVATE_EVENT_IN_ADVANCE, 9L, TYPE_CONFIRM_OMNITURE_REPORT_SUITE_CREATION, 10L));

	public static final String STATUS_NEW = "N";
	public static final String STATUS_IN_PROGRESS = "I";
	public static final String STATUS_COMPLETE = "C";
	public static final String STATUS_ABORTED = "A";
	public static final String STATUS_BLOCKED = "B";

	/**
	 * Holds only the key until Context.fetch fills in the rest.
	 */
	public Action(Id a_oId) {
		super("pps_actions", ID);
		set(ID, a_oId);
	}

	/** The action of a query row: its pps_actions columns, without the joined ones. */
	public Action(Context a_oContext, Row a_oRow) {
		super("pps_actions", ID);
		// copy skips any name the query row lacks, so such fields stay absent rather than null,
		// and their getters throw NoData. Matching is case-insensitive, so column labels in any
		// case are found.
		copy(a_oRow, ID, TYPE, ACL_ID, STATUS, BODY, SCHEDULE, TEMPLATE_ID, DATE_SCHEDULED, DATE_MODIFIED,
				DATE_COMPLETED, ZONE_ID);
	}
}
