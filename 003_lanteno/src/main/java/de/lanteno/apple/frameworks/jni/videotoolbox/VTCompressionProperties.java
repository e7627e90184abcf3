/*
 * Exposes VideoToolbox compression constants as public static CFStringRef fields: session property
 * keys, profile-level values for the profile key, H.264 entropy-mode values, encoder-specification
 * keys and one per-frame option key. When the class is first initialized, its static block loads
 * the native library and then fills every field in one pass. Most fields come from a private
 * native getter, but the two HEVC auto-level values are looked up by symbol name. Callers only
 * read the fields, using them as keys or values in the dictionaries given to a compression
 * session; nothing here touches a session itself.
 */
package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;
import de.lanteno.jni.AvailableOn;
import de.lanteno.jni.Library;
import de.lanteno.jni.MacOsVersion;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.PlatformTarget;

/**
 * The library name and header target match those of VTCompressionSession, whose create and encode
 * calls take the dictionaries these keys go into.
 */
@NativeLibrary2(name = "AppleFrameworks")
@PlatformTarget(name = "VideoToolbox/VTCompressionSession.h")
public class VTCompressionProperties extends Library {

    /**
     * CFStringRef kVTCompressionPropertyKey_NumberOfPendingFrames
     */
    public static CFStringRef keyNumberOfPendingFrames;
    /**
     * CFStringRef kVTCompressionPropertyKey_PixelBufferPoolIsShared
     */
    public static CFStringRef keyPixelBufferPoolIsShared;
    /**
     * CFStringRef kVTCompressionPropertyKey_VideoEncoderPixelBufferAttributes
     */
    public static CFStringRef keyVideoEncoderPixelBufferAttributes;
    /**
     * CFStringRef kVTCompressionPropertyKey_MaxKeyFrameInterval
     */
    public static CFStringRef keyMaxKeyFrameInterval;
    /**
     * CFStringRef kVTCompressionPropertyKey_MaxKeyFrameIntervalDuration
     */
    public static CFStringRef keyMaxKeyFrameIntervalDuration;
    /**
     * CFStringRef kVTCompressionPropertyKey_AllowTemporalCompression
     */
    public static CFStringRef keyAllowTemporalCompression;
    /**
     * CFStringRef kVTCompressionPropertyKey_AllowFrameReordering
     */
    public static CFStringRef keyAllowFrameReordering;
    /**
     * CFStringRef kVTCompressionPropertyKey_AverageBitRate
     */
    public static CFStringRef keyAverageBitRate;
    /**
     * CFStringRef kVTCompressionPropertyKey_DataRateLimits
     */
    public static CFStringRef keyDataRateLimits;
    /**
     * CFStringRef kVTCompressionPropertyKey_Quality
     */
    public static CFStringRef keyQuality;
    /**
     * CFStringRef kVTCompressionPropertyKey_MoreFramesBeforeStart
     */
    public static CFStringRef keyMoreFramesBeforeStart;
    /**
     * CFStringRef kVTCompressionPropertyKey_MoreFramesAfterEnd
     */
    public static CFStringRef keyMoreFramesAfterEnd;
    /**
     * CFStringRef kVTCompressionPropertyKey_ProfileLevel
     */
    public static CFStringRef keyProfileLevel;

    // Looked up by symbol name, only available from macOS 10.13 on
    @AvailableOn(version = MacOsVersion.__MAC_10_13)
    public static final CFStringRef hevcMainAutoLevel;

    /**
     * Like the field above it, this blank final must be assigned exactly once in the static block,
     * so removing or duplicating that assignment stops compilation; Main10 is the 10-bit HEVC
     * profile.
     */
    @AvailableOn(version = MacOsVersion.__MAC_10_13)
    public static final CFStringRef hevcMain10AutoLevel;

    /**
     * CFStringRef kVTProfileLevel_H264_Baseline_1_3. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Baseline13;
    /**
     * CFStringRef kVTProfileLevel_H264_Baseline_3_0. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Baseline30;
    /**
     * CFStringRef kVTProfileLevel_H264_Baseline_3_1. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Baseline31;
    /**
     * CFStringRef kVTProfileLevel_H264_Baseline_3_2. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Baseline32;
    /**
     * CFStringRef kVTProfileLevel_H264_Baseline_4_0. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Baseline40;
    /**
     * CFStringRef kVTProfileLevel_H264_Baseline_4_1. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Baseline41;
    /**
     * CFStringRef kVTProfileLevel_H264_Baseline_4_2. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Baseline42;
    /**
     * CFStringRef kVTProfileLevel_H264_Baseline_5_0. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Baseline50;
    /**
     * CFStringRef kVTProfileLevel_H264_Baseline_5_1. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Baseline51;
    /**
     * CFStringRef kVTProfileLevel_H264_Baseline_5_2. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Baseline52;
    /**
     * CFStringRef kVTProfileLevel_H264_Baseline_AutoLevel. See #keyProfileLevel.
     */
    public static CFStringRef profileH264BaselineAutoLevel;

    /**
     * CFStringRef kVTProfileLevel_H264_Main_3_0. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Main30;
    /**
     * CFStringRef kVTProfileLevel_H264_Main_3_1. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Main31;
    /**
     * CFStringRef kVTProfileLevel_H264_Main_3_2. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Main32;
    /**
     * CFStringRef kVTProfileLevel_H264_Main_4_0. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Main40;
    /**
     * CFStringRef kVTProfileLevel_H264_Main_4_1. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Main41;
    /**
     * CFStringRef kVTProfileLevel_H264_Main_4_2. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Main42;
    /**
     * CFStringRef kVTProfileLevel_H264_Main_5_0. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Main50;
    /**
     * CFStringRef kVTProfileLevel_H264_Main_5_1. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Main51;
    /**
     * CFStringRef kVTProfileLevel_H264_Main_5_2. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Main52;
    /**
     * CFStringRef kVTProfileLevel_H264_Main_AutoLevel. See #keyProfileLevel.
     */
    public static CFStringRef profileH264MainAutoLevel;

    /**
     * CFStringRef kVTProfileLevel_H264_Extended_5_0. See #keyProfileLevel.
     */
    public static CFStringRef profileH264Extended50;
    /**
     * CFStringRef kVTProfileLevel_H264_Extended_AutoLevel. See #keyProfileLevel.
     */
    public static CFStringRef profileH264ExtendedAutoLevel;

    /**
     * CFStringRef kVTProfileLevel_H264_High_3_0. See #keyProfileLevel.
     */
    public static CFStringRef profileH264High30;
    /**
     * CFStringRef kVTProfileLevel_H264_High_3_1. See #keyProfileLevel.
     */
    public static CFStringRef profileH264High31;
    /**
     * CFStringRef kVTProfileLevel_H264_High_3_2. See #keyProfileLevel.
     */
    public static CFStringRef profileH264High32;
    /**
     * CFStringRef kVTProfileLevel_H264_High_4_0. See #keyProfileLevel.
     */
    public static CFStringRef profileH264High40;
    /**
     * CFStringRef kVTProfileLevel_H264_High_4_1. See #keyProfileLevel.
     */
    public static CFStringRef profileH264High41;
    /**
     * CFStringRef kVTProfileLevel_H264_High_4_2. See #keyProfileLevel.
     */
    public static CFStringRef profileH264High42;
    /**
     * CFStringRef kVTProfileLevel_H264_High_5_0. See #keyProfileLevel.
     */
    public static CFStringRef profileH264High50;
    /**
     * CFStringRef kVTProfileLevel_H264_High_5_1. See #keyProfileLevel.
     */
    public static CFStringRef profileH264High51;
    /**
     * CFStringRef kVTProfileLevel_H264_High_5_2. See #keyProfileLevel.
     */
    public static CFStringRef profileH264High52;
    /**
     * CFStringRef kVTProfileLevel_H264_High_AutoLevel. See #keyProfileLevel.
     */
    public static CFStringRef profileH264HighAutoLevel;

    /**
     * CFStringRef kVTProfileLevel_MP4V_Simple_L0. See #keyProfileLevel.
     */
    public static CFStringRef profileMp4vSimpleL0;
    /**
     * CFStringRef kVTProfileLevel_MP4V_Simple_L1. See #keyProfileLevel.
     */
    public static CFStringRef profileMp4vSimpleL1;
    /**
     * CFStringRef kVTProfileLevel_MP4V_Simple_L2. See #keyProfileLevel.
     */
    public static CFStringRef profileMp4vSimpleL2;
    /**
     * CFStringRef kVTProfileLevel_MP4V_Simple_L3. See #keyProfileLevel.
     */
    public static CFStringRef profileMp4vSimpleL3;
    /**
     * CFStringRef kVTProfileLevel_MP4V_Main_L2. See #keyProfileLevel.
     */
    public static CFStringRef profileMp4vMainL2;
    /**
     * CFStringRef kVTProfileLevel_MP4V_Main_L3. See #keyProfileLevel.
     */
    public static CFStringRef profileMp4vMainL3;
    /**
     * CFStringRef kVTProfileLevel_MP4V_Main_L4. See #keyProfileLevel.
     */
    public static CFStringRef profileMp4vMainL4;
    /**
     * CFStringRef kVTProfileLevel_MP4V_AdvancedSimple_L0. See #keyProfileLevel.
     */
    public static CFStringRef profileMp4vAdvancedSimpleL0;
    /**
     * CFStringRef kVTProfileLevel_MP4V_AdvancedSimple_L1. See #keyProfileLevel.
     */
    public static CFStringRef profileMp4vAdvancedSimpleL1;
    /**
     * CFStringRef kVTProfileLevel_MP4V_AdvancedSimple_L2. See #keyProfileLevel.
     */
    public static CFStringRef profileMp4vAdvancedSimpleL2;
    /**
     * CFStringRef kVTProfileLevel_MP4V_AdvancedSimple_L3. See #keyProfileLevel.
     */
    public static CFStringRef profileMp4vAdvancedSimpleL3;
    /**
     * CFStringRef kVTProfileLevel_MP4V_AdvancedSimple_L4. See #keyProfileLevel.
     */
    public static CFStringRef profileMp4vAdvancedSimpleL4;

    /**
     * CFStringRef kVTProfileLevel_H263_Profile0_Level10. See #keyProfileLevel.
     */
    public static CFStringRef profileH263Profile0Level10;
    /**
     * CFStringRef kVTProfileLevel_H263_Profile0_Level45. See #keyProfileLevel.
     */
    public static CFStringRef profileH263Profile0Level45;
    /**
     * CFStringRef kVTProfileLevel_H263_Profile3_Level45. See #keyProfileLevel.
     */
    public static CFStringRef profileH263Profile3Level45;

    /**
     * CFStringRef kVTCompressionPropertyKey_H264EntropyMode
     */
    public static CFStringRef keyH264EntropyMode;
    /**
     * CFStringRef kVTH264EntropyMode_CAVLC
     */
    public static CFStringRef valueH264EntropyModeCavlc;
    /**
     * CFStringRef kVTH264EntropyMode_CABAC
     */
    public static CFStringRef valueH264EntropyModeCabac;

    /**
     * CFStringRef kVTCompressionPropertyKey_Depth
     */
    public static CFStringRef keyDepth;

    /**
     * CFStringRef kVTCompressionPropertyKey_MaxFrameDelayCount
     */
    public static CFStringRef keyMaxFrameDelayCount;
    /**
     * CFStringRef kVTCompressionPropertyKey_MaxH264SliceBytes
     */
    public static CFStringRef keyMaxH264SliceBytes;

    /**
     * CFStringRef kVTCompressionPropertyKey_RealTime
     */
    public static CFStringRef keyRealTime;

    /**
     * CFStringRef kVTCompressionPropertyKey_SourceFrameCount
     */
    public static CFStringRef keySourceFrameCount;
    /**
     * CFStringRef kVTCompressionPropertyKey_ExpectedFrameRate
     */
    public static CFStringRef keyExpectedFrameRate;
    /**
     * CFStringRef kVTCompressionPropertyKey_ExpectedDuration
     */
    public static CFStringRef keyExpectedDuration;


    /**
     * CFStringRef kVTVideoEncoderSpecification_EnableHardwareAcceleratedVideoEncoder
     */
    public static CFStringRef keyEnableHardwareAcceleratedVideoEncoder;
    /**
     * CFStringRef kVTVideoEncoderSpecification_RequireHardwareAcceleratedVideoEncoder
     */
    public static CFStringRef keyRequireHardwareAcceleratedVideoEncoder;

    /**
     * CFStringRef kVTCompressionPropertyKey_UsingHardwareAcceleratedVideoEncoder
     */
    public static CFStringRef keyUsingHardwareAcceleratedVideoEncoder;

    /**
     * CFStringRef kVTEncodeFrameOptionKey_ForceKeyFrame
     */
    public static CFStringRef keyEncodeForceKeyFrame;

    /**
     * CFStringRef kVTCompressionPropertyKey_CleanAperture
     */
    public static CFStringRef keyCleanAperture;

    /**
     * CFStringRef kVTCompressionPropertyKey_PixelAspectRatio
     */
    public static CFStringRef keyPixelAspectRatio;

    /**
     * CFStringRef kVTCompressionPropertyKey_FieldCount
     */
    public static CFStringRef keyFieldCount;

    /**
     * CFStringRef kVTCompressionPropertyKey_FieldDetail
     */
    public static CFStringRef keyFieldDetail;

    /**
     * CFStringRef kVTCompressionPropertyKey_AspectRatio16x9
     */
    public static CFStringRef keyAspectRatio16x9;

    /**
     * CFStringRef kVTCompressionPropertyKey_ProgressiveScan
     */
    public static CFStringRef keyProgressiveScan;

    /**
     * CFStringRef kVTCompressionPropertyKey_ColorPrimaries
     */
    public static CFStringRef keyColorPrimaries;
    /**
     * CFStringRef kVTCompressionPropertyKey_TransferFunction
     */
    public static CFStringRef keyTransferFunction;
    /**
     * CFStringRef kVTCompressionPropertyKey_YCbCrMatrix
     */
    public static CFStringRef keyYCbCrMatrix;

    /**
     * CFStringRef kVTCompressionPropertyKey_ICCProfile
     */
    public static CFStringRef keyIccProfile;

    /**
     * CFStringRef kVTCompressionPropertyKey_PixelTransferProperties
     */
    public static CFStringRef keyPixelTransferProperties;

    static {
        // Runs before any getter below; a native method called before its implementation is bound
        // throws UnsatisfiedLinkError.
        loadLibraries(VTCompressionProperties.class);

        // If any getter in this block throws, class initialization fails with
        // ExceptionInInitializerError and every later use of the class gets NoClassDefFoundError,
        // so one missing symbol makes all fields unreachable. This key is read-only and reports
        // how many frames the encoder still holds.
        keyNumberOfPendingFrames = kVTCompressionPropertyKey_NumberOfPendingFrames();
        // Read-only boolean, queried from a session rather than set on it.
        keyPixelBufferPoolIsShared = kVTCompressionPropertyKey_PixelBufferPoolIsShared();
        // Read-only dictionary of the pixel buffer attributes the encoder prefers, the counterpart
        // of the sourceImageBufferAttributes given at session creation.
        keyVideoEncoderPixelBufferAttributes = kVTCompressionPropertyKey_VideoEncoderPixelBufferAttributes();
        // Key-frame limit counted in frames; the next key sets the same limit in seconds, and both
        // apply, so with 60 frames at 30 frames per second and a duration of 1 second, a key frame
        // comes at least every 30 frames.
        keyMaxKeyFrameInterval = kVTCompressionPropertyKey_MaxKeyFrameInterval();
        keyMaxKeyFrameIntervalDuration = kVTCompressionPropertyKey_MaxKeyFrameIntervalDuration();
        // Setting this to false makes every frame a key frame, which leaves the two key-frame
        // interval limits above without effect.
        keyAllowTemporalCompression = kVTCompressionPropertyKey_AllowTemporalCompression();
        // Setting this to false keeps output in presentation order, so no frame depends on a later
        // one and decode and presentation timestamps match.
        keyAllowFrameReordering = kVTCompressionPropertyKey_AllowFrameReordering();
        // Average target in bits per second, while the next key limits bytes per time span:
        // 2,000,000 bits per second is 250,000 bytes, so a limit pair of 250000 bytes over 1
        // second caps peaks at the average rate.
        keyAverageBitRate = kVTCompressionPropertyKey_AverageBitRate();
        // Takes a CFArray of alternating byte-count and seconds values, so several windows can be
        // limited at once, for example 250000, 1, 100000, 0.25.
        keyDataRateLimits = kVTCompressionPropertyKey_DataRateLimits();
        // Quality hint from 0.0, lowest, to 1.0, highest.
        keyQuality = kVTCompressionPropertyKey_Quality();
        // This key and the next are booleans telling the encoder that the frames it gets are a
        // segment of a longer sequence, with more frames before the first or after the last.
        keyMoreFramesBeforeStart = kVTCompressionPropertyKey_MoreFramesBeforeStart();
        keyMoreFramesAfterEnd = kVTCompressionPropertyKey_MoreFramesAfterEnd();
        // Its value must be a profile-level constant for the session's codec type, for example an
        // H.264 value for an H.264 session.
        keyProfileLevel = kVTCompressionPropertyKey_ProfileLevel();

        // Resolved by the symbol's exported name rather than by a native getter, so the string
        // must match that name exactly; as a blank final this is its one allowed assignment.
        hevcMainAutoLevel = CFStringRef.globalCFStringRef("kVTProfileLevel_HEVC_Main_AutoLevel");
        hevcMain10AutoLevel = CFStringRef.globalCFStringRef("kVTProfileLevel_HEVC_Main10_AutoLevel");

        // Suffixes encode the level, so Baseline_1_3 is level 1.3 and Baseline_3_1 is level 3.1;
        // AutoLevel lets the encoder pick the level.
        profileH264Baseline13 = kVTProfileLevel_H264_Baseline_1_3();
        profileH264Baseline30 = kVTProfileLevel_H264_Baseline_3_0();
        profileH264Baseline31 = kVTProfileLevel_H264_Baseline_3_1();
        profileH264Baseline32 = kVTProfileLevel_H264_Baseline_3_2();
        profileH264Baseline40 = kVTProfileLevel_H264_Baseline_4_0();
        profileH264Baseline41 = kVTProfileLevel_H264_Baseline_4_1();
        profileH264Baseline42 = kVTProfileLevel_H264_Baseline_4_2();
        profileH264Baseline50 = kVTProfileLevel_H264_Baseline_5_0();
        profileH264Baseline51 = kVTProfileLevel_H264_Baseline_5_1();
        profileH264Baseline52 = kVTProfileLevel_H264_Baseline_5_2();
        // A fixed level bounds frame size and rate, so AutoLevel avoids having to match the level
        // to them by hand.
        profileH264BaselineAutoLevel = kVTProfileLevel_H264_Baseline_AutoLevel();

        // Only levels 3.0 to 5.2 plus AutoLevel are bound for Main, as for High.
        profileH264Main30 = kVTProfileLevel_H264_Main_3_0();
        profileH264Main31 = kVTProfileLevel_H264_Main_3_1();
        profileH264Main32 = kVTProfileLevel_H264_Main_3_2();
        profileH264Main40 = kVTProfileLevel_H264_Main_4_0();
        profileH264Main41 = kVTProfileLevel_H264_Main_4_1();
        profileH264Main42 = kVTProfileLevel_H264_Main_4_2();
        profileH264Main50 = kVTProfileLevel_H264_Main_5_0();
        profileH264Main51 = kVTProfileLevel_H264_Main_5_1();
        profileH264Main52 = kVTProfileLevel_H264_Main_5_2();
        profileH264MainAutoLevel = kVTProfileLevel_H264_Main_AutoLevel();

        // Extended is bound only at level 5.0 and AutoLevel.
        profileH264Extended50 = kVTProfileLevel_H264_Extended_5_0();
        profileH264ExtendedAutoLevel = kVTProfileLevel_H264_Extended_AutoLevel();

        // High, like Main, permits CABAC, which Baseline does not; see the entropy-mode values
        // below.
        profileH264High30 = kVTProfileLevel_H264_High_3_0();
        profileH264High31 = kVTProfileLevel_H264_High_3_1();
        profileH264High32 = kVTProfileLevel_H264_High_3_2();
        profileH264High40 = kVTProfileLevel_H264_High_4_0();
        profileH264High41 = kVTProfileLevel_H264_High_4_1();
        profileH264High42 = kVTProfileLevel_H264_High_4_2();
        profileH264High50 = kVTProfileLevel_H264_High_5_0();
        profileH264High51 = kVTProfileLevel_H264_High_5_1();
        profileH264High52 = kVTProfileLevel_H264_High_5_2();
        profileH264HighAutoLevel = kVTProfileLevel_H264_High_AutoLevel();

        // MPEG-4 Part 2 values, for a session whose codec type is MPEG-4 video; L numbers are
        // levels within each profile.
        profileMp4vSimpleL0 = kVTProfileLevel_MP4V_Simple_L0();
        profileMp4vSimpleL1 = kVTProfileLevel_MP4V_Simple_L1();
        profileMp4vSimpleL2 = kVTProfileLevel_MP4V_Simple_L2();
        profileMp4vSimpleL3 = kVTProfileLevel_MP4V_Simple_L3();
        profileMp4vMainL2 = kVTProfileLevel_MP4V_Main_L2();
        profileMp4vMainL3 = kVTProfileLevel_MP4V_Main_L3();
        profileMp4vMainL4 = kVTProfileLevel_MP4V_Main_L4();
        profileMp4vAdvancedSimpleL0 = kVTProfileLevel_MP4V_AdvancedSimple_L0();
        profileMp4vAdvancedSimpleL1 = kVTProfileLevel_MP4V_AdvancedSimple_L1();
        profileMp4vAdvancedSimpleL2 = kVTProfileLevel_MP4V_AdvancedSimple_L2();
        profileMp4vAdvancedSimpleL3 = kVTProfileLevel_MP4V_AdvancedSimple_L3();
        profileMp4vAdvancedSimpleL4 = kVTProfileLevel_MP4V_AdvancedSimple_L4();

        // H.263 values; each name pairs a profile number with a level, so Profile0_Level45 is
        // profile 0 at level 45.
        profileH263Profile0Level10 = kVTProfileLevel_H263_Profile0_Level10();
        profileH263Profile0Level45 = kVTProfileLevel_H263_Profile0_Level45();
        profileH263Profile3Level45 = kVTProfileLevel_H263_Profile3_Level45();

        // The key and its two values go together: set keyH264EntropyMode to CAVLC or CABAC; H.264
        // Baseline does not allow CABAC, so pair CABAC with Main or High.
        keyH264EntropyMode = kVTCompressionPropertyKey_H264EntropyMode();
        valueH264EntropyModeCavlc = kVTH264EntropyMode_CAVLC();
        valueH264EntropyModeCabac = kVTH264EntropyMode_CABAC();

        // Set once on the session, like the other property keys, not per frame.
        keyDepth = kVTCompressionPropertyKey_Depth();

        // Caps how many frames the encoder may hold before it must emit output; a lower count cuts
        // latency but can limit frame reordering.
        keyMaxFrameDelayCount = kVTCompressionPropertyKey_MaxFrameDelayCount();
        // Upper bound, in bytes, on each H.264 slice, so one encoded slice can fit a fixed-size
        // packet.
        keyMaxH264SliceBytes = kVTCompressionPropertyKey_MaxH264SliceBytes();

        // Boolean asking the encoder to favour keeping up with real-time input over compression.
        keyRealTime = kVTCompressionPropertyKey_RealTime();

        // Three hints, a frame count, a frame rate and a duration in seconds, that help rate
        // control plan; for example, 300 frames at 30 frames per second give an expected duration
        // of 10 seconds.
        keySourceFrameCount = kVTCompressionPropertyKey_SourceFrameCount();
        keyExpectedFrameRate = kVTCompressionPropertyKey_ExpectedFrameRate();
        keyExpectedDuration = kVTCompressionPropertyKey_ExpectedDuration();

        // These two keys belong in the encoderSpecification dictionary given to
        // VTCompressionSessionCreate_b, not in session properties; with Require set to true,
        // creation fails when no hardware encoder is available.
        keyEnableHardwareAcceleratedVideoEncoder = kVTVideoEncoderSpecification_EnableHardwareAcceleratedVideoEncoder();
        keyRequireHardwareAcceleratedVideoEncoder = kVTVideoEncoderSpecification_RequireHardwareAcceleratedVideoEncoder();
        // Read-only boolean to check, after creation, whether a hardware encoder was actually
        // chosen, since Enable alone only asks for one.
        keyUsingHardwareAcceleratedVideoEncoder = kVTCompressionPropertyKey_UsingHardwareAcceleratedVideoEncoder();

        // Per-frame option: put it, with a true boolean value, in the frameProperties dictionary
        // of VTCompressionSessionEncodeFrame to force that frame to be a key frame.
        keyEncodeForceKeyFrame = kVTEncodeFrameOptionKey_ForceKeyFrame();

        // This group and the colour keys below describe the picture rather than the coding; the
        // encoder carries them into the format description of its output.
        keyCleanAperture = kVTCompressionPropertyKey_CleanAperture();
        keyPixelAspectRatio = kVTCompressionPropertyKey_PixelAspectRatio();
        keyFieldCount = kVTCompressionPropertyKey_FieldCount();
        keyFieldDetail = kVTCompressionPropertyKey_FieldDetail();
        keyAspectRatio16x9 = kVTCompressionPropertyKey_AspectRatio16x9();
        keyProgressiveScan = kVTCompressionPropertyKey_ProgressiveScan();

        // Colour tags: primaries, transfer function and YCbCr matrix should be set together so the
        // output describes one consistent colour space.
        keyColorPrimaries = kVTCompressionPropertyKey_ColorPrimaries();
        keyTransferFunction = kVTCompressionPropertyKey_TransferFunction();
        keyYCbCrMatrix = kVTCompressionPropertyKey_YCbCrMatrix();

        // Holds the ICC profile data attached to the output.
        keyIccProfile = kVTCompressionPropertyKey_ICCProfile();
        // Dictionary of pixel-transfer settings used when source frames must be converted before
        // encoding.
        keyPixelTransferProperties = kVTCompressionPropertyKey_PixelTransferProperties();
    }

    /**
     * Each getter here is private and called only from the static block, once per class load;
     * callers read the stored fields instead, so they never reach native code to get a key.
     */
    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_NumberOfPendingFrames();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_PixelBufferPoolIsShared();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_VideoEncoderPixelBufferAttributes();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_MaxKeyFrameInterval();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_MaxKeyFrameIntervalDuration();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_AllowTemporalCompression();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_AllowFrameReordering();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_AverageBitRate();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_DataRateLimits();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_Quality();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_MoreFramesBeforeStart();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_MoreFramesAfterEnd();

    /**
     * The returned reference is kept in a static field for the life of the class, so this getter
     * is never called again.
     */
    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_ProfileLevel();

    /**
     * First of the profile-level getters; their declaration order matches the assignment order in
     * the static block, which keeps a missing pairing easy to spot.
     */
    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Baseline_1_3();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Baseline_3_0();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Baseline_3_1();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Baseline_3_2();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Baseline_4_0();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Baseline_4_1();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Baseline_4_2();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Baseline_5_0();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Baseline_5_1();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Baseline_5_2();

    /**
     * One AutoLevel getter exists for each H.264 profile group: Baseline, Main, Extended and High.
     */
    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Baseline_AutoLevel();

    /**
     * Main getters, levels 3.0 to 5.2 and AutoLevel, ten in all.
     */
    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Main_3_0();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Main_3_1();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Main_3_2();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Main_4_0();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Main_4_1();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Main_4_2();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Main_5_0();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Main_5_1();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Main_5_2();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Main_AutoLevel();

    /**
     * Only two Extended getters exist, level 5.0 and AutoLevel.
     */
    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Extended_5_0();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_Extended_AutoLevel();

    /**
     * High getters mirror the Main set one for one, ten in all.
     */
    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_High_3_0();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_High_3_1();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_High_3_2();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_High_4_0();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_High_4_1();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_High_4_2();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_High_5_0();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_High_5_1();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_High_5_2();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H264_High_AutoLevel();

    /**
     * MPEG-4 getters: Simple L0 to L3, Main L2 to L4 and AdvancedSimple L0 to L4, twelve in all.
     */
    @NativeFunction
    private static native CFStringRef kVTProfileLevel_MP4V_Simple_L0();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_MP4V_Simple_L1();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_MP4V_Simple_L2();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_MP4V_Simple_L3();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_MP4V_Main_L2();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_MP4V_Main_L3();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_MP4V_Main_L4();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_MP4V_AdvancedSimple_L0();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_MP4V_AdvancedSimple_L1();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_MP4V_AdvancedSimple_L2();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_MP4V_AdvancedSimple_L3();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_MP4V_AdvancedSimple_L4();

    /**
     * Three H.263 getters, two for profile 0 and one for profile 3.
     */
    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H263_Profile0_Level10();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H263_Profile0_Level45();

    @NativeFunction
    private static native CFStringRef kVTProfileLevel_H263_Profile3_Level45();

    /**
     * Entropy-mode key, followed by its two value getters.
     */
    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_H264EntropyMode();

    @NativeFunction
    private static native CFStringRef kVTH264EntropyMode_CAVLC();

    @NativeFunction
    private static native CFStringRef kVTH264EntropyMode_CABAC();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_Depth();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_MaxFrameDelayCount();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_MaxH264SliceBytes();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_RealTime();

    /**
     * Frame-count, frame-rate and duration hint keys; they guide planning but do not limit
     * encoding.
     */
    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_SourceFrameCount();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_ExpectedFrameRate();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_ExpectedDuration();

    /**
     * These two return encoder-specification keys and the next one a read-only session property,
     * though all three share this class.
     */
    @NativeFunction
    private static native CFStringRef kVTVideoEncoderSpecification_EnableHardwareAcceleratedVideoEncoder();

    @NativeFunction
    private static native CFStringRef kVTVideoEncoderSpecification_RequireHardwareAcceleratedVideoEncoder();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_UsingHardwareAcceleratedVideoEncoder();

    /**
     * The only frame-option key here, used per encode call rather than per session.
     */
    @NativeFunction
    private static native CFStringRef kVTEncodeFrameOptionKey_ForceKeyFrame();

    /**
     * Picture-description keys, six getters, in the same order as their static-block assignments.
     */
    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_CleanAperture();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_PixelAspectRatio();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_FieldCount();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_FieldDetail();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_AspectRatio16x9();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_ProgressiveScan();

    /**
     * Colour-tag getters; the values set under these keys are themselves framework constants, none
     * of which are fetched in this class.
     */
    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_ColorPrimaries();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_TransferFunction();

    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_YCbCrMatrix();

    /**
     * ICC profile key; its value is raw profile data rather than one of the colour-tag constants.
     */
    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_ICCProfile();

    /**
     * Last getter; a new constant needs a native getter here, a public field above and an
     * assignment in the static block, or the field stays null.
     */
    @NativeFunction
    private static native CFStringRef kVTCompressionPropertyKey_PixelTransferProperties();

}
