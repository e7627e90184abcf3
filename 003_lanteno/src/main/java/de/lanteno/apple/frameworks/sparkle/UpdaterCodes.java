/*
 * Plain integer codes grouped by thousands: 1000 to 1003 for updater states, then error blocks at
 * 2000, 3000 to 3001, 4000 to 4006 and 5000, so the leading digit shows the group.
 */
package de.lanteno.apple.frameworks.sparkle;

public class UpdaterCodes {

	public static final int INITIAL_STATE = 1000;
	public static final int CHECKING_STATE = 1001;
	public static final int DOWNLOADING_STATE = 1002;
	public static final int INSTALLING_STATE = 1003;

	public static final int ERROR_GENERAL = 2000;

	public static final int ERROR_NO_UPDATE = 3000;
	public static final int ERROR_NETWORK = 3001;

	public static final int ERROR_SIGNATURE = 4000;
	public static final int ERROR_DOWNLOAD = 4001;
	public static final int ERROR_EXTRACT = 4002;
	public static final int ERROR_INSTALL = 4003;
	public static final int ERROR_AUTHORIZATION = 4004;
	public static final int ERROR_RELAUNCH = 4005;
	public static final int ERROR_CANCELLED = 4006;

	public static final int ERROR_TIMEOUT = 5000;

}
