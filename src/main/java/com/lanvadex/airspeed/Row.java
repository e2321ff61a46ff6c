package com.lanvadex.airspeed;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * A record of named fields; names are case-insensitive. A model row (a subclass) also knows its
 * table and its key fields, so that a Context can write and fetch it.
 */
public class Row {

	/**
	 * Case-insensitive, so "ACTION_ID" and "action_id" are one field, and a later set replaces the
	 * earlier value.
	 */
	final Map<String, Object> m_oFields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	final String m_sTable;
	final String[] m_aKeys;

	/**
	 * A plain row has no table and no keys, so Context.update and fetch cannot take it.
	 */
	public Row() {
		this(null);
	}

	protected Row(String a_sTable, String... a_aKeys) {
		m_sTable = a_sTable;
		m_aKeys = a_aKeys;
	}

	/** Copies the named fields that the other row holds. */
	protected void copy(Row a_oFrom, String... a_aNames) {
		// Absent names stay absent, so their getters throw NoData instead of returning null.
		for (String name : a_aNames)
			if (a_oFrom.m_oFields.containsKey(name))
				m_oFields.put(name, a_oFrom.m_oFields.get(name));
	}

	public void set(String a_sName, Object a_oValue) {
		m_oFields.put(a_sName, a_oValue);
	}

	public boolean contains(String a_sName) {
		return m_oFields.containsKey(a_sName);
	}

	/**
	 * A field set to null is present and yields null, unlike a missing field.
	 */
	private Object get(String a_sName) throws StatusException.NoData {
		if (!m_oFields.containsKey(a_sName))
			throw new StatusException.NoData("No field " + a_sName);
		return m_oFields.get(a_sName);
	}

	public boolean isNull(String a_sName) throws StatusException.NoData {
		return get(a_sName) == null;
	}

	public String getString(String a_sName) throws StatusException.NoData {
		Object value = get(a_sName);
		return value == null ? null : value.toString();
	}

	public long getLong(String a_sName) throws StatusException.NoData {
		Object value = get(a_sName);
		// Text is parsed as decimal, so "42" gives 42. A null value throws NullPointerException.
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public Id getId(String a_sName) throws StatusException.NoData {
		Object value = get(a_sName);
		// An Id is returned as it is. A number or decimal text becomes a new Id.
		return value == null || value instanceof Id ? (Id) value : new Id(getLong(a_sName));
	}

	public Date getDate(String a_sName) throws StatusException.NoData {
		Object value = get(a_sName);
		// Returns a copy, so changing it leaves the row alone. A value that is not a Date throws
		// ClassCastException.
		return value == null ? null : new Date(((Date) value).getTime());
	}

	public boolean getBoolean(String a_sName) throws StatusException.NoData {
		Object value = get(a_sName);
		// A number is true when non-zero, so 1 from [exists] is true. Any other value that is not
		// Boolean.TRUE, text included, is false.
		return value instanceof Number ? ((Number) value).longValue() != 0 : Boolean.TRUE.equals(value);
	}

	/** The value of the row's key. */
	public long getDatabaseId() throws StatusException.NoData {
		// Only the first key is used.
		return getId(m_aKeys[0]).getDatabaseId();
	}
}
