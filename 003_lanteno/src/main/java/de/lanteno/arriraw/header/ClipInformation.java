/*
 * Reads the clip section of a native header: a reel name and a free-text notes field, from which
 * location and two user-info values are picked out by key. The notes are reread from native memory
 * for each lookup.
 */
package de.lanteno.arriraw.header;

import de.lanteno.arriraw.VoidPointer;
import de.lanteno.jni.Struct;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClipInformation extends Struct<ClipInformation> {

	/**
	 * Each pattern takes the shortest text after its key up to the next semicolon, so "Location:
	 * Stage 2 ;UserInfo1:x;" gives "Stage 2" after trimming.
	 */
	private static final Pattern LOCATION_PATTERN = Pattern.compile("Location:(.*?);");
	private static final Pattern USERINFO1_PATTERN = Pattern.compile("UserInfo1:(.*?);");
	private static final Pattern USERINFO2_PATTERN = Pattern.compile("UserInfo2:(.*?);");

	private static Logger logger = LoggerFactory.getLogger(ClipInformation.class);

	ClipInformation(long handle) {
		super(handle);
	}

	@CameraProperty(level = AccessLevel.BASIC, key = "com.arri.camera.ReelName")
	public String ReelName() {
		// The reel name is read as UTF-8 from a fixed 8-byte field.
		return new VoidPointer(ReelName(peer)).asBytePointer().readUtf8(8);
	}

	private static native long ReelName(long address);

	@CameraProperty(level = AccessLevel.BASIC, key = "com.arri.camera.Location")
	public String Location() {
		return Notes(LOCATION_PATTERN);
	}

	@CameraProperty(level = AccessLevel.BASIC, key = "com.arri.camera.UserInfo1")
	public String UserInfo1() {
		return Notes(USERINFO1_PATTERN);
	}

	@CameraProperty(level = AccessLevel.BASIC, key = "com.arri.camera.UserInfo2")
	public String UserInfo2() {
		return Notes(USERINFO2_PATTERN);
	}

	private String Notes(Pattern pattern) {
		Matcher m = pattern.matcher(Notes());
		// Only the first match counts; a key that is missing, or has no closing semicolon, gives
		// the empty string.
		if (m.find()) {
			return m.group(1).trim();
		}
		return "";
	}

	public String Notes() {
		// The notes are read as UTF-8 from a fixed 256-byte field.
		return new VoidPointer(Notes(peer)).asBytePointer().readUtf8(256);
	}

	private static native long Notes(long address);
}
