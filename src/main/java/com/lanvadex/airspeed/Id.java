/*
 * Wraps a long database id, which Statement.setObject binds as that number.
 */
package com.lanvadex.airspeed;

/** A database id. */
public class Id {

	private final long m_lId;

	public Id(long a_lId) {
		m_lId = a_lId;
	}

	public long getDatabaseId() {
		return m_lId;
	}
}
