package com.lanvadex.airspeed;

/** The rows of a query. */
public interface Rows extends Iterable<Row> {

	/** Returns the next row; throws NoData when there is none. */
	Row next() throws StatusException.NoData;
}
