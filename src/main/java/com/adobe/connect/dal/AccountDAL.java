package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;

public class AccountDAL {

	/**
	 * A row whose account_id is the account that owns the target: the target itself when it is an
	 * account, else the account of the sco. NoData when neither.
	 */
	public static Row getActionTargetAccount(Context a_oContext, Id a_oTarget) throws Exception {
		// UNION drops the duplicate when the target is an account. If the id matches both an
		// account and a sco of another account, two rows come back, and getRow keeps whichever
		// comes first.
		Statement ps = a_oContext.prepareStatement(
				"SELECT account_id FROM pps_accounts WHERE account_id = ? " +
				"UNION SELECT account_id FROM pps_scos WHERE sco_id = ?");
		ps.setId(1, a_oTarget);
		ps.setId(2, a_oTarget);
		return ps.getRow();
	}
}
