/*
 * Model row for pps_acls keyed by acl_id, holding only the id until fetched.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;

/** An acl, a row of pps_acls. */
public class Acl extends Row {

	public static final String ID = "acl_id";
	public static final String PARENT_ID = "parent_acl_id";

	public Acl(Id a_oId) {
		super("pps_acls", ID);
		set(ID, a_oId);
	}
}
