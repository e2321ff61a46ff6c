/*
 * Gives tests a context whose listed tables have been emptied, and runs SQL on it: exec and query
 * both go through prepare, which binds the varargs in order, and values reads one column out of a
 * result.
 */
package com.lanvadex.airspeed;

import java.util.ArrayList;
import java.util.List;

/** Test helper: a context on the settings' database with empty tables, and plain SQL on it. */
public final class TestDb {

	/**
	 * Every table a test writes to must be listed here, so each test starts from no rows.
	 */
	private static final String[] TABLES = { "pps_acls", "pps_acl_fields", "pps_acl_preferences", "pps_actions",
			"pps_email_details", "pps_accounts", "pps_scos", "pps_enum_data_hosts", "pps_assets", "pps_asset_hosts",
			"pps_sco_assets", "pps_corrupt_index_hosts" };

	public static Context emptyDatabase() throws Exception {
		Context ctx = new Context("test");
		for (String table : TABLES)
			exec(ctx, "DELETE FROM " + table);
		return ctx;
	}

	public static void exec(Context ctx, String sql, Object... args) throws Exception {
		prepare(ctx, sql, args).executeUpdates();
	}

	public static Rows query(Context ctx, String sql, Object... args) throws Exception {
		return prepare(ctx, sql, args).getRows();
	}

	/** The named field of each row, as text. */
	public static List<String> values(Rows rows, String name) throws Exception {
		List<String> values = new ArrayList<>();
		for (Row row : rows)
			values.add(row.getString(name));
		return values;
	}

	private static Statement prepare(Context ctx, String sql, Object... args) throws Exception {
		Statement ps = ctx.prepareStatement(sql);
		// Parameter positions start at 1, so args[0] binds to position 1; query(ctx, sql, a, b)
		// binds a to the first placeholder and b to the second.
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps;
	}
}
