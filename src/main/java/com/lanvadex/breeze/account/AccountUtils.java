/*
 * Recognizes trial accounts by status code "T"; a null status gives false.
 */
package com.lanvadex.breeze.account;

public class AccountUtils {

	public static final String STATUS_TRIAL = "T";

	public static boolean isTrialAccount(String a_sStatus) {
		return STATUS_TRIAL.equals(a_sStatus);
	}
}
