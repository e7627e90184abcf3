/*
 * Reads the camera device section of the header through native accessors and turns raw fields into
 * Java values. Rate and angle fields are scaled from thousandths, and strings come from
 * fixed-width byte fields. The date, time and timecode fields are packed BCD words decoded by
 * bcdToString. Every getter reads native memory at call time and caches nothing.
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

	CameraDeviceInformation(final long peer) {
		super(peer);
	}

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.CameraSerialNumber")
	public int CameraSerialNumber() {
		return CameraSerialNumber(peer);
	}
	private static native int CameraSerialNumber(long peer);

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.CameraId")
	public String CameraID() {
		return FourCC.asString(CameraID(peer));
	}
	private static native int CameraID(long peer);

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.CameraIndex")
	public String CameraIndex() {
		// Character.toString(int) treats the native value as a Unicode code point and yields a
		// one-character string.
		return Character.toString(CameraIndex(peer));
	}
	private static native int CameraIndex(long peer);

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.ShutterAngle")
	public float ShutterAngle() {
		// Stored in thousandths, so a native 172800 becomes 172.8f; the two fps getters below
		// scale the same way.
		return ShutterAngle(peer) / 1000f;
	}
	private static native int ShutterAngle(long peer);

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.SensorFPS")
	public float SensorFps() {
		return SensorFps(peer) / 1000f;
	}
	private static native int SensorFps(long peer);

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.ProjectFps")
	public float ProjectFps() {
		return ProjectFps(peer) / 1000f;
	}
	private static native int ProjectFps(long peer);

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.SxsSerialNumber")
	public String MagazineSerialNumber() {
		// The short serial is read as two ints, and iarr[1] is printed first, so iarr[0] = 0x12
		// and iarr[1] = 0x1 give "0000000100000012" in lowercase hex.
		final int[] iarr = new int[2];
		new VoidPointer(MagazineSerialNumber(peer)).asIntPointer().read(iarr);
		// an all-ones short serial means the long serial field is used instead
		if (iarr[0] == 0xffffffff && iarr[1] == 0xffffffff) {
			final byte[] barr = new byte[32];
			new VoidPointer(MagazineSerialNumberLong(peer)).asBytePointer().read(barr);
			// A long serial made only of 0xff bytes counts as unset and yields an empty string;
			// otherwise base16 gives 64 uppercase hex characters.
			boolean empty = true;
			for (final byte b : barr) {
				if (b != (byte) 0xff) { 
					empty = false;
					break;
				}
			}
			return empty ? "" : BaseEncoding.base16().encode(barr);
		}
		return String.format("%08x%08x", iarr[1], iarr[0]);
	}
	private static native long MagazineSerialNumber(long peer);
	private static native long MagazineSerialNumberLong(long peer);

//	compound struct {
//		   bcd_t yearofcentury
//		   bcd_t year
//		   bcd_t month
//		   bcd_t day
//		} Date
//		compound struct {
//		   bcd_t hours
//		   bcd_t minutes
//		   bcd_t seconds
//		   bcd_t fraction
//		} Time
//		compound struct {
//		   uint4_t sign // 0x0 +; 0x8 -
//		   bcd_t hours
//		   bcd_t minutes
//		} UTCOffset
//		compound struct {
//		   uint4_t sign // 0x0 +; 0x8 -
//		   bcd_t hours_dst
//		   bcd_t minutes_dst
//		} DST
	public OffsetDateTime DateTime() {
		// The date bytes are joined with nothing after the first and dashes after the next two,
		// giving a four-digit year, then month and day. The time bytes give HH:MM:SS.FF, so
		// 0x12345600 becomes "12:34:56.00".
		final String date = bcdToString(Date(peer), "", "-");
		final String time = bcdToString(Time(peer), ":", ":", ".");
		final int utcOffset = UTCOffset(peer);
		// Only a top nibble of 0x8 marks a negative offset. A word of -1 yields zero hours and
		// minutes, and its 0xf nibble reads as positive. For example, 0x80000530 gives minus, 05
		// hours and 30 minutes.
		final boolean utcSign = (utcOffset >> 28 & 0xf) == 0x8;
		final int utcHours = utcOffset == -1 ? 0 : (utcOffset >> 12 & 0xf) * 10 + (utcOffset >> 8 & 0xf);
		final int utcMinutes = utcOffset == -1 ? 0 : (utcOffset >> 4 & 0xf) * 10 + (utcOffset & 0xf);
		final int dstOffset = DST(peer);
		final int dstHours = dstOffset == -1 ? 0 : (dstOffset >> 12 & 0xf) * 10 + (dstOffset >> 8 & 0xf);
		final int dstMinutes = dstOffset == -1 ? 0 : (dstOffset >> 4 & 0xf) * 10 + (dstOffset & 0xf) ;
		// DST is added to the signed UTC offset and minutes carry into hours: 01:30 plus 00:45
		// gives 02:15, -05:00 plus 01:00 gives -04:00.
		final int total = (utcSign ? -1 : 1) * (utcHours * 60 + utcMinutes) + dstHours * 60 + dstMinutes;
		// The sign is written separately from the magnitude, so -90 minutes formats as "-01:30". A
		// DateTimeParseException propagates if the decoded fields do not form a valid date-time.
		final int hours = Math.abs(total) / 60;
		final int minutes = Math.abs(total) % 60;
		return OffsetDateTime.parse(
				String.format("%sT%s%s%02d:%02d", date, time, total < 0 ? "-" : "+", hours, minutes),
				DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}
	private static native int Date(long peer);
	private static native int Time(long peer);
	private static native int UTCOffset(long peer);
	private static native int DST(long peer);

	public String Master_TC() {
		final int master_tc = Master_TC(peer);
		// A timecode word of -1 returns null; drop-frame timecode uses ';' before the frame pair,
		// as in "01:00:00;00".
		return master_tc != -1
			   ? bcdToString(master_tc, ":", ":", Master_TC_isDropFrame(peer) ? ";" : ":")
			   : null;
	}
	private static native int Master_TC(long peer);
	private static native boolean Master_TC_isDropFrame(long peer);
	public byte[] SMPTE_UMID() {
		byte[] umid = new byte[32];
		new VoidPointer(SMPTE_UMID(peer)).asBytePointer().read(umid);
		return umid;
	}
	private static native long SMPTE_UMID(long peer);

	@ArriProperty(level = PropertyLevel.ADVANCED, name="com.arri.camera.SupVersion")
	public String SupName() {
		return new VoidPointer(SupName(peer)).asBytePointer().readString(24);
	}
	private static native long SupName(long peer);

	@ArriProperty(level = PropertyLevel.BASIC, name="com.arri.camera.CameraModel")
	public String CameraModel() {
		return new VoidPointer(CameraModel(peer)).asBytePointer().readString(20);
	}
	private static native long CameraModel(long peer);

	public int CameraRevision() {
		return CameraRevision(peer);
	}
	private static native int CameraRevision(long peer);

	public int FirmwareVersion() {
		return FirmwareVersion(peer);
	}
	private static native int FirmwareVersion(long peer);
	
	private static String bcdToString(final int foo, final String... sep) {
		final Iterator<String> iterator = Arrays.asList(sep).iterator();
		final StringBuilder sb = new StringBuilder();
		String s = iterator.hasNext() ? iterator.next() : "";
		// Walks the bytes from most to least significant and appends each byte's high nibble, then
		// its low nibble, as decimal digits. After every byte but the last it appends the current
		// separator. The separator advances through sep and repeats its last entry once sep runs
		// out.
		for (int i = 28; i >= 0; i -= 8) {
			final int temp = foo >> i;
			sb.append(temp & 0xf);
			sb.append(foo >> i - 4 & 0xf);
			sb.append(i > 4 ? s : "");
			s = iterator.hasNext() ? iterator.next() : s;
		}
		return sb.toString();
	}
}
