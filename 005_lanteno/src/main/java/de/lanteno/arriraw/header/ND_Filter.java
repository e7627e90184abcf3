/*
 * Reads the ND filter sub-struct of the lens section. Density and type come back from the native
 * accessors as raw shorts, with no scaling or enum lookup.
 */
package de.lanteno.arriraw.header;

import de.lanteno.jni.Struct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ND_Filter extends Struct<ND_Filter> {

	private static Logger logger = LoggerFactory.getLogger(ND_Filter.class);

	ND_Filter(final long peer) {
		super(peer);
	}

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.NdFilterDensity")
	public short NdFilterDensity() {
		return NdFilterDensity(peer);
	}
	private static native short NdFilterDensity(long peer);

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.NdFilterType")
	public short NdFilterType() {
		return NdFilterType(peer);
	}
	private static native short NdFilterType(long peer);

}
