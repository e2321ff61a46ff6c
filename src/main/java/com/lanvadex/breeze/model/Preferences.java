package com.lanvadex.breeze.model;

/** The preferences of an acl, pps_acl_preferences. */
public class Preferences {

	/**
	 * A column name only. This class is not a Row.
	 */
	public static final String LANG = "lang";
}
