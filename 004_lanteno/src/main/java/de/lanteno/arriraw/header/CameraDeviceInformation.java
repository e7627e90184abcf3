/*
 * Reads the camera and device section of an ARRI header through static native getters keyed by the
 * struct address. Accessors convert raw fields into usable values: thousandths become floats, BCD
 * words become time-code and ISO date-time text, and serial-number bytes become hex strings. The
 * CameraProperty annotations tag selected getters with a level and a property key. bcdToString is
 * the shared BCD formatter used for the date, time and time code.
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
    CameraDeviceInformation(long peer) {
        super(peer);
    }

    @CameraProperty(level = PropertyLevel.BASIC, name = "com.arri.camera.CameraSerialNumber")
    public int CameraSerialNumber() {
        return CameraSerialNumber(peer);
    }

    private static native int CameraSerialNumber(long peer);

    @CameraProperty(level = PropertyLevel.BASIC, name = "com.arri.camera.CameraId")
    public String CameraID() {
        return FourCC.decode(CameraID(peer));
    }

    private static native int CameraID(long peer);

    @CameraProperty(level = PropertyLevel.BASIC, name = "com.arri.camera.CameraIndex")
    public String CameraIndex() {
        // The raw int is treated as a Unicode code point and returned as a one-character string.
        return Character.toString(CameraIndex(peer));
    }

    private static native int CameraIndex(long peer);

    @CameraProperty(level = PropertyLevel.BASIC, name = "com.arri.camera.ShutterAngle")
    public float ShutterAngle() {
        // The field stores thousandths, so a raw 180000 gives 180.0 and a raw 25000 frame rate
        // gives 25.0.
        return (float) ShutterAngle(peer) / 1000.0f;
    }

    private static native int ShutterAngle(long peer);

    @CameraProperty(level = PropertyLevel.BASIC, name = "com.arri.camera.SensorFPS")
    public float  SensorFps() {
        return (float) SensorFps(peer) /1000.0f;
    }

    private static native int SensorFps(long peer);

    @CameraProperty(level = PropertyLevel.BASIC, name = "com.arri.camera.ProjectFps")
    public float ProjectFps() {
        return (float) ProjectFps(peer) / 1000.0f;
    }

    private static native int ProjectFps(long peer);

    // Falls back to the long serial number when both words of the short one are all ones.
    @CameraProperty(level = PropertyLevel.BASIC, name = "com.arri.camera.SxsSerialNumber")
    public String MagazineSerialNumber() {
        int[] mag = new int[2];
        final VoidPointer ptr0 = new VoidPointer(MagazineSerialNumber(peer));
        ptr0.asIntPointer().read(mag);
        // In the short form the second word is printed first as eight zero-padded hex digits;
        // words {0x1, 0x2} give "0000000200000001".
        if (mag[0] == 0xffffffff && mag[1] == 0xffffffff) {
            byte[] mag2 = new byte[32];
            final VoidPointer ptr = new VoidPointer(MagazineSerialNumberLong(peer));
            ptr.asBytePointer().read(mag2);
            boolean isEmpty = true;
            for (byte b : mag2) {
                if (b != -1) {
                    isEmpty = false;
                }
            }
            // All 32 bytes equal to 0xff yield an empty string; otherwise the bytes become 64 hex
            // characters.
            return isEmpty ? "" : BaseEncoding.base16().encode(mag2);
        } else {
            return String.format("%08x%08x", mag[1], mag[0]);
        }
    }

    private static native long MagazineSerialNumber(long peer);

    private static native long MagazineSerialNumberLong(long peer);

    // Combines the BCD date, time, UTC offset and DST fields into an ISO offset date-time.
    public OffsetDateTime DateTime() {
        final String date = bcdToString(Date(peer), "", "-");
        final String time = bcdToString(Time(peer), ":", ":", ".");

        // offset sign
        final int utcOffset = UTCOffset(peer);
        // Only the top nibble carries the sign; 0x8 there means a negative offset, while hours and
        // minutes sit in the low four BCD nibbles.
        final int sign = (utcOffset >> 28) & 0xf;
        // hours
        final int hourTens1 = (utcOffset >> 12) & 0xf;
        final int hourUnits1 = (utcOffset >> 8) & 0xf;
        // minutes
        final int minTens1 = (utcOffset >> 4) & 0xf;
        final int minUnits1 = utcOffset & 0xf;

        final int shift = DST(peer);

        final int hourTens2 = (shift >> 12) & 0xf;
        final int hourUnits2 = (shift >> 8) & 0xf;

        final int minTens2 = (shift >> 4) & 0xf;
        final int minUnits2 = shift & 0xf;

        // -1 means the field is unset and counts as zero.
        final int fixH1 = utcOffset == -1 ? 0 : hourTens1 * 10 + hourUnits1;
        final int fixM1 = utcOffset == -1 ? 0 : minTens1 * 10 + minUnits1;
        final int fixH2 = shift == -1 ? 0 : hourTens2 * 10 + hourUnits2;
        final int fixM2 = shift == -1 ? 0 : minTens2 * 10 + minUnits2;

        final boolean negative = sign == 0x8;

        // The sign applies to the UTC offset and the DST shift is added to the signed value, so
        // 05:45 plus 00:30 gives 06:15 and -05:00 plus 01:00 gives -04:00.
        final int total = (negative ? -1 : 1) * (fixH1 * 60 + fixM1) + fixH2 * 60 + fixM2;
        // Worked case: UTC offset 0x80000530 (-05:30) and DST 0x00000100 (+01:00) give -330 + 60 =
        // -270 minutes, printed as "-04:30".
        final int hours = Math.abs(total) / 60;
        final int mins = Math.abs(total) % 60;

        final String iso = String.format("%sT%s%s%02d:%02d", date, time, total < 0 ? "-" : "+", hours, mins);
        // parse throws DateTimeParseException when the assembled text is not a valid ISO offset
        // date-time, for example when a field holds non-decimal nibbles.
        return OffsetDateTime.parse(iso, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static native int Date(long peer);

    private static native int Time(long peer);

    private static native int UTCOffset(long peer);

    private static native int DST(long peer);

    public String Master_TC() {
        final int masterTC = Master_TC(peer);
        // A raw value of -1 marks an absent time code, for which null is returned.
        if (masterTC != -1) {
            final boolean dropFrame = Master_TC_isDropFrame(peer);
            // The frame pair is separated by ";" for drop-frame and ":" otherwise, giving text
            // such as "10:00:00;12".
            return bcdToString(masterTC, ":", ":", dropFrame ? ";" : ":");
        }
        return null;
    }

    private static native int Master_TC(long peer);

    private static native boolean Master_TC_isDropFrame(long peer);

    public byte[] SMPTE_UMID() {
        // Copies the 32 UMID bytes into a new array on each call.
        final byte[] tmp = new byte[32];

        final VoidPointer ptr = new VoidPointer(SMPTE_UMID(peer));
        ptr.asBytePointer().read(tmp);

        return tmp;
    }

    private static native long SMPTE_UMID(long peer);

    @CameraProperty(level = PropertyLevel.ADVANCED, name = "com.arri.camera.SupVersion")
    public String SupName() {
        final VoidPointer ptr = new VoidPointer(SupName(peer));
        // Reads a string of at most 24 bytes from the fixed-size field; the model name below is
        // limited to 20 bytes.
        return ptr.asBytePointer().readString(24);
    }

    private static native long SupName(long peer);

    @CameraProperty(level = PropertyLevel.BASIC, name = "com.arri.camera.CameraModel")
    public String CameraModel() {
        final VoidPointer ptr = new VoidPointer(CameraModel(peer));
        return ptr.asBytePointer().readString(20);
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


    // Formats eight BCD digits as pairs, putting the given separators between the pairs in order;
    // the last separator is repeated when there are fewer separators than gaps.
    private static String bcdToString(int bcd, String... separators) {
        final Iterator<String> iterator = Arrays.asList(separators).iterator();
        final StringBuilder sb = new StringBuilder();
        String separator = iterator.hasNext() ? iterator.next() : "";

        // Walks the four bytes from the top; each step emits the higher then the lower nibble, and
        // only the first three pairs get a trailing separator.
        for (int i = 28; i >= 0; i -= 8) {
            final int barlo = (bcd >> i) & 0xf;
            final int barhi = (bcd >> (i-4)) & 0xf;
            sb.append(barlo);
            sb.append(barhi);
            sb.append(i > 4 ? separator : "");
            // Time with separators ":", ":", "." turns 0x12345600 into "12:34:56.00"; the date
            // passes "" then "-", giving four digits followed by two "-"-joined pairs.
            separator = iterator.hasNext() ? iterator.next() : separator;
        }
        return sb.toString();
    }
}
