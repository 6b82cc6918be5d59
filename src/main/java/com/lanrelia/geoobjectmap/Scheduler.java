/*
 * A scheduler contract with start, stop and an expiry check, plus a timestamped key/value/extra
 * entry.
 */
package com.lanrelia.geoobjectmap;

public abstract class Scheduler {
	public static class ScheduledEntry {
		public long timeMillis;
		public String key;
		public String value;
		public String extra;
	}

	public abstract void start();
	public abstract void stop();
	public abstract boolean isExpired(long timeMillis);
}
