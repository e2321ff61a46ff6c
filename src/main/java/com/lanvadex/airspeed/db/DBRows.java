/*
 * Reads a whole JDBC result set into rows up front and closes it, then hands the rows out in
 * order. Because the rows are copied, they stay readable after the result set is closed. next
 * moves a cursor and throws NoData past the last row, while iterator always walks every row from
 * the start, whatever next has already returned.
 */
package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The rows read from a JDBC result set, each field under its column label. */
public class DBRows implements Rows {

	public enum ResultType { EXISTS }

	private final List<Row> m_oRows = new ArrayList<>();
	private int m_iNext;

	public DBRows(ResultSet a_oResult) throws SQLException {
		ResultSetMetaData meta = a_oResult.getMetaData();
		while (a_oResult.next()) {
			Row row = new Row();
			// Each column is stored under its label in a case-insensitive Row, so two labels that
			// differ only in case leave just the later value.
			for (int column = 1; column <= meta.getColumnCount(); column++)
				row.set(meta.getColumnLabel(column), a_oResult.getObject(column));
			m_oRows.add(row);
		}
		a_oResult.close();
	}

	@Override
	public Iterator<Row> iterator() {
		return m_oRows.iterator();
	}

	@Override
	public Row next() throws StatusException.NoData {
		// The cursor only grows, so once it reaches the size every later call throws NoData too.
		if (m_iNext == m_oRows.size())
			throw new StatusException.NoData("No more rows");
		return m_oRows.get(m_iNext++);
	}
}
