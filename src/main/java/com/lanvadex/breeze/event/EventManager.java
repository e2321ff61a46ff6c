/*
 * Decides by an EXISTS query whether an id names a sco whose type is event.
 */
package com.lanvadex.breeze.event;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.SQLServerUtilityQueries;

public class EventManager {

	/** Whether the target is a sco of type 'event'. */
	public static boolean isEvent(Context a_oContext, Id a_oTarget) throws Exception {
		// The wrapped query always yields exactly one row holding 1 or 0 in column exists, so
		// getRow cannot throw NoData here, and getBoolean reads the nonzero number as true.
		Statement ps = a_oContext.prepareStatement(SQLServerUtilityQueries.wrapWithExists(
				"SELECT sco_id FROM pps_scos WHERE sco_id = ? AND type = 'event'"));
		ps.setId(1, a_oTarget);
		return ps.getRow().getBoolean("exists");
	}
}
