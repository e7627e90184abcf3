/*
 * Reads the lens section: a serial number, a 20-byte lens model string, and the ND filter
 * sub-struct.
 */
package de.lanteno.arriraw.header;

import de.lanteno.arriraw.VoidPointer;
import de.lanteno.jni.Struct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LensDataInformation extends Struct<LensDataInformation> {

	private static Logger logger = LoggerFactory.getLogger(LensDataInformation.class);
	
	LensDataInformation(final long peer) {
		super(peer);
	}
	
	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.LensSerialNumber")
	public int LensSerialNumber() {
		return LensSerialNumber(peer);
	}
	private static native int LensSerialNumber(long peer);

	/**
	 * NdFilter wraps the native address of that sub-struct in a new ND_Filter on each call, so the
	 * filter values are read live rather than copied.
	 */
	public ND_Filter NdFilter() {
		return new ND_Filter(NdFilter(peer));
	}
	private static native long NdFilter(long peer);

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.LensType")
	public String LensModel() {
		return new VoidPointer(LensModel(peer)).asBytePointer().readString(20);
	}
	private static native long LensModel(long peer);
}
