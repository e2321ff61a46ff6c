package com.lanvadex.airspeed;

import com.lanvadex.airspeed.db.DBRows;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/** One JDBC prepared statement. */
public class Statement {

	private final PreparedStatement m_oStatement;

	Statement(PreparedStatement a_oStatement) {
		m_oStatement = a_oStatement;
	}

	/** Binds an Id as its number, a Date as a timestamp and a null as NULL. */
	public void setObject(int a_iIndex, Object a_oValue) throws SQLException {
		// java.sql.Date and Timestamp are Date subclasses too, so they are also rebound as a
		// Timestamp with the same milliseconds.
		if (a_oValue instanceof Id)
			a_oValue = ((Id) a_oValue).getDatabaseId();
		else if (a_oValue instanceof Date)
			a_oValue = new Timestamp(((Date) a_oValue).getTime());
		m_oStatement.setObject(a_iIndex, a_oValue);
	}

	public void setDate(int a_iIndex, Date a_oValue) throws SQLException {
		setObject(a_iIndex, a_oValue);
	}

	public void setId(int a_iIndex, Id a_oValue) throws SQLException {
		setObject(a_iIndex, a_oValue);
	}

	public void setLong(int a_iIndex, long a_lValue) throws SQLException {
		m_oStatement.setLong(a_iIndex, a_lValue);
	}

	/** Binds the decimal text of a number. */
	public void setLong(int a_iIndex, String a_sValue) throws SQLException {
		// Throws NumberFormatException for text that is not a decimal long.
		m_oStatement.setLong(a_iIndex, Long.parseLong(a_sValue));
	}

	public void setString(int a_iIndex, String a_sValue) throws SQLException {
		m_oStatement.setString(a_iIndex, a_sValue);
	}

	public void setBoolean(int a_iIndex, boolean a_bValue) throws SQLException {
		m_oStatement.setBoolean(a_iIndex, a_bValue);
	}

	public Rows getRows() throws SQLException {
		return new DBRows(m_oStatement.executeQuery());
	}

	/** The first row; NoData when there is none. */
	public Row getRow() throws SQLException, StatusException.NoData {
		// Every row of the query is read before the first is returned.
		return getRows().next();
	}

	/** NoData when no row changed. */
	public void executeUpdate() throws SQLException, StatusException.NoData {
		// Context.update relies on this NoData to fall back to an insert.
		if (m_oStatement.executeUpdate() == 0)
			throw new StatusException.NoData("No row updated");
	}

	/**
	 * Unlike executeUpdate, a count of zero is not an error here.
	 */
	public void executeUpdates() throws SQLException {
		m_oStatement.executeUpdate();
	}
}
