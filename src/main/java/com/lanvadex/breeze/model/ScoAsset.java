package com.lanvadex.breeze.model;

/** The link of a sco version to an asset, pps_sco_assets. */
public class ScoAsset {

	/**
	 * Text compared with asset_type. The tests bind it as a string.
	 */
	public static final String TYPE_META = "2";
}
