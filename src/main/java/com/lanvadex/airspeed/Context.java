package com.lanvadex.airspeed;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** One auto-commit connection to the database of the settings, with the time it was made. */
public class Context {

	/**
	 * Fixed when the context is made, so every getDate call in one context sees the same instant.
	 */
	private final Date m_oDate = new Date();
	private final Connection m_oConnection;
	private Id m_oAccount;

	public Context(String a_sName) throws SQLException {
		m_oConnection = DriverManager.getConnection(ConfigProperty.dbUrl);
	}

	public Statement prepareStatement(String a_sSql) throws SQLException {
		return new Statement(m_oConnection.prepareStatement(a_sSql));
	}

	public Date getDate() {
		return m_oDate;
	}

	public Id getNextId() throws SQLException, StatusException.NoData {
		// Each call draws a new value from pps_acl_id_seq. A value drawn but never written is not
		// handed out again.
		return prepareStatement("SELECT NEXT VALUE FOR pps_acl_id_seq AS id").getRow().getId("id");
	}

	/** Updates the model row with its key, and inserts it when there is none. */
	public void update(Row a_oRow) throws SQLException {
		// The TreeMap gives the names sorted case-insensitively, so column order and bind order
		// always agree.
		List<String> names = new ArrayList<>(a_oRow.m_oFields.keySet());
		List<String> values = new ArrayList<>(names);
		// removeAll matches exactly, so key fields must be set under the same spelling as m_aKeys.
		// Example: fields action_id and status give UPDATE pps_actions SET status = ? WHERE
		// action_id = ?.
		values.removeAll(Arrays.asList(a_oRow.m_aKeys));
		Statement update = prepareStatement("UPDATE " + a_oRow.m_sTable + " SET " + String.join(" = ?, ", values)
				+ " = ?" + whereKeys(a_oRow));
		// The SET values bind from index 1, and the keys continue at the index returned after
		// them.
		bind(update, bind(update, 1, a_oRow, values), a_oRow, Arrays.asList(a_oRow.m_aKeys));
		try {
			update.executeUpdate();
		} catch (StatusException.NoData none) {
			// Reached only when no row matched the key. The insert writes every field, keys
			// included.
			Statement insert = prepareStatement("INSERT INTO " + a_oRow.m_sTable + " (" + String.join(", ", names)
					+ ") VALUES (" + String.join(", ", Collections.nCopies(names.size(), "?")) + ")");
			bind(insert, 1, a_oRow, names);
			insert.executeUpdates();
		}
	}

	/** The row of the model row's table with its key; NoData when there is none. */
	public Row fetch(Row a_oRow) throws SQLException, StatusException.NoData {
		// The result is a plain Row labelled by column, not the model subclass.
		Statement select = prepareStatement("SELECT * FROM " + a_oRow.m_sTable + whereKeys(a_oRow));
		bind(select, 1, a_oRow, Arrays.asList(a_oRow.m_aKeys));
		return select.getRow();
	}

	/** Binds the named fields of the row from the given index on; returns the index after them. */
	private static int bind(Statement a_oStatement, int a_iOffset, Row a_oRow, List<String> a_oNames) throws SQLException {
		for (String name : a_oNames)
			a_oStatement.setObject(a_iOffset++, a_oRow.m_oFields.get(name));
		return a_iOffset;
	}

	private static String whereKeys(Row a_oRow) {
		// Keys acl_id and field_id give " WHERE acl_id = ? AND field_id = ?".
		return " WHERE " + String.join(" = ? AND ", a_oRow.m_aKeys) + " = ?";
	}

	public String getLanguage() {
		return ConfigProperty.defaultLanguage;
	}

	public Id getAccount() {
		return m_oAccount;
	}

	public void setAccount(Id a_oAccount) {
		m_oAccount = a_oAccount;
	}

	public void close() throws SQLException {
		m_oConnection.close();
	}
}
