/*
 * Known operating systems, each tagged with the OsFamily it belongs to.
 */
package de.lanteno.process;

public enum OsType {
	/**
	 * Classic Mac OS forms its own family, while Mac OS X is grouped with Unix and OS/2 falls
	 * under OTHER.
	 */
	MAC_OS(OsFamily.MAC),
	MAC_OSX(OsFamily.UNIX),
	WINDOWS_95(OsFamily.WINDOWS),
	WINDOWS_98(OsFamily.WINDOWS),
	WINDOWS_ME(OsFamily.WINDOWS),
	WINDOWS_NT(OsFamily.WINDOWS),
	WINDOWS_2000(OsFamily.WINDOWS),
	WINDOWS_XP(OsFamily.WINDOWS),
	WINDOWS_VISTA(OsFamily.WINDOWS),
	WINDOWS_7(OsFamily.WINDOWS),
	WINDOWS_8(OsFamily.WINDOWS),
	WINDOWS_10(OsFamily.WINDOWS),
	SOLARIS(OsFamily.UNIX),
	SUN_OS(OsFamily.UNIX),
	AIX(OsFamily.UNIX),
	HPUX(OsFamily.UNIX),
	IRIX(OsFamily.UNIX),
	LINUX(OsFamily.UNIX),
	OS_2(OsFamily.OTHER),
	OTHER(OsFamily.OTHER);

	private final OsFamily family;

	public OsFamily getFamily() {
		return family;
	}

	OsType(OsFamily family){
		this.family = family;
	}
}
