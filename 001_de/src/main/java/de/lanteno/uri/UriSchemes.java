/*
 * Scheme name constants; UriUtils.isFileScheme compares FILE with a URI's scheme, ignoring case.
 */
package de.lanteno.uri;

public class UriSchemes {

	public static final String FILE = "file";
	public static final String HTTP = "http";
	public static final String HTTPS = "https";
	public static final String FTP = "ftp";
	
	final UriUtils utils;
	
	public UriSchemes(UriUtils utils) {
		this.utils = utils;
	}
	
}
