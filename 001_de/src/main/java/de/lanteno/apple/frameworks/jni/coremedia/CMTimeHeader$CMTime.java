package de.lanteno.apple.frameworks.jni.coremedia;

import de.lanteno.jni.Include;
import de.lanteno.jni.Struct;

/**
 * A CMTime: value / timescale seconds, with flags and an epoch.
 */
@Include(value = "CoreMedia/CMTime.h")
public class CMTimeHeader$CMTime extends Struct<CMTimeHeader$CMTime> {

	private CMTimeHeader$CMTime(long address) {
		super(address);
	}
}
