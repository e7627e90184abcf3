/*
 * Lists flags for opening a file, each constant holding a single distinct bit. XMPFiles.open can
 * therefore OR any set of them into one int mask, and repeating a flag leaves the mask unchanged.
 */
package de.lanteno.xmp;

import de.lanteno.jni.IntEnum;

public enum OpenFileOptions implements IntEnum<OpenFileOptions> {

	kXMPFiles_OpenForRead(0x00000001),
	kXMPFiles_OpenForUpdate(0x00000002),
	kXMPFiles_OpenOnlyXMP(0x00000004),
	kXMPFiles_ForceGivenHandler(0x00000008),
	kXMPFiles_OpenStrictly(0x00000010),
	kXMPFiles_OpenUseSmartHandler(0x00000020),
	kXMPFiles_OpenUsePacketScanning(0x00000040),
	kXMPFiles_OpenLimitedScanning(0x00000080),
	kXMPFiles_OpenRepairFile(0x00000100),
	kXMPFiles_OptimizeFileLayout(0x00000200);

	private OpenFileOptions(int value) {
		this.value = value;
	}

	private int value;

	@Override
	public int value() {
		return value;
	}
}
