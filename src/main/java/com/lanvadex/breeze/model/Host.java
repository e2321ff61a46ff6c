/*
 * Model row for pps_enum_data_hosts keyed by host_id. It holds status, type and
 * designated-function codes, and the column list for selects that name columns instead of using a
 * star.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.DBEnum;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;

import java.util.Map;

/** A host of the cluster, a row of pps_enum_data_hosts. */
public class Host extends Row {

	public static final String ID = "host_id";
	public static final String STATUS = "status";

	public static final String STATUS_FAILED = "F";
	public static final String STATUS_REQUESTING = "R";

	public static final long TYPE_STD = 0;
	/**
	 * The tests show makeCurrentHostScheduler leaving type 1 on this host alone.
	 */
	public static final long TYPE_SCHEDULER = 1;

	public static final Long DESIGNATED_FUNCTION_GENERIC = 0L;
	public static final Long DESIGNATED_FUNCTION_WEBINAR = 1L;
	public static final Long DESIGNATED_FUNCTION_MEETING = 2L;
	/**
	 * The keys are Long, so a lookup must pass a Long; a boxed Integer such as 1 is not equal to
	 * 1L and finds nothing.
	 */
	public static final DBEnum ENUM_DESIGNATED_FUNCTION = new DBEnum(Map.of(DESIGNATED_FUNCTION_GENERIC, 0L,
			DESIGNATED_FUNCTION_WEBINAR, 1L, DESIGNATED_FUNCTION_MEETING, 2L));

	public Host() {
		super("pps_enum_data_hosts", ID);
	}

	public Host(Id a_oId) {
		this();
		set(ID, a_oId);
	}

	/**
	 * An explicit column list for SELECT, in the table's column order.
	 */
	public String getSelectStar() {
		return "host_id, name, external_name, type, ticket, rtmp_sequence, status, zone_id, pool_id, "
				+ "designated_function, date_expired";
	}
}
