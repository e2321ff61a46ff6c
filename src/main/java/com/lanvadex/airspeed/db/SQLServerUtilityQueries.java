package com.lanvadex.airspeed.db;

public class SQLServerUtilityQueries {

	/** A query whose one row tells in the column [exists] (1 or 0) whether the given query finds a row. */
	public static String wrapWithExists(String a_sSql) {
		// Always yields exactly one row, so getRow never throws NoData on it. The brackets quote
		// exists, which is a keyword.
		return "SELECT CASE WHEN EXISTS (" + a_sSql + ") THEN 1 ELSE 0 END AS [exists]";
	}
}
