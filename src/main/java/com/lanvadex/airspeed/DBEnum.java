package com.lanvadex.airspeed;

import java.util.Map;

/** Maps the keys of an enumerated field to the ids that the database stores. */
public class DBEnum {

	private final Map<Object, Long> m_oMap;

	public DBEnum(Map<Object, Long> a_oMap) {
		m_oMap = a_oMap;
	}

	public Map<Object, Long> getMap() {
		return m_oMap;
	}

	/**
	 * Returns null for a key the map does not hold. The map is kept as it was given.
	 */
	public Long getEnumValue(Object a_oKey) {
		return m_oMap.get(a_oKey);
	}
}
