/*
 * Mirrors native integer error codes as enum constants, grouped in the ranges 0–16, 101–118 and
 * 201–211. fromValue turns a raw code back into a constant through JNI.enumFromValue.
 */
package de.lanteno.xmp;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

public enum XMP_ErrorCode implements IntEnum<XMP_ErrorCode> {
	
	/**
	 * -1 marks the absence of an error and is kept apart from 0, which is the unknown error.
	 */
	kXMPErr_NoError	(-1),

	kXMPErr_Unknown		(0),
	kXMPErr_TBD			(1),
	kXMPErr_Unavailable	(2),
	kXMPErr_BadObject	(3),
	kXMPErr_BadParam	(4),
	kXMPErr_BadValue	(5),
	kXMPErr_AssertFailure	(6),
	kXMPErr_EnforceFailure	(7),
	kXMPErr_Unimplemented	(8),
	kXMPErr_InternalFailure	(9),
	kXMPErr_Deprecated		(10),
	kXMPErr_ExternalFailure	(11),
	kXMPErr_UserAbort	(12),
	kXMPErr_StdException(13),
	kXMPErr_UnknownException	(14),
	kXMPErr_NoMemory	(15),
	kXMPErr_ProgressAbort	(16),
	
	kXMPErr_BadSchema	(101),
	kXMPErr_BadXPath	(102),
	kXMPErr_BadOptions	(103),
	kXMPErr_BadIndex	(104),
	kXMPErr_BadIterPosition	(105),
	kXMPErr_BadParse	(106),
	kXMPErr_BadSerialize	(107),
	kXMPErr_BadFileFormat	(108),
	kXMPErr_NoFileHandler	(109),
	kXMPErr_TooLargeForJPEG(110),
	kXMPErr_NoFile	(111),
	kXMPErr_FilePermission	(112),
	kXMPErr_DiskSpace	(113),
	kXMPErr_ReadError	(114),
	kXMPErr_WriteError	(115),
	kXMPErr_BadBlockFormat	(116),
	kXMPErr_FilePathNotAFile(117),
	kXMPErr_RejectedFileExtension(118),	
	
	kXMPErr_BadXML		(201),
	kXMPErr_BadRDF (202),
	kXMPErr_BadXMP (203),

	kXMPErr_EmptyIterator (204),

	kXMPErr_BadUnicode (205),
	kXMPErr_BadTIFF (206),
	kXMPErr_BadJPEG (207),
	kXMPErr_BadPSD (208),
	kXMPErr_BadPSIR (209),
	kXMPErr_BadIPTC (210),
	kXMPErr_BadMPEG (211);

	private XMP_ErrorCode(int value) {
		this.value = value;
	}

	/**
	 * Fixed for each constant by the constructor and exposed through value for IntEnum.
	 */
	private int value;

	@Override
	public int value() {
		return value;
	}
	
	public static XMP_ErrorCode fromValue(int value) {
		// values() builds a new array on each call, and that array is passed as the candidates to
		// search by value.
		return JNI.enumFromValue(value, values());
	}
	
}
