/*
 * Reads the master/slave flag and the eye channel from a native header block, and turns each raw
 * int into an enum through fromCode. Both lookups scan the enum constants. For codes they don't
 * know, they log a warning through the class logger and return null, so the tagged accessors
 * MasterFlag and ChannelInfo can return null.
 */
package de.lanteno.arriraw.header;

import de.lanteno.jni.Struct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VfxInformation extends Struct<VfxInformation> {
  static Logger logger = LoggerFactory.getLogger(VfxInformation.class);

  VfxInformation(long peer) {
    super(peer);
  }

  @CameraProperty(key="com.arri.camera.MasterSlave", level=AccessLevel.BASIC)
  public MasterState MasterFlag() { return MasterState.fromCode(MasterFlag(peer)); }
  private static native int MasterFlag(long peer);

  @CameraProperty(key="com.arri.camera.EyeIndex", level=AccessLevel.BASIC)
  public EyeChannel ChannelInfo() { return EyeChannel.fromCode(ChannelInfo(peer)); }
  private static native int ChannelInfo(long peer);

  /**
   * toString returns the label, not the constant name; for example, LEFT_EYE prints as LEFT and
   * MULTI_EYE prints as MULTI.
   */
  public static enum EyeChannel {
    SINGLE(0x00000000, "SINGLE"),
    LEFT_EYE(0x00000001, "LEFT"),
    RIGHT_EYE(0x00000002, "RIGHT"),
    MULTI_EYE(0x00000003, "MULTI");

    public final int code;
    public final String label;
    EyeChannel(int code, String label) { this.code = code; this.label = label; }

    public static EyeChannel fromCode(int code) {
      for (EyeChannel m : EyeChannel.values()) {
        if (code == m.code) {
          return m;
        }
      }
      logger.warn("Unknown channel info: {}", code);
      return null;
    }

    @Override public String toString() { return this.label; }
  }

  /**
   * Code 0 maps to INDEPENDENT, whose label is OFF and not the constant name.
   */
  public static enum MasterState {
    INDEPENDENT(0x00000000, "OFF"),
    MASTER(0x000000001, "MASTER"),
    SLAVE(0x000000002, "SLAVE");

    public final int code;
    public final String label;
    MasterState(int code, String label) { this.code = code; this.label = label; }

    public static MasterState fromCode(int code) {
      for (MasterState m : MasterState.values()) {
        if (code == m.code) {
          return m;
        }
      }
      logger.warn("Unknown master flag: {}", code);
      return null;
    }

    @Override public String toString() { return this.label; }
  }
}
