/*
 * Model row for pps_acl_fields with a two-column key, acl id and field name, so update and fetch
 * match both in their WHERE clause.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

/** A named detail of an acl, a row of pps_acl_fields. */
public class AclField extends Row {

	public static final String ACL_ID = "acl_id";
	public static final String FIELD_ID = "field_id";
	public static final String VALUE = "value";

	public AclField(Id a_oAcl, String a_sName) {
		super("pps_acl_fields", ACL_ID, FIELD_ID);
		set(ACL_ID, a_oAcl);
		set(FIELD_ID, a_sName);
	}

	/**
	 * Takes the action's own action_id as the acl id; throws NoData when the action holds no
	 * action_id.
	 */
	public AclField(Action a_oAction, String a_sName) throws StatusException.NoData {
		this(a_oAction.getId(Action.ID), a_sName);
	}
}
