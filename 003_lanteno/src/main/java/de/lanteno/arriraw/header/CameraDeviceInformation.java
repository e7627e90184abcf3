/*
 * Reads camera and device fields from a native header section at peer and converts the raw values
 * into Java types. Rates and angles arrive in thousandths and are scaled to floats, and
 * identifiers are formatted as text. Date, time, UTC offsets and timecode are packed BCD values
 * that bcdToString and DateTime turn into strings and an OffsetDateTime. Every accessor rereads
 * native memory on each call.
 */
package de.lanteno.arriraw.header;

import com.google.common.io.BaseEncoding;

import de.lanteno.arriraw.VoidPointer;
import de.lanteno.jni.Struct;
import de.lanteno.media.av.FourCC;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Iterator;

public class CameraDeviceInformation extends Struct<CameraDeviceInformation> {

	CameraDeviceInformation(long handle) {
		super(handle);
	}

	@CameraProperty(level = AccessLevel.BASIC, key = "com.arri.camera.CameraSerialNumber")
	public int CameraSerialNumber() {
		return CameraSerialNumber(peer);
	}

	private static native int CameraSerialNumber(long address);

	@CameraProperty(level = AccessLevel.BASIC, key = "com.arri.camera.CameraId")
	public String CameraID() {
		return FourCC.toFourCcString(CameraID(peer));
	}

	private static native int CameraID(long address);

	@CameraProperty(level = AccessLevel.BASIC, key = "com.arri.camera.CameraIndex")
	public String CameraIndex() {
		// The native int is taken as a Unicode code point and returned as that single character.
		return Character.toString(CameraIndex(peer));
	}

	private static native int CameraIndex(long address);

	@CameraProperty(level = AccessLevel.BASIC, key = "com.arri.camera.ShutterAngle")
	public float ShutterAngle() {
		// The raw value is in thousandths, so 180000 reads as 180.0; the two fps getters scale the
		// same way.
		return ShutterAngle(peer) / 1000f;
	}

	private static native int ShutterAngle(long address);

	@CameraProperty(level = AccessLevel.BASIC, key = "com.arri.camera.SensorFPS")
	public float SensorFps() {
		return SensorFps(peer) / 1000f;
	}

	private static native int SensorFps(long address);

	@CameraProperty(level = AccessLevel.BASIC, key = "com.arri.camera.ProjectFps")
	public float ProjectFps() {
		return ProjectFps(peer) / 1000f;
	}

	private static native int ProjectFps(long address);

	@CameraProperty(level = AccessLevel.BASIC, key = "com.arri.camera.SxsSerialNumber")
	public String MagazineSerialNumber() {
		// The short serial is two ints; when both are -1 (all bits set), it counts as absent and
		// the 32-byte long serial is used instead.
		int[] shortMedSn = new int[2];
		new VoidPointer(MagazineSerialNumber(peer)).asIntPointer().getInts(shortMedSn);
		if (shortMedSn[0] == -1 && shortMedSn[1] == -1) {
			byte[] longMedSn = new byte[32];
			new VoidPointer(MagazineSerialNumberLong(peer)).asBytePointer().getBytes2(longMedSn);

			boolean empty = true;
			for (byte b : longMedSn) {
				if (b != -1) {
					empty = false;
					break;
				}
			}
			// A long serial made only of 0xFF bytes counts as empty and yields the empty string;
			// otherwise it becomes 64 upper-case hex digits.
			return empty ? "" : BaseEncoding.base16().encode(longMedSn);
		}
		// The second int is printed first, each as eight lower-case hex digits, so {0x1, 0xab}
		// gives 000000ab00000001.
		return String.format("%08x%08x", shortMedSn[1], shortMedSn[0]);
	}

	private static native long MagazineSerialNumber(long address);

	private static native long MagazineSerialNumberLong(long address);

	public OffsetDateTime DateTime() {
		// Each value holds eight BCD digits, so 0x12345678 gives 1234-56-78 as the date and
		// 12:34:56.78 as the time; both become the ISO text parsed at the end.
		String date = bcdToString(Date(peer), "", "-");
		String time = bcdToString(Time(peer), ":", ":", ".");

		// offsets are BCD coded hours and minutes, a top nibble of 8 selects a negative sign
		int standardTZ = UTCOffset(peer);
		// The sign applies to the standard offset; the daylight offset is added to the signed value.
		boolean negative = ((standardTZ >> 28) & 0xF) == 8;
		// An offset of -1 means none and counts as zero. Otherwise the hour comes from the third
		// and fourth nibbles from the right and the minutes from the lowest two, so 0x0530 gives 5
		// h 30 min.
		int hour = standardTZ == -1 ? 0 : ((standardTZ >> 12) & 0xF) * 10 + ((standardTZ >> 8) & 0xF);
		int min = standardTZ == -1 ? 0 : ((standardTZ >> 4) & 0xF) * 10 + (standardTZ & 0xF);
		int total = (negative ? -1 : 1) * (hour * 60 + min);

		int daylightTZ = DST(peer);
		// The daylight offset is decoded the same way and added in minutes, with no sign of its
		// own.
		total += daylightTZ == -1 ? 0 : (((daylightTZ >> 12) & 0xF) * 10 + ((daylightTZ >> 8) & 0xF)) * 60;
		total += daylightTZ == -1 ? 0 : ((daylightTZ >> 4) & 0xF) * 10 + (daylightTZ & 0xF);

		// Minutes over 59 carry into hours, so 01:45 plus 00:30 gives 02:15, and -05:00 plus
		// 01:00 gives -04:00.
		hour = Math.abs(total) / 60;
		min = Math.abs(total) % 60;
		// Hours and minutes are printed as two digits after the sign of the total. Non-decimal BCD
		// digits in the date or time make the parse throw a DateTimeParseException.
		return OffsetDateTime.parse(String.format("%sT%s%s%02d:%02d", date, time, total < 0 ? "-" : "+", hour, min), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	private static native int Date(long address);

	private static native int Time(long address);

	private static native int UTCOffset(long address);

	private static native int DST(long address);

	public String Master_TC() {
		int tmc = Master_TC(peer);
		// A raw -1 means no timecode and gives null. Drop-frame timecode puts ';' before the frame
		// pair, so 0x01020304 reads 01:02:03;04.
		return tmc != -1 ? bcdToString(tmc, ":", ":", Master_TC_isDropFrame(peer) ? ";" : ":") : null;
	}

	private static native int Master_TC(long address);

	private static native boolean Master_TC_isDropFrame(long address);

	public byte[] SMPTE_UMID() {
		byte[] umid = new byte[32];
		// The UMID is copied as 32 raw bytes without interpretation.
		new VoidPointer(SMPTE_UMID(peer)).asBytePointer().getBytes2(umid);
		return umid;
	}

	private static native long SMPTE_UMID(long address);

	@CameraProperty(level = AccessLevel.ADVANCED, key = "com.arri.camera.SupVersion")
	public String SupName() {
		// Fixed-size text fields read as UTF-8: 24 bytes here and 20 for the camera model.
		return new VoidPointer(SupName(peer)).asBytePointer().readUtf8(24);
	}

	private static native long SupName(long address);

	@CameraProperty(level = AccessLevel.BASIC, key = "com.arri.camera.CameraModel")
	public String CameraModel() {
		return new VoidPointer(CameraModel(peer)).asBytePointer().readUtf8(20);
	}

	private static native long CameraModel(long address);

	public int CameraRevision() {
		return CameraRevision(peer);
	}

	private static native int CameraRevision(long address);

	public int FirmwareVersion() {
		return FirmwareVersion(peer);
	}

	private static native int FirmwareVersion(long address);

	/**
	 * Walks four byte-sized pairs from the top nibble down, printing each nibble as a decimal
	 * number. Separators are used in order, the last one repeats, and none follows the final pair.
	 * With separators "" and "-", 0x12345678 becomes 1234-56-78. A nibble above 9 prints as two
	 * digits, so 0xA prints as 10.
	 */
	private static String bcdToString(int bcd, String... separators) {
		Iterator<String> sepSupp = Arrays.asList(separators).iterator();
		StringBuilder sb = new StringBuilder();
		String lastSep = sepSupp.hasNext() ? sepSupp.next() : "";

		int offset = 28;
		while (offset >= 0) {
			sb.append((bcd >> offset) & 0xF);
			sb.append((bcd >> (offset - 4)) & 0xF);
			sb.append(offset > 4 ? lastSep : "");

			lastSep = sepSupp.hasNext() ? sepSupp.next() : lastSep;
			offset -= 8;
		}
		return sb.toString();
	}
}
