/*
 * Maps the native master/slave code, 0 to 2, to a sync role. Any other code logs through
 * VfxInformation.logger and returns null. toString gives the label, with INDEPENDENT shown as
 * "OFF".
 */
package de.lanteno.arriraw.header;

public enum MasterSlave {
	
	INDEPENDENT(0, "OFF"),
	MASTER(1, "MASTER"),
	SLAVE(2, "SLAVE")
	;
	
	public final int code;
	public final String label;
	
	private MasterSlave(final int code, final String label) {
        this.code = code;
        this.label = label;
    }

	public static MasterSlave fromCode(final int x) {
		for (final MasterSlave t: MasterSlave.values())
			if (x == t.code) return t;
		VfxInformation.logger.warn("Unknown master flag: {}", x);
		return null;
	}

	@Override
	public String toString() {
		return label;
	}
}
