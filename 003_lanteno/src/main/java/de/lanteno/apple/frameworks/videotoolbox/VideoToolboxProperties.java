/*
 * Declares VideoToolbox symbol handles as static fields. Each one is built by FrameworkSymbol.of
 * from the framework name "VideoToolbox", an exported symbol name and CFString.class as the
 * expected type. The frame option key, the encoder specification keys, the entropy modes and the
 * profile levels sit in nested interfaces, whose fields are implicitly public static final. The
 * compression property keys and one CFNumber sit directly on the class. There are no methods and
 * no mutable state, so no call order is needed; only Java class initialization sets when each
 * FrameworkSymbol.of call runs. Reading a class-level field runs all class-level initializers
 * once, while a nested interface runs its own initializers only when one of its fields is first
 * read, because none of these fields is a compile-time constant.
 */
package de.lanteno.apple.frameworks.videotoolbox;

import de.lanteno.apple.frameworks.symbols.FrameworkSymbol;
import de.lanteno.apple.frameworks.corefoundation.CFNumber;
import de.lanteno.apple.frameworks.corefoundation.CFString;

/**
 * Constants resolved by name from the VideoToolbox framework.
 */
public class VideoToolboxProperties {
    /**
     * Holds one key, under the kVTEncodeFrameOptionKey_ prefix. Like every nested interface here,
     * it is a namespace with no methods, and its field is created when EncodeFrameOption is first
     * initialized, not when the outer class is.
     */
    public interface EncodeFrameOption {
        FrameworkSymbol<CFString> forceKeyFrame = FrameworkSymbol.of("VideoToolbox",
                "kVTEncodeFrameOptionKey_ForceKeyFrame", CFString.class);
    }

    /**
     * Groups three keys. The first two use the kVTVideoEncoderSpecification_ prefix, but the third
     * is looked up under a kVTCompressionPropertyKey_ name, so searching for the specification
     * prefix will not find it.
     */
    public interface VideoEncoderSpecification {
        FrameworkSymbol<CFString> enableHardwareAcceleratedEncoder = FrameworkSymbol.of("VideoToolbox",
                "kVTVideoEncoderSpecification_EnableHardwareAcceleratedVideoEncoder", CFString.class);
        FrameworkSymbol<CFString> requireHardwareAcceleratedEncoder = FrameworkSymbol.of("VideoToolbox",
                "kVTVideoEncoderSpecification_RequireHardwareAcceleratedVideoEncoder", CFString.class);
        FrameworkSymbol<CFString> usingHardwareAcceleratedEncoder = FrameworkSymbol.of("VideoToolbox",
                "kVTCompressionPropertyKey_UsingHardwareAcceleratedVideoEncoder", CFString.class);
    }

    /**
     * Each Java field is the lower-cased suffix of its exported name, for example cabac for
     * kVTH264EntropyMode_CABAC.
     */
    public interface H264EntropyMode {
        FrameworkSymbol<CFString> cavlc = FrameworkSymbol.of("VideoToolbox",
                "kVTH264EntropyMode_CAVLC", CFString.class);
        FrameworkSymbol<CFString> cabac = FrameworkSymbol.of("VideoToolbox",
                "kVTH264EntropyMode_CABAC", CFString.class);
    }

    /**
     * Profile-level names come in three blocks: H.264 first, then MP4V, then H263. Each H.264
     * profile (Baseline, Main, Extended, High) ends with an AutoLevel entry, which the Java names
     * shorten to Auto, for example h264HighAuto for kVTProfileLevel_H264_High_AutoLevel. The
     * quoted string, not the field name, is what gets resolved, so only the string has to match
     * the framework export exactly.
     */
    public interface ProfileLevel {
        /**
         * Baseline alone starts at level 1_3. The Main and High runs below each step through 3_0,
         * 3_1, 3_2, 4_0, 4_1, 4_2, 5_0, 5_1 and 5_2, which is nine levels, before their Auto
         * entry.
         */
        FrameworkSymbol<CFString> h264Baseline1_3 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Baseline_1_3", CFString.class);
        FrameworkSymbol<CFString> h264Baseline3_0 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Baseline_3_0", CFString.class);
        FrameworkSymbol<CFString> h264Baseline3_1 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Baseline_3_1", CFString.class);
        FrameworkSymbol<CFString> h264Baseline3_2 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Baseline_3_2", CFString.class);
        FrameworkSymbol<CFString> h264Baseline4_0 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Baseline_4_0", CFString.class);
        FrameworkSymbol<CFString> h264Baseline4_1 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Baseline_4_1", CFString.class);
        FrameworkSymbol<CFString> h264Baseline4_2 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Baseline_4_2", CFString.class);
        FrameworkSymbol<CFString> h264Baseline5_0 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Baseline_5_0", CFString.class);
        FrameworkSymbol<CFString> h264Baseline5_1 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Baseline_5_1", CFString.class);
        FrameworkSymbol<CFString> h264Baseline5_2 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Baseline_5_2", CFString.class);
        FrameworkSymbol<CFString> h264BaselineAuto = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Baseline_AutoLevel", CFString.class);
        FrameworkSymbol<CFString> h264Main3_0 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Main_3_0", CFString.class);
        FrameworkSymbol<CFString> h264Main3_1 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Main_3_1", CFString.class);
        FrameworkSymbol<CFString> h264Main3_2 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Main_3_2", CFString.class);
        FrameworkSymbol<CFString> h264Main4_0 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Main_4_0", CFString.class);
        FrameworkSymbol<CFString> h264Main4_1 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Main_4_1", CFString.class);
        FrameworkSymbol<CFString> h264Main4_2 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Main_4_2", CFString.class);
        FrameworkSymbol<CFString> h264Main5_0 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Main_5_0", CFString.class);
        FrameworkSymbol<CFString> h264Main5_1 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Main_5_1", CFString.class);
        FrameworkSymbol<CFString> h264Main5_2 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Main_5_2", CFString.class);
        FrameworkSymbol<CFString> h264MainAuto = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Main_AutoLevel", CFString.class);
        /**
         * Extended has only level 5_0 plus its automatic entry, unlike the full level runs of the
         * other H.264 profiles.
         */
        FrameworkSymbol<CFString> h264Extended5_0 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Extended_5_0", CFString.class);
        FrameworkSymbol<CFString> h264ExtendedAuto = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_Extended_AutoLevel", CFString.class);
        FrameworkSymbol<CFString> h264High3_0 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_High_3_0", CFString.class);
        FrameworkSymbol<CFString> h264High3_1 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_High_3_1", CFString.class);
        FrameworkSymbol<CFString> h264High3_2 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_High_3_2", CFString.class);
        FrameworkSymbol<CFString> h264High4_0 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_High_4_0", CFString.class);
        FrameworkSymbol<CFString> h264High4_1 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_High_4_1", CFString.class);
        FrameworkSymbol<CFString> h264High4_2 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_High_4_2", CFString.class);
        FrameworkSymbol<CFString> h264High5_0 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_High_5_0", CFString.class);
        FrameworkSymbol<CFString> h264High5_1 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_High_5_1", CFString.class);
        FrameworkSymbol<CFString> h264High5_2 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_High_5_2", CFString.class);
        FrameworkSymbol<CFString> h264HighAuto = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H264_High_AutoLevel", CFString.class);

        /**
         * MP4V field names follow the exported suffix directly, for example mp4vSimpleL2 for
         * kVTProfileLevel_MP4V_Simple_L2. Simple covers L0 to L3 and Main covers L2 to L4.
         */
        FrameworkSymbol<CFString> mp4vSimpleL0 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_MP4V_Simple_L0", CFString.class);
        FrameworkSymbol<CFString> mp4vSimpleL1 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_MP4V_Simple_L1", CFString.class);
        FrameworkSymbol<CFString> mp4vSimpleL2 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_MP4V_Simple_L2", CFString.class);
        FrameworkSymbol<CFString> mp4vSimpleL3 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_MP4V_Simple_L3", CFString.class);
        FrameworkSymbol<CFString> mp4vMainL2 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_MP4V_Main_L2", CFString.class);
        FrameworkSymbol<CFString> mp4vMainL3 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_MP4V_Main_L3", CFString.class);
        FrameworkSymbol<CFString> mp4vMainL4 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_MP4V_Main_L4", CFString.class);
        /**
         * AdvancedSimple runs from L0 to L4, five entries, the widest MP4V range in this
         * interface.
         */
        FrameworkSymbol<CFString> mp4vAdvancedSimpleL0 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_MP4V_AdvancedSimple_L0", CFString.class);
        FrameworkSymbol<CFString> mp4vAdvancedSimpleL1 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_MP4V_AdvancedSimple_L1", CFString.class);
        FrameworkSymbol<CFString> mp4vAdvancedSimpleL2 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_MP4V_AdvancedSimple_L2", CFString.class);
        FrameworkSymbol<CFString> mp4vAdvancedSimpleL3 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_MP4V_AdvancedSimple_L3", CFString.class);
        FrameworkSymbol<CFString> mp4vAdvancedSimpleL4 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_MP4V_AdvancedSimple_L4", CFString.class);

        /**
         * H263 field names keep both the profile number and the level number from the exported
         * name, so h263Profile3Level45 pairs profile 3 with level 45. Only profile 0 has two
         * levels here.
         */
        FrameworkSymbol<CFString> h263Profile0Level10 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H263_Profile0_Level10", CFString.class);
        FrameworkSymbol<CFString> h263Profile0Level45 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H263_Profile0_Level45", CFString.class);
        FrameworkSymbol<CFString> h263Profile3Level45 = FrameworkSymbol.of("VideoToolbox",
                "kVTProfileLevel_H263_Profile3_Level45", CFString.class);
    }

    /**
     * From here on, the keys are plain static final fields of the outer class, and every exported
     * name uses the kVTCompressionPropertyKey_ prefix. Reading any one of them initializes all of
     * them together with unlimitedFrameDelayCount, but none of the nested interfaces.
     */
    public static final FrameworkSymbol<CFString> numberOfPendingFrames =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_NumberOfPendingFrames", CFString.class);

    /**
     * The Java name drops the Is from the exported PixelBufferPoolIsShared, so searching for the
     * field name will not find the exported string.
     */
    public static final FrameworkSymbol<CFString> pixelBufferPoolShared =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_PixelBufferPoolIsShared", CFString.class);

    public static final FrameworkSymbol<CFString> videoEncoderPixelBufferAttributes =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_VideoEncoderPixelBufferAttributes", CFString.class);

    /**
     * Distinct from maxKeyFrameIntervalDuration below, which looks up a separate exported name
     * ending in Duration.
     */
    public static final FrameworkSymbol<CFString> maxKeyFrameInterval =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_MaxKeyFrameInterval", CFString.class);

    public static final FrameworkSymbol<CFString> maxKeyFrameIntervalDuration =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_MaxKeyFrameIntervalDuration", CFString.class);

    public static final FrameworkSymbol<CFString> allowTemporalCompression =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_AllowTemporalCompression", CFString.class);

    public static final FrameworkSymbol<CFString> allowFrameReordering =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_AllowFrameReordering", CFString.class);

    public static final FrameworkSymbol<CFString> averageBitRate =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_AverageBitRate", CFString.class);

    public static final FrameworkSymbol<CFString> dataRateLimits =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_DataRateLimits", CFString.class);

    public static final FrameworkSymbol<CFString> quality =
            FrameworkSymbol.of("VideoToolbox", "kVTCompressionPropertyKey_Quality", CFString.class);

    public static final FrameworkSymbol<CFString> moreFramesBeforeStart =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_MoreFramesBeforeStart", CFString.class);

    public static final FrameworkSymbol<CFString> moreFramesAfterEnd =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_MoreFramesAfterEnd", CFString.class);

    /**
     * Its exported name shares the ProfileLevel stem with the nested ProfileLevel interface, whose
     * fields hold the kVTProfileLevel_ names.
     */
    public static final FrameworkSymbol<CFString> profileLevel =
            FrameworkSymbol.of("VideoToolbox", "kVTCompressionPropertyKey_ProfileLevel", CFString.class);

    /**
     * Shares its stem with the H264EntropyMode interface near the top, which holds the CAVLC and
     * CABAC names.
     */
    public static final FrameworkSymbol<CFString> h264EntropyMode =
            FrameworkSymbol.of("VideoToolbox", "kVTCompressionPropertyKey_H264EntropyMode", CFString.class);

    public static final FrameworkSymbol<CFString> depth =
            FrameworkSymbol.of("VideoToolbox", "kVTCompressionPropertyKey_Depth", CFString.class);

    public static final FrameworkSymbol<CFString> maxFrameDelayCount =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_MaxFrameDelayCount", CFString.class);

    /**
     * The only class-level field that is not a FrameworkSymbol. CFNumber.create(-1) runs once
     * during class initialization, so the field always refers to the same instance holding -1. It
     * is a value rather than a symbol looked up by name, and nothing in this class links it to a
     * particular key.
     */
    public static final CFNumber unlimitedFrameDelayCount = CFNumber.create(-1);

    public static final FrameworkSymbol<CFString> maxH264SliceBytes =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_MaxH264SliceBytes", CFString.class);

    public static final FrameworkSymbol<CFString> realTime =
            FrameworkSymbol.of("VideoToolbox", "kVTCompressionPropertyKey_RealTime", CFString.class);

    public static final FrameworkSymbol<CFString> sourceFrameCount =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_SourceFrameCount", CFString.class);

    public static final FrameworkSymbol<CFString> expectedFrameRate =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_ExpectedFrameRate", CFString.class);

    public static final FrameworkSymbol<CFString> expectedDuration =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_ExpectedDuration", CFString.class);

    /**
     * The remaining keys follow the same pattern to the end of the class. Each field name is a
     * camel-cased form of the exported suffix; yCbCrMatrix and iccProfile lower-case the leading
     * letters of YCbCrMatrix and ICCProfile.
     */
    public static final FrameworkSymbol<CFString> cleanAperture =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_CleanAperture", CFString.class);

    public static final FrameworkSymbol<CFString> pixelAspectRatio =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_PixelAspectRatio", CFString.class);

    public static final FrameworkSymbol<CFString> fieldCount =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_FieldCount", CFString.class);

    public static final FrameworkSymbol<CFString> fieldDetail =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_FieldDetail", CFString.class);

    /**
     * The Java name keeps 16x9 from the exported AspectRatio16x9 suffix unchanged.
     */
    public static final FrameworkSymbol<CFString> aspectRatio16x9 =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_AspectRatio16x9", CFString.class);

    public static final FrameworkSymbol<CFString> progressiveScan =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_ProgressiveScan", CFString.class);

    public static final FrameworkSymbol<CFString> colorPrimaries =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_ColorPrimaries", CFString.class);

    public static final FrameworkSymbol<CFString> transferFunction =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_TransferFunction", CFString.class);

    public static final FrameworkSymbol<CFString> yCbCrMatrix =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_YCbCrMatrix", CFString.class);

    public static final FrameworkSymbol<CFString> iccProfile =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_ICCProfile", CFString.class);

    /**
     * A new class-level key needs another static final FrameworkSymbol.of call with the framework
     * name "VideoToolbox", the exact exported string and CFString.class. It then joins the
     * class-level initialization batch, so it is created whenever any other class-level field is
     * first read.
     */
    public static final FrameworkSymbol<CFString> pixelTransferProperties =
            FrameworkSymbol.of("VideoToolbox",
                    "kVTCompressionPropertyKey_PixelTransferProperties", CFString.class);
}
