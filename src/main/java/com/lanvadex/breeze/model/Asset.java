package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Row;

/** A stored asset, a row of pps_assets. */
public class Asset extends Row {

	public Asset() {
		super("pps_assets", "asset_id");
	}

	/**
	 * Lists the columns by name in place of *.
	 */
	public String getSelectStar() {
		return "asset_id, physical_path, date_created, file_count, byte_count";
	}
}
