package com.lanvadex.breeze.builder;

public class Scheduler {

	/**
	 * Volatile, so a thread reading it sees the latest write without locking.
	 */
	private static volatile long s_lLastProgress;

	/** Records the time of the running job's latest progress. */
	public static void updateJobProgress() {
		s_lLastProgress = System.currentTimeMillis();
	}
}
