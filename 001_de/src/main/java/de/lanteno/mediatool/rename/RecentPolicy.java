/*
 * Chainable holder for a RecentMode, NONE until setMode changes it.
 */
package de.lanteno.mediatool.rename;

public class RecentPolicy {
	private RecentMode mode = RecentMode.NONE;

	public RecentMode getMode() {
		return mode;
	}

	public RecentPolicy setMode(RecentMode mode) {
		this.mode = mode;
		return this;
	}
}
