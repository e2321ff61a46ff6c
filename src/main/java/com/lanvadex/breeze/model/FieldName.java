/*
 * Names of the per-action details stored as field_id in pps_acl_fields, keyed with the action id
 * through AclField. The Omniture names come in two sets, custom and adobe, each with a username, a
 * shared secret and an endpoint.
 */
package com.lanvadex.breeze.model;

/** The detail names that pps_acl_fields.field_id holds. */
public class FieldName {

	public static final String AF_AD_EMAIL_TEMPLATE = "email-template";
	public static final String AF_CQ_EMAIL_TEMPLATE = "cq-email-template";
	public static final String AF_IS_PREVIEW = "is-preview";
	/**
	 * Example reads this detail from each due BatchAction to print the recipients.
	 */
	public static final String AF_AD_EMAIL_TO = "email-to";
	public static final String AF_AD_ACCOUNT_ID = "account-id";
	public static final String AF_OMNITURE_CUSTOM_USERNAME = "omniture-custom-username";
	public static final String AF_OMNITURE_CUSTOM_SHAREDSECRET = "omniture-custom-sharedsecret";
	public static final String AF_OMNITURE_CUSTOM_ENDPOINT = "omniture-custom-endpoint";
	public static final String AF_OMNITURE_ADOBE_USERNAME = "omniture-adobe-username";
	public static final String AF_OMNITURE_ADOBE_SHAREDSECRET = "omniture-adobe-sharedsecret";
	public static final String AF_OMNITURE_ADOBE_ENDPOINT = "omniture-adobe-endpoint";
}
