/*
 * Gives each file format a 32-bit code built from four ASCII characters, with the first character
 * in the top byte and the last in the lowest. XMPFiles.open passes the code from getCode to the
 * native OpenFile0 call, so what reaches native code is each constant's value, not its ordinal or
 * name. Names shorter than four characters are padded with spaces to fill all four bytes.
 */
package de.lanteno.xmp;

// Four-character format codes, one character per byte.
public enum FileFormat {
	
	/**
	 * Each character is widened to long before shifting, and the four bytes are joined with OR.
	 * For PDF, 'P' (0x50) << 24 gives 0x50000000, 'D' (0x44) << 16 gives 0x440000, 'F' (0x46) << 8
	 * gives 0x4600, and ' ' adds 0x20, so the code is 0x50444620. Every character here is below
	 * 0x80, so every code stays under 0x80000000.
	 */
	kXMP_PDFFile(((long)'P' << 24) | ((long)'D' << 16) | ((long)'F' << 8) | ' '),
	kXMP_PostScriptFile(((long)'P' << 24) | ((long)'S' << 16) | ((long)' ' << 8) | ' '),
	kXMP_EPSFile(((long)'E' << 24) | ((long)'P' << 16) | ((long)'S' << 8) | ' '),
	kXMP_JPEGFile(((long)'J' << 24) | ((long)'P' << 16) | ((long)'E' << 8) | 'G'),
	kXMP_JPEG2KFile(((long)'J' << 24) | ((long)'P' << 16) | ((long)'X' << 8) | ' '),
	kXMP_TIFFFile(((long)'T' << 24) | ((long)'I' << 16) | ((long)'F' << 8) | 'F'),
	kXMP_GIFFile(((long)'G' << 24) | ((long)'I' << 16) | ((long)'F' << 8) | ' '),
	kXMP_PNGFile(((long)'P' << 24) | ((long)'N' << 16) | ((long)'G' << 8) | ' '),
	kXMP_SWFFile(((long)'S' << 24) | ((long)'W' << 16) | ((long)'F' << 8) | ' '),
	kXMP_FLAFile(((long)'F' << 24) | ((long)'L' << 16) | ((long)'A' << 8) | ' '),
	kXMP_FLVFile(((long)'F' << 24) | ((long)'L' << 16) | ((long)'V' << 8) | ' '),
	kXMP_MOVFile(((long)'M' << 24) | ((long)'O' << 16) | ((long)'V' << 8) | ' '),
	kXMP_AVIFile(((long)'A' << 24) | ((long)'V' << 16) | ((long)'I' << 8) | ' '),
	kXMP_CINFile(((long)'C' << 24) | ((long)'I' << 16) | ((long)'N' << 8) | ' '),
	kXMP_WAVFile(((long)'W' << 24) | ((long)'A' << 16) | ((long)'V' << 8) | ' '),
	kXMP_MP3File(((long)'M' << 24) | ((long)'P' << 16) | ((long)'3' << 8) | ' '),
	kXMP_SESFile(((long)'S' << 24) | ((long)'E' << 16) | ((long)'S' << 8) | ' '),
	kXMP_CELFile(((long)'C' << 24) | ((long)'E' << 16) | ((long)'L' << 8) | ' '),
	kXMP_MPEGFile(((long)'M' << 24) | ((long)'P' << 16) | ((long)'E' << 8) | 'G'),
	kXMP_MPEG2File(((long)'M' << 24) | ((long)'P' << 16) | ((long)'2' << 8) | ' '),
	kXMP_MPEG4File(((long)'M' << 24) | ((long)'P' << 16) | ((long)'4' << 8) | ' '),
	kXMP_MXFFile(((long)'M' << 24) | ((long)'X' << 16) | ((long)'F' << 8) | ' '),
	kXMP_WMAVFile(((long)'W' << 24) | ((long)'M' << 16) | ((long)'A' << 8) | 'V'),
	kXMP_AIFFFile(((long)'A' << 24) | ((long)'I' << 16) | ((long)'F' << 8) | 'F'),

	kXMP_REDFile(((long)'R' << 24) | ((long)'E' << 16) | ((long)'D' << 8) | ' '),
	kXMP_P2File(((long)'P' << 24) | ((long)'2' << 16) | ((long)' ' << 8) | ' '),
	kXMP_XDCAM_FAMFile(((long)'X' << 24) | ((long)'D' << 16) | ((long)'C' << 8) | 'F'),
	kXMP_XDCAM_SAMFile(((long)'X' << 24) | ((long)'D' << 16) | ((long)'C' << 8) | 'S'),
	kXMP_XDCAM_EXFile(((long)'X' << 24) | ((long)'D' << 16) | ((long)'C' << 8) | 'X'),
	kXMP_AVCHDFile(((long)'A' << 24) | ((long)'V' << 16) | ((long)'H' << 8) | 'D'),
	kXMP_SonyHDVFile(((long)'S' << 24) | ((long)'H' << 16) | ((long)'D' << 8) | 'V'),
	kXMP_CanonXFFile(((long)'C' << 24) | ((long)'N' << 16) | ((long)'X' << 8) | 'F'),
	kXMP_AVCUltraFile(((long)'A' << 24) | ((long)'V' << 16) | ((long)'C' << 8) | 'U'),

	kXMP_HTMLFile(((long)'H' << 24) | ((long)'T' << 16) | ((long)'M' << 8) | 'L'),
	kXMP_XMLFile(((long)'X' << 24) | ((long)'M' << 16) | ((long)'L' << 8) | ' '),
	/**
	 * Unlike the other constants, this code is built from lowercase letters, giving bytes
	 * 0x74657874. An uppercase TEXT would give a different code.
	 */
	kXMP_TextFile(((long)'t' << 24) | ((long)'e' << 16) | ((long)'x' << 8) | 't'),
	kXMP_SVGFile(((long)'S' << 24) | ((long)'V' << 16) | ((long)'G' << 8) | ' '),

	kXMP_PhotoshopFile(((long)'P' << 24) | ((long)'S' << 16) | ((long)'D' << 8) | ' '),
	kXMP_IllustratorFile(((long)'A' << 24) | ((long)'I' << 16) | ((long)' ' << 8) | ' '),
	kXMP_InDesignFile(((long)'I' << 24) | ((long)'N' << 16) | ((long)'D' << 8) | 'D'),

	kXMP_AEProjectFile(((long)'A' << 24) | ((long)'E' << 16) | ((long)'P' << 8) | ' '),
	kXMP_AEProjTemplateFile(((long)'A' << 24) | ((long)'E' << 16) | ((long)'T' << 8) | ' '),
	kXMP_AEFilterPresetFile(((long)'F' << 24) | ((long)'F' << 16) | ((long)'X' << 8) | ' '),
	kXMP_EncoreProjectFile(((long)'N' << 24) | ((long)'C' << 16) | ((long)'O' << 8) | 'R'),
	kXMP_PremiereProjectFile(((long)'P' << 24) | ((long)'R' << 16) | ((long)'P' << 8) | 'J'),
	kXMP_PremiereTitleFile(((long)'P' << 24) | ((long)'R' << 16) | ((long)'T' << 8) | 'L'),

	kXMP_UCFFile(((long)'U' << 24) | ((long)'C' << 16) | ((long)'F' << 8) | ' '),

	/**
	 * Four spaces give 0x20202020, not 0, so the unknown format still carries a nonzero code.
	 */
	kXMP_UnknownFile(((long)' ' << 24) | ((long)' ' << 16) | ((long)' ' << 8) | ' ');
	
	/**
	 * Only the enum constants above call this constructor, each once during class initialization.
	 */
	private FileFormat(long code) {
		this.code = code;
	}

	/**
	 * Set once by the constructor and afterwards only read, through getCode.
	 */
	private long code;

	public long getCode() {
		return code;
	}
		
	
}
