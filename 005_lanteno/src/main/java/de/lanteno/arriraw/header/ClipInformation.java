/*
 * Exposes the clip section: the reel name and a 256-byte free-text notes field, from which
 * Location, UserInfo1 and UserInfo2 are pulled out by key. Each keyed getter re-reads the notes
 * and takes the first "Key:value;" match. It returns that value trimmed, or an empty string when
 * the key is absent.
 */
package de.lanteno.arriraw.header;

import de.lanteno.arriraw.VoidPointer;
import de.lanteno.jni.Struct;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClipInformation extends Struct<ClipInformation> {

	private static final Pattern LOCATION_PATTERN = Pattern.compile("Location:(.*?);");
	private static final Pattern USERINFO1_PATTERN = Pattern.compile("UserInfo1:(.*?);");
	private static final Pattern USERINFO2_PATTERN = Pattern.compile("UserInfo2:(.*?);");
	private static Logger logger = LoggerFactory.getLogger(ClipInformation.class);
	
	ClipInformation(final long peer) {
		super(peer);
	}
	
	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.ReelName")
	public String ReelName() {
		return new VoidPointer(ReelName(peer)).asBytePointer().readString(8);
	}
	private static native long ReelName(long peer);

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.Location")
	public String Location() {
		return Notes(LOCATION_PATTERN);
	}

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.UserInfo1")
	public String UserInfo1() {
		return Notes(USERINFO1_PATTERN);
	}
	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.UserInfo2")
	public String UserInfo2() {
		return Notes(USERINFO2_PATTERN);
	}

	/**
	 * The reluctant group stops at the first semicolon after the key, so "Location: Stage 4
	 * ;UserInfo1:x;" gives "Stage 4". A value with no closing semicolon does not match.
	 */
	private String Notes(final Pattern pattern) {
		final Matcher matcher = pattern.matcher(Notes());
		return matcher.find() ?
			   matcher.group(1).trim() : "";
	}
	public String Notes() {
		return new VoidPointer(Notes(peer)).asBytePointer().readString(256);
	}
	private static native long Notes(long peer);
}
