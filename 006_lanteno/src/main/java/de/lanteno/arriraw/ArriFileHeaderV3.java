/*
 * Reads a camera raw file header that lives in native memory, reached through the address held as
 * peer. The header hands out four section views, and each view reads single fields through private
 * native static methods keyed by its own peer. Most getters pass native values through unchanged.
 * The pixel aspect ratio is turned into a fraction, and date, time, UTC offset, daylight saving
 * and timecode are decoded from packed BCD integers into text or an OffsetDateTime.
 */
package de.lanteno.arriraw;

import de.lanteno.jni.Struct;
import de.lanteno.jni.SizeOf;
import com.google.common.base.Preconditions;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Iterator;

public class ArriFileHeaderV3 extends Struct<ArriFileHeaderV3> {

  /**
   * Expected header identifiers, kept as plain ints for comparison with values such as
   * RootInformation.MagicNum(); this class never compares them itself.
   */
  public static final int ARRI_MAGIC = 1230131777;
  public static final int ARRI_HDE_MAGIC = 1096303683;
  
  /**
   * Byte size of the native header struct, fetched once from native code when the class is
   * initialised.
   */
  public static final long SIZEOF = SIZEOF();
  @SizeOf private static native long SIZEOF();

  ArriFileHeaderV3(long peer) {
    super(peer);
  }

  /**
   * Each section accessor asks native code for the address of one section inside this header and
   * wraps it in a new view, so two calls yield distinct wrappers over the same memory.
   */
  public RootInformation rootInfo() {
    return new RootInformation(rootInfo(peer));
  }

  private native static long rootInfo(long peer);

  public ImageDataInformation imageDataInfo() {
    return new ImageDataInformation(imageDataInfo(peer));
  }

  private native static long imageDataInfo(long peer);

  public ImageContentInformation imageContentInfo() {
    return new ImageContentInformation(imageContentInfo(peer));
  }

  private native static long imageContentInfo(long peer);

  public CameraDeviceInformation cameraDeviceInfo() {
    return new CameraDeviceInformation(cameraDeviceInfo(peer));
  }

  private native static long cameraDeviceInfo(long peer);

  public static class RootInformation extends Struct<RootInformation> {
    RootInformation(long peer) {
      super(peer);
    }

    public int MagicNum() {
      return MagicNum(peer);
    }

    private native static int MagicNum(long peer);

    public int ByteOrder() {
      return ByteOrder(peer);
    }
  
    private native static int ByteOrder(long peer);

    public int HeaderSize() {
      return HeaderSize(peer);
    }

    private native static int HeaderSize(long peer);

    public int VersionNumber() {
      return VersionNumber(peer);
    }

    private native static int VersionNumber(long peer);
  }

  public static class ImageDataInformation extends Struct<ImageDataInformation> {
    ImageDataInformation(long peer) {
      super(peer);
    }

    public int Width() {
      return Width(peer);
    }

    private native static int Width(long peer);

    public int Height() {
      return Height(peer);
    }

    private native static int Height(long peer);

    public int DataType() {
      return DataType(peer);
    }

    private native static int DataType(long peer);

    public int ImageDataSize() {
      return ImageDataSize(peer);
    }

    private native static int ImageDataSize(long peer);
  }

  public static class ImageContentInformation extends Struct<ImageContentInformation> {
    ImageContentInformation(long peer) {
      super(peer);
    }

    public float PixelAspectRatio() {
      return PixelAspectRatio(peer);
    }

    /**
     * Finds a small fraction for the float ratio by building continued-fraction convergents h/k
     * until h/k is within one millionth of the ratio, relative to it. For 1.5 the first term 1
     * gives 1/1, the remainder 0.5 inverts to 2, and the next convergent (2*1+1)/(2*1+0) = 3/2
     * matches and ends the loop. A negative ratio throws IllegalArgumentException, and zero yields
     * 0/1 after one pass.
     */
    public de.lanteno.math.IntRational PixelAspectRatioAsRational() {
      final float pixelAspect = PixelAspectRatio();
    
      Preconditions.checkArgument(pixelAspect >= 0);

      /* phi = [0, a_1, a_2, a_3, ...]
      h_-2 = 0, k_-2 = 1;
      h_-1 = 1, k_-1 = 0;
      h_i = a_i * h_(i-1) + h_(i-2);
      k_i = a_i * k(i-1) + k_(i-2);*/
      double d = pixelAspect;
      // Seeds h_(i-1)=1, k_(i-1)=0 and h_(i-2)=0, k_(i-2)=1, so the first pass yields
      // floor(ratio)/1.
      double h_i = 1, k_i = 0;
      double h_im1 = 0, k_im1 = 1;
      double h_ip1, k_ip1;
      do {
        double a_i = Math.floor(d);
        h_ip1 = (int) (a_i * h_i + h_im1);
        k_ip1 = (int) (a_i * k_i + k_im1);
        h_im1 = h_i;
        k_im1 = k_i;
        h_i = h_ip1;
        k_i = k_ip1;
        // Inverts the fractional remainder to produce the next continued-fraction term.
        d = 1. / (d - a_i); // 1. / (phi - floor(phi))
      } while (Math.abs(pixelAspect - (h_i / k_i)) > 0.000001 * pixelAspect);
    
      return de.lanteno.math.IntRational.of((int) h_i, (int) k_i);
    }

    private native static float PixelAspectRatio(long peer);

    /**
     * Maps the native integer code to a ColorOrder value through fromCode.
     */
    public de.lanteno.arriraw.header.ColorOrder ColorOrder() {
      return de.lanteno.arriraw.header.ColorOrder.fromCode(ColorOrder(peer));
    }

    private native static int ColorOrder(long peer);
  }

  public static class CameraDeviceInformation extends Struct<CameraDeviceInformation> {
    CameraDeviceInformation(long peer) {
      super(peer);
    }

    public float ProjectFps() {
      return ProjectFps(peer) / 1000.f; // native value is stored as fps * 1000
    }

    private native static int ProjectFps(long peer);

    /**
     * Builds an ISO-8601 offset date-time text from the BCD Date and Time fields plus the UTC
     * offset and DST fields, then parses it, so digits that are not a valid date or time make
     * parse throw DateTimeParseException. An offset or DST field equal to -1 counts as zero. Hours
     * come from the BCD digits in bits 8-15 and minutes from bits 0-7, and DST is always added.
     * Offset 0x80000530 with DST 0x00000100 gives -(5*60+30)+60 = -270 minutes.
     */
    public OffsetDateTime DateTime() {
      final String date = bcdToString(Date(peer), "", "-");
      final String time = bcdToString(Time(peer), ":", ":", ".");
      final int utcOffset = UTCOffset(peer);
      // A top nibble of 8 marks a negative UTC offset; -1 has top nibble F, so it counts as
      // positive.
      final boolean sign = ((utcOffset >> 28) & 0x0F) == 8;
      final int utcPlusHour = 
          utcOffset==-1 ? 0
          : ((utcOffset >> 12) & 0x0F)*10 
          + ((utcOffset >> 8) & 0x0F);
      final int utcOffsetMin = 
          (utcOffset==-1 ? 0
          : ((utcOffset >> 4) & 0x0F)*10 
          + (utcOffset & 0x0F));
      final int dst = DST(peer);
      final int dstHours =
          dst==-1 ? 0
          : ((dst >> 12) & 0x0F)*10
          + ((dst >> 8) & 0x0F);
      final int dstOffsetMin =
          (dst==-1 ? 0
          : ((dst >> 4) & 0x0F)*10
          + (dst & 0x0F));
      final int totalMin = (sign ? -1 : 1) * (utcPlusHour*60 + utcOffsetMin) + dstHours*60 + dstOffsetMin;
      // Splits the absolute total into hours and minutes while the sign goes separately into the
      // text, so -270 becomes -04:30.
      final int utcHour = Math.abs(totalMin) / 60;
      final int utcMin = Math.abs(totalMin) % 60;
      final String format = String.format("%sT%s%s%02d:%02d", 
          date, time, totalMin < 0 ? "-" : "+", utcHour, utcMin);
      return OffsetDateTime.parse(format, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * Turns the four bytes of a BCD int, high byte first, into eight decimal digits, with a
     * separator after each of the first three digit pairs. Separators are taken from formats in
     * order, and the last one repeats once formats run out. For 0x12345678, date formats ("", "-")
     * give 1234-56-78, and time formats (":", ":", ".") give 12:34:56.78.
     */
    private static String bcdToString(int bcd, String... formats) {
      final Iterator<String> formatIterator = Arrays.asList(formats).iterator();
      final StringBuilder sb = new StringBuilder();
      String f = formatIterator.hasNext() ? formatIterator.next() : "";
      // i steps 28, 20, 12, 4; each pass reads the high nibble at i and the low nibble at i-4.
      for (int i = 28; i >= 0; i -= 8) {
        sb.append((bcd >> i) & 0x0f);
        sb.append((bcd >> (i-4)) & 0x0f);
        sb.append(i>4 ? f : "");
        f = formatIterator.hasNext() ? formatIterator.next() : f;
      }
      return sb.toString();
    }

    private native static int Date(long peer);

    private native static int Time(long peer);

    private native static int UTCOffset(long peer);

    private native static int DST(long peer);

    /**
     * Returns the master timecode as four digit pairs joined by colons, with ; before the last
     * pair for drop-frame, or null when the native field is -1.
     */
    public String Master_TC() {
      final int masterTC_BCD = Master_TC(peer);
      return masterTC_BCD != -1 ?
          bcdToString(masterTC_BCD, ":", ":", Master_TC_isDropFrame(peer) ? ";" : ":")
          : null;
    }

    private native static int Master_TC(long peer);

    // can we rely on dropframe/nondropframe??? if not dropframe should be detected
    // maybe decoders report dropframe timecodes differently ..
    private native static boolean Master_TC_isDropFrame(long peer);

    /**
     * Copies 32 bytes from the native UMID field into a new array, so the caller owns the result.
     */
    public byte[] SMPTE_UMID() {
      byte[] umid = new byte[32];
      new VoidPointer(SMPTE_UMID(peer)).asBytePointer().getBytes2(umid);
      return umid;
    }

    private native static long SMPTE_UMID(long peer);

    /**
     * Decodes the first 20 native bytes of the model field as UTF-8.
     */
    public String CameraModel() {
      return new VoidPointer(CameraModel(peer)).asBytePointer().readUtf8(20);// assuming length of modelname is fixed
    }

    private native static long CameraModel(long peer);

    public int CameraRevision() {
      return CameraRevision(peer);
    }
  
    private native static int CameraRevision(long peer);

    public int FirmwareVersion() {
      return FirmwareVersion(peer);
    }

    private native static int FirmwareVersion(long peer);
  }
}
