/*
 * Reads the VFX section, turning the master flag and channel info ints into MasterSlave and
 * EyeIndex. Both lookups return null for unrecognised codes and log the warning under this class's
 * package-visible logger.
 */
package de.lanteno.arriraw.header;

import de.lanteno.jni.Struct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VfxInformation extends Struct<VfxInformation>{
	
	static Logger logger = LoggerFactory.getLogger(VfxInformation.class);
	
	VfxInformation(final long peer) {
		super(peer);
	}

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.MasterSlave")
	public MasterSlave MasterFlag() {
		return MasterSlave.fromCode(MasterFlag(peer));
	}
	private static native int MasterFlag(long peer);

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.EyeIndex")
	public EyeIndex ChannelInfo() {
		return EyeIndex.fromCode(ChannelInfo(peer));
	}
	private static native int ChannelInfo(long peer);
}
