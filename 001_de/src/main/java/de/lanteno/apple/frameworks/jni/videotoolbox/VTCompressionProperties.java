/*
 * Caches VideoToolbox compression property keys, profile-level and entropy-mode values, two
 * encoder-specification keys and one per-frame option key as public static CFStringRef fields, so
 * Java callers can hand them to VideoToolbox without touching native symbols. The static
 * initializer calls load for the class, then fills every field once from its matching private
 * native accessor, except the two HEVC auto-level fields, which it resolves by symbol name through
 * CFString.CFStringRef.globalCFStringRef. Because none of the fields is a compile-time constant,
 * reading any of them from another class first runs that initializer, so callers need no explicit
 * setup call.
 */
package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.jni.AvailableOn;
import de.lanteno.jni.Include;
import de.lanteno.jni.Library;
import de.lanteno.jni.MacOsVersion;
import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.NativeLibrary;

/**
 * Same NativeLibrary name as the mount class; the Include names the VideoToolbox header that goes
 * with the native accessors declared at the end of this class.
 */
@NativeLibrary(value = "AppleFrameworks")
@Include(value = "VideoToolbox/VTCompressionSession.h")
public class VTCompressionProperties extends Library {

	/**
	 * Each non-final field is assigned exactly once, in the static block, from the accessor whose
	 * name is the field name plus its symbol prefix, e.g.
	 * kVTCompressionPropertyKey_NumberOfPendingFrames fills numberOfPendingFrames.
	 */
	public static CFString.CFStringRef numberOfPendingFrames;
	public static CFString.CFStringRef pixelBufferPoolIsShared;
	public static CFString.CFStringRef videoEncoderPixelBufferAttributes;

	/**
	 * Adding a key takes three edits: a field here, a native accessor declaration and an
	 * assignment in the static block; a field without its assignment keeps the default value null.
	 */
	public static CFString.CFStringRef maxKeyFrameInterval;
	public static CFString.CFStringRef maxKeyFrameIntervalDuration;

	/**
	 * Like every field in this class these are only key names; the class holds the CFStringRef
	 * values and never reads or sets an encoder property itself.
	 */
	public static CFString.CFStringRef allowTemporalCompression;
	public static CFString.CFStringRef allowFrameReordering;

	/**
	 * Only the keys for rate, quality and frame-range settings are cached; no values for them are
	 * defined here.
	 */
	public static CFString.CFStringRef averageBitRate;
	public static CFString.CFStringRef dataRateLimits;
	public static CFString.CFStringRef quality;
	public static CFString.CFStringRef moreFramesBeforeStart;
	public static CFString.CFStringRef moreFramesAfterEnd;

	/**
	 * profileLevel is the key; the profile-level fields that follow, down to h263Profile3Level45,
	 * hold the values stored under it.
	 */
	public static CFString.CFStringRef profileLevel;
	/**
	 * The only static final fields and the only ones marked AvailableOn; as blank finals, Java
	 * requires the static block to assign each exactly once, which it does through
	 * globalCFStringRef rather than a native accessor.
	 */
	@AvailableOn(version = MacOsVersion.__MAC_10_13) public static final CFString.CFStringRef hevcMainAutoLevel;
	@AvailableOn(version = MacOsVersion.__MAC_10_13) public static final CFString.CFStringRef hevcMain10AutoLevel;

	/**
	 * Baseline field names drop the underscores between the level digits:
	 * kVTProfileLevel_H264_Baseline_1_3 becomes h264Baseline13 and
	 * kVTProfileLevel_H264_Baseline_5_2 becomes h264Baseline52.
	 */
	public static CFString.CFStringRef h264Baseline13;
	public static CFString.CFStringRef h264Baseline30;
	public static CFString.CFStringRef h264Baseline31;
	public static CFString.CFStringRef h264Baseline32;
	public static CFString.CFStringRef h264Baseline40;
	public static CFString.CFStringRef h264Baseline41;
	public static CFString.CFStringRef h264Baseline42;
	public static CFString.CFStringRef h264Baseline50;
	public static CFString.CFStringRef h264Baseline51;
	public static CFString.CFStringRef h264Baseline52;
	public static CFString.CFStringRef h264BaselineAutoLevel;

	/**
	 * Main starts at level 3.0, where Baseline also has 1.3; like every H.264 group here it ends
	 * with an AutoLevel entry.
	 */
	public static CFString.CFStringRef h264Main30;
	public static CFString.CFStringRef h264Main31;
	public static CFString.CFStringRef h264Main32;
	public static CFString.CFStringRef h264Main40;
	public static CFString.CFStringRef h264Main41;
	public static CFString.CFStringRef h264Main42;
	public static CFString.CFStringRef h264Main50;
	public static CFString.CFStringRef h264Main51;
	public static CFString.CFStringRef h264Main52;
	public static CFString.CFStringRef h264MainAutoLevel;

	/**
	 * Extended has only a level 5.0 value and an auto-level value in this class.
	 */
	public static CFString.CFStringRef h264Extended50;
	public static CFString.CFStringRef h264ExtendedAutoLevel;

	/**
	 * High covers the same nine levels, 3.0 through 5.2, and uses the same naming as Main.
	 */
	public static CFString.CFStringRef h264High30;
	public static CFString.CFStringRef h264High31;
	public static CFString.CFStringRef h264High32;
	public static CFString.CFStringRef h264High40;
	public static CFString.CFStringRef h264High41;
	public static CFString.CFStringRef h264High42;
	public static CFString.CFStringRef h264High50;
	public static CFString.CFStringRef h264High51;
	public static CFString.CFStringRef h264High52;
	public static CFString.CFStringRef h264HighAutoLevel;

	/**
	 * MP4V fields keep the L prefix of the level: kVTProfileLevel_MP4V_AdvancedSimple_L4 becomes
	 * mp4vAdvancedSimpleL4.
	 */
	public static CFString.CFStringRef mp4vSimpleL0;
	public static CFString.CFStringRef mp4vSimpleL1;
	public static CFString.CFStringRef mp4vSimpleL2;
	public static CFString.CFStringRef mp4vSimpleL3;
	public static CFString.CFStringRef mp4vMainL2;
	public static CFString.CFStringRef mp4vMainL3;
	public static CFString.CFStringRef mp4vMainL4;
	public static CFString.CFStringRef mp4vAdvancedSimpleL0;
	public static CFString.CFStringRef mp4vAdvancedSimpleL1;
	public static CFString.CFStringRef mp4vAdvancedSimpleL2;
	public static CFString.CFStringRef mp4vAdvancedSimpleL3;
	public static CFString.CFStringRef mp4vAdvancedSimpleL4;

	/**
	 * H.263 names keep both profile and level numbers, so kVTProfileLevel_H263_Profile0_Level45
	 * becomes h263Profile0Level45.
	 */
	public static CFString.CFStringRef h263Profile0Level10;
	public static CFString.CFStringRef h263Profile0Level45;
	public static CFString.CFStringRef h263Profile3Level45;

	/**
	 * h264EntropyMode is a key, while the CAVLC and CABAC fields under it come from
	 * kVTH264EntropyMode_ symbols and are values for that key, not keys.
	 */
	public static CFString.CFStringRef h264EntropyMode;
	public static CFString.CFStringRef h264EntropyModeCavlc;
	public static CFString.CFStringRef h264EntropyModeCabac;

	/**
	 * Both names are the native symbol suffix with its first letter lowered.
	 */
	public static CFString.CFStringRef depth;
	public static CFString.CFStringRef maxFrameDelayCount;

	/**
	 * maxH264SliceBytes keeps H264 because the native key name does; the other four here also map
	 * one to one.
	 */
	public static CFString.CFStringRef maxH264SliceBytes;
	public static CFString.CFStringRef realTime;
	public static CFString.CFStringRef sourceFrameCount;
	public static CFString.CFStringRef expectedFrameRate;
	public static CFString.CFStringRef expectedDuration;

	/**
	 * Only usingHardwareAcceleratedVideoEncoder is a compression property key; the enable and
	 * require fields are read from kVTVideoEncoderSpecification_ symbols, so they go into an
	 * encoder specification dictionary rather than into session properties.
	 */
	public static CFString.CFStringRef enableHardwareAcceleratedVideoEncoder;
	public static CFString.CFStringRef requireHardwareAcceleratedVideoEncoder;
	public static CFString.CFStringRef usingHardwareAcceleratedVideoEncoder;

	/**
	 * Read from kVTEncodeFrameOptionKey_ForceKeyFrame, a per-frame option key rather than a
	 * session property.
	 */
	public static CFString.CFStringRef forceKeyFrame;

	/**
	 * Each of these picture and colour keys maps to a kVTCompressionPropertyKey_ symbol of the
	 * same name with its leading letter or acronym lowered, e.g. ICCProfile to iccProfile.
	 */
	public static CFString.CFStringRef cleanAperture;
	public static CFString.CFStringRef pixelAspectRatio;
	public static CFString.CFStringRef fieldCount;
	public static CFString.CFStringRef fieldDetail;
	public static CFString.CFStringRef aspectRatio16x9;
	public static CFString.CFStringRef progressiveScan;
	public static CFString.CFStringRef colorPrimaries;
	public static CFString.CFStringRef transferFunction;
	public static CFString.CFStringRef yCbCrMatrix;
	public static CFString.CFStringRef iccProfile;
	public static CFString.CFStringRef pixelTransferProperties;

	static {
		// load runs before the first native accessor call, so whatever it sets up for this class
		// is in place for every native call that follows; mount uses Library.register instead.
		load(VTCompressionProperties.class);
		// Assignments follow field declaration order, which makes a missing one easy to spot; each
		// accessor takes no arguments and its result goes only to its own field.
		numberOfPendingFrames = kVTCompressionPropertyKey_NumberOfPendingFrames();
		pixelBufferPoolIsShared = kVTCompressionPropertyKey_PixelBufferPoolIsShared();
		videoEncoderPixelBufferAttributes = kVTCompressionPropertyKey_VideoEncoderPixelBufferAttributes();
		maxKeyFrameInterval = kVTCompressionPropertyKey_MaxKeyFrameInterval();
		maxKeyFrameIntervalDuration = kVTCompressionPropertyKey_MaxKeyFrameIntervalDuration();
		allowTemporalCompression = kVTCompressionPropertyKey_AllowTemporalCompression();
		allowFrameReordering = kVTCompressionPropertyKey_AllowFrameReordering();
		averageBitRate = kVTCompressionPropertyKey_AverageBitRate();
		dataRateLimits = kVTCompressionPropertyKey_DataRateLimits();
		quality = kVTCompressionPropertyKey_Quality();
		moreFramesBeforeStart = kVTCompressionPropertyKey_MoreFramesBeforeStart();
		moreFramesAfterEnd = kVTCompressionPropertyKey_MoreFramesAfterEnd();
		profileLevel = kVTCompressionPropertyKey_ProfileLevel();
		// HEVC levels are only available from macOS 10.13 on, so they are looked up by symbol name at runtime
		hevcMainAutoLevel = CFString.CFStringRef.globalCFStringRef("kVTProfileLevel_HEVC_Main_AutoLevel");
		// The symbol name is a plain string, so it must match the VideoToolbox export exactly; no
		// native accessor is declared for either HEVC value, unlike every other field.
		hevcMain10AutoLevel = CFString.CFStringRef.globalCFStringRef("kVTProfileLevel_HEVC_Main10_AutoLevel");
		// From here to h263Profile3Level45 every assignment reads a kVTProfileLevel_ value through
		// its own accessor.
		h264Baseline13 = kVTProfileLevel_H264_Baseline_1_3();
		h264Baseline30 = kVTProfileLevel_H264_Baseline_3_0();
		h264Baseline31 = kVTProfileLevel_H264_Baseline_3_1();
		h264Baseline32 = kVTProfileLevel_H264_Baseline_3_2();
		h264Baseline40 = kVTProfileLevel_H264_Baseline_4_0();
		h264Baseline41 = kVTProfileLevel_H264_Baseline_4_1();
		h264Baseline42 = kVTProfileLevel_H264_Baseline_4_2();
		h264Baseline50 = kVTProfileLevel_H264_Baseline_5_0();
		h264Baseline51 = kVTProfileLevel_H264_Baseline_5_1();
		h264Baseline52 = kVTProfileLevel_H264_Baseline_5_2();
		h264BaselineAutoLevel = kVTProfileLevel_H264_Baseline_AutoLevel();
		h264Main30 = kVTProfileLevel_H264_Main_3_0();
		h264Main31 = kVTProfileLevel_H264_Main_3_1();
		h264Main32 = kVTProfileLevel_H264_Main_3_2();
		h264Main40 = kVTProfileLevel_H264_Main_4_0();
		h264Main41 = kVTProfileLevel_H264_Main_4_1();
		h264Main42 = kVTProfileLevel_H264_Main_4_2();
		h264Main50 = kVTProfileLevel_H264_Main_5_0();
		h264Main51 = kVTProfileLevel_H264_Main_5_1();
		h264Main52 = kVTProfileLevel_H264_Main_5_2();
		h264MainAutoLevel = kVTProfileLevel_H264_Main_AutoLevel();
		h264Extended50 = kVTProfileLevel_H264_Extended_5_0();
		h264ExtendedAutoLevel = kVTProfileLevel_H264_Extended_AutoLevel();
		h264High30 = kVTProfileLevel_H264_High_3_0();
		h264High31 = kVTProfileLevel_H264_High_3_1();
		h264High32 = kVTProfileLevel_H264_High_3_2();
		h264High40 = kVTProfileLevel_H264_High_4_0();
		h264High41 = kVTProfileLevel_H264_High_4_1();
		h264High42 = kVTProfileLevel_H264_High_4_2();
		h264High50 = kVTProfileLevel_H264_High_5_0();
		h264High51 = kVTProfileLevel_H264_High_5_1();
		h264High52 = kVTProfileLevel_H264_High_5_2();
		h264HighAutoLevel = kVTProfileLevel_H264_High_AutoLevel();
		mp4vSimpleL0 = kVTProfileLevel_MP4V_Simple_L0();
		mp4vSimpleL1 = kVTProfileLevel_MP4V_Simple_L1();
		mp4vSimpleL2 = kVTProfileLevel_MP4V_Simple_L2();
		mp4vSimpleL3 = kVTProfileLevel_MP4V_Simple_L3();
		mp4vMainL2 = kVTProfileLevel_MP4V_Main_L2();
		mp4vMainL3 = kVTProfileLevel_MP4V_Main_L3();
		mp4vMainL4 = kVTProfileLevel_MP4V_Main_L4();
		mp4vAdvancedSimpleL0 = kVTProfileLevel_MP4V_AdvancedSimple_L0();
		mp4vAdvancedSimpleL1 = kVTProfileLevel_MP4V_AdvancedSimple_L1();
		mp4vAdvancedSimpleL2 = kVTProfileLevel_MP4V_AdvancedSimple_L2();
		mp4vAdvancedSimpleL3 = kVTProfileLevel_MP4V_AdvancedSimple_L3();
		mp4vAdvancedSimpleL4 = kVTProfileLevel_MP4V_AdvancedSimple_L4();
		h263Profile0Level10 = kVTProfileLevel_H263_Profile0_Level10();
		h263Profile0Level45 = kVTProfileLevel_H263_Profile0_Level45();
		h263Profile3Level45 = kVTProfileLevel_H263_Profile3_Level45();
		// The entropy-mode key and its two values are read one after another, matching their
		// grouped declarations.
		h264EntropyMode = kVTCompressionPropertyKey_H264EntropyMode();
		h264EntropyModeCavlc = kVTH264EntropyMode_CAVLC();
		h264EntropyModeCabac = kVTH264EntropyMode_CABAC();
		depth = kVTCompressionPropertyKey_Depth();
		maxFrameDelayCount = kVTCompressionPropertyKey_MaxFrameDelayCount();
		maxH264SliceBytes = kVTCompressionPropertyKey_MaxH264SliceBytes();
		realTime = kVTCompressionPropertyKey_RealTime();
		sourceFrameCount = kVTCompressionPropertyKey_SourceFrameCount();
		expectedFrameRate = kVTCompressionPropertyKey_ExpectedFrameRate();
		expectedDuration = kVTCompressionPropertyKey_ExpectedDuration();
		// Encoder-specification keys are filled in the same pass as the compression keys; there is
		// no separate initialization path for them.
		enableHardwareAcceleratedVideoEncoder = kVTVideoEncoderSpecification_EnableHardwareAcceleratedVideoEncoder();
		requireHardwareAcceleratedVideoEncoder = kVTVideoEncoderSpecification_RequireHardwareAcceleratedVideoEncoder();
		usingHardwareAcceleratedVideoEncoder = kVTCompressionPropertyKey_UsingHardwareAcceleratedVideoEncoder();
		// The per-frame option key is cached here as well, so callers building frame options read
		// forceKeyFrame from this class.
		forceKeyFrame = kVTEncodeFrameOptionKey_ForceKeyFrame();
		cleanAperture = kVTCompressionPropertyKey_CleanAperture();
		pixelAspectRatio = kVTCompressionPropertyKey_PixelAspectRatio();
		fieldCount = kVTCompressionPropertyKey_FieldCount();
		fieldDetail = kVTCompressionPropertyKey_FieldDetail();
		aspectRatio16x9 = kVTCompressionPropertyKey_AspectRatio16x9();
		progressiveScan = kVTCompressionPropertyKey_ProgressiveScan();
		colorPrimaries = kVTCompressionPropertyKey_ColorPrimaries();
		transferFunction = kVTCompressionPropertyKey_TransferFunction();
		yCbCrMatrix = kVTCompressionPropertyKey_YCbCrMatrix();
		iccProfile = kVTCompressionPropertyKey_ICCProfile();
		// Last assignment of the block; any new field needs its own line here, or it stays null.
		pixelTransferProperties = kVTCompressionPropertyKey_PixelTransferProperties();
	}

	/**
	 * Each NativeConstant accessor is private, static and takes no arguments, and the static block
	 * calls each exactly once; the method name is the VideoToolbox constant name, which the public
	 * field shortens.
	 */
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_NumberOfPendingFrames();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_PixelBufferPoolIsShared();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_VideoEncoderPixelBufferAttributes();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_MaxKeyFrameInterval();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_MaxKeyFrameIntervalDuration();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_AllowTemporalCompression();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_AllowFrameReordering();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_AverageBitRate();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_DataRateLimits();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_Quality();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_MoreFramesBeforeStart();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_MoreFramesAfterEnd();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_ProfileLevel();

	/**
	 * Profile-level accessors; none exist for HEVC, whose two values are looked up by name in the
	 * static block instead.
	 */
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Baseline_1_3();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Baseline_3_0();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Baseline_3_1();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Baseline_3_2();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Baseline_4_0();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Baseline_4_1();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Baseline_4_2();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Baseline_5_0();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Baseline_5_1();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Baseline_5_2();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Baseline_AutoLevel();

	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Main_3_0();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Main_3_1();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Main_3_2();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Main_4_0();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Main_4_1();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Main_4_2();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Main_5_0();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Main_5_1();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Main_5_2();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Main_AutoLevel();

	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Extended_5_0();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_Extended_AutoLevel();

	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_High_3_0();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_High_3_1();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_High_3_2();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_High_4_0();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_High_4_1();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_High_4_2();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_High_5_0();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_High_5_1();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_High_5_2();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H264_High_AutoLevel();

	/**
	 * MP4V accessors carry the L-numbered level suffix that the field names copy.
	 */
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_MP4V_Simple_L0();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_MP4V_Simple_L1();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_MP4V_Simple_L2();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_MP4V_Simple_L3();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_MP4V_Main_L2();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_MP4V_Main_L3();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_MP4V_Main_L4();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_MP4V_AdvancedSimple_L0();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_MP4V_AdvancedSimple_L1();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_MP4V_AdvancedSimple_L2();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_MP4V_AdvancedSimple_L3();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_MP4V_AdvancedSimple_L4();

	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H263_Profile0_Level10();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H263_Profile0_Level45();
	@NativeConstant private static native CFString.CFStringRef kVTProfileLevel_H263_Profile3_Level45();

	/**
	 * Key accessor first, then the two value accessors for CAVLC and CABAC.
	 */
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_H264EntropyMode();
	@NativeConstant private static native CFString.CFStringRef kVTH264EntropyMode_CAVLC();
	@NativeConstant private static native CFString.CFStringRef kVTH264EntropyMode_CABAC();

	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_Depth();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_MaxFrameDelayCount();

	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_MaxH264SliceBytes();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_RealTime();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_SourceFrameCount();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_ExpectedFrameRate();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_ExpectedDuration();

	/**
	 * Two of these three accessors read kVTVideoEncoderSpecification_ symbols; only the third is a
	 * compression property key.
	 */
	@NativeConstant private static native CFString.CFStringRef kVTVideoEncoderSpecification_EnableHardwareAcceleratedVideoEncoder();
	@NativeConstant private static native CFString.CFStringRef kVTVideoEncoderSpecification_RequireHardwareAcceleratedVideoEncoder();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_UsingHardwareAcceleratedVideoEncoder();

	/**
	 * Sole kVTEncodeFrameOptionKey_ accessor in this class.
	 */
	@NativeConstant private static native CFString.CFStringRef kVTEncodeFrameOptionKey_ForceKeyFrame();

	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_CleanAperture();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_PixelAspectRatio();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_FieldCount();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_FieldDetail();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_AspectRatio16x9();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_ProgressiveScan();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_ColorPrimaries();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_TransferFunction();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_YCbCrMatrix();
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_ICCProfile();
	/**
	 * Its result fills pixelTransferProperties, the final assignment of the static block.
	 */
	@NativeConstant private static native CFString.CFStringRef kVTCompressionPropertyKey_PixelTransferProperties();

}
