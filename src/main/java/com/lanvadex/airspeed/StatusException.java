package com.lanvadex.airspeed;

/**
 * Catching StatusException also catches NoData.
 */
public class StatusException extends Exception {

	public StatusException(String a_sMessage) {
		super(a_sMessage);
	}

	/** Thrown when a query or an update finds no row, or a row does not hold a field. */
	public static class NoData extends StatusException {
		public NoData(String a_sMessage) {
			super(a_sMessage);
		}
	}
}
