package com.adobe.connect.omniture;

/**
 * CUSTOM_REPORTSUITE_ID is plain text, compared as it stands.
 */
public class OmnitureManager {

	/** The name of the custom report suite. */
	public static final String CUSTOM_REPORTSUITE_ID = "custom";
}
