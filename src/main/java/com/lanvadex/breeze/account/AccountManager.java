/*
 * Fetches the account's pps_accounts row by key and reads emails_suppressed as a boolean; throws
 * NoData when no such account exists.
 */
package com.lanvadex.breeze.account;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.breeze.model.Account;

public class AccountManager {

	public static boolean areEmailsSuppressed(Context a_oContext, Id a_oAccount) throws Exception {
		return a_oContext.fetch(new Account(a_oAccount)).getBoolean(Account.EMAILS_SUPPRESSED);
	}
}
