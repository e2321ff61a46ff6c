package com.lanvadex.breeze.model;

/** A sco, a row of pps_scos. */
public class Sco {

	/**
	 * Column names only. This class is not a Row, so a Context cannot write it.
	 */
	public static final String ID = "sco_id";
	public static final String ACCOUNT_ID = "account_id";
}
