/*
 * Loads the native red library, finds the SDK's library folder and wraps the native initialize and
 * finalize calls. It also holds private routines that print SDK and clip information, list clip
 * metadata, queue sample frame decodes and export a clip's audio into an .au file next to the
 * clip. Each routine calls initialize first and FinalizeSdk last, including on the early return
 * for a clip with no audio. Clips, decoders, settings and aligned buffers are released before
 * FinalizeSdk. The folder found by the static block is stored in sdkPath, and initialize hands it
 * to the native side.
 */
package de.lanteno.red;

import de.lanteno.content.ByteUnit;
import de.lanteno.file.FileUtils;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.JNIPackage;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.STDLib;
import de.lanteno.process.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@JNIPackage(name = "de.lanteno.red")
@NativeLibrary(name = "red")
public class R3DSDK extends Library
{
    /**
     * Set only by the static block. It stays null when no library directory holds a matching
     * folder, and initialize then passes null to the native side.
     */
    private static String sdkPath;

    static
    {
        // The native library must be loaded before initIDs, because initIDs is itself native.
        loadLibrary(R3DSDK.class);
        initIDs();

        // look up the SDK library folder, either unversioned or versioned
        String sdkVersion = (String) getDependencyVersions(getLibraryManifest(R3DSDK.class)).get("com.red");
        List<File> libraryDirectories = getLibraryDirectories();
        // The SDK binaries sit in "bin" on Windows and in "lib" on other platforms.
        String libFolderName = Platform.isWindows() ? "bin" : "lib";
        // Every directory is checked, and a later match overwrites an earlier one, so the last
        // directory that holds either folder decides sdkPath.
        for (File libraryDirectory : libraryDirectories)
        {
            File sdkFolder = new File(libraryDirectory, String.format("com.red/%s", libFolderName));
            if (sdkFolder.isDirectory())
            {
                sdkPath = sdkFolder.getAbsolutePath();
                // When the unversioned folder exists, the versioned check is skipped for that
                // directory.
                continue;
            }

            File versionedSdkFolder = new File(libraryDirectory, String.format("com.red-%s/%s", sdkVersion, libFolderName));
            if (versionedSdkFolder.isDirectory())
            {
                sdkPath = versionedSdkFolder.getAbsolutePath();
            }
        }
    }


    private static native void initIDs();


    /**
     * Builds the native arguments and initializes the SDK. For example, with sdkPath null and no
     * options, InitializeSdk receives (null, 0).
     */
    public static InitializeStatus initialize(InitializeOptions... options)
    {
        byte[] sdkPathBytes = null;
        if (sdkPath != null)
        {
            // The path goes to the native side as UTF-8 bytes, not as a Java string.
            sdkPathBytes = sdkPath.getBytes(StandardCharsets.UTF_8);

            if (Platform.isLinux())
            {
                // for some reason we need to load a cuda library under linux
                File file = new File(sdkPath);
                // listFiles returns null when sdkPath is not a readable directory, which the check
                // below allows for. Only the first match is loaded, and File.listFiles guarantees
                // no order.
                File[] files = file.listFiles((dir, name) -> name.startsWith("libcudart.so"));
                if (files != null && files.length > 0)
                {
                    System.load(files[0].getAbsolutePath());
                }
            }
        }

        // convert options to bitfield
        int v = Arrays.stream(options).mapToInt(InitializeOptions::value).reduce((i1, i2) -> i1 | i2).orElse(0);
        // The native int result is mapped back to an InitializeStatus constant.
        return InitializeStatus.fromValue(InitializeSdk(sdkPathBytes, v));
    }


    private static native int InitializeSdk(byte[] sdkPath, int options);


    public static String getSdkVersion()
    {
        // The native side returns raw bytes, decoded here as UTF-8.
        return new String(GetSdkVersion0(), StandardCharsets.UTF_8);
    }


    private static native byte[] GetSdkVersion0();


    /**
     * Ends the span opened by initialize. Each routine below calls it only after releasing every
     * clip and decoder it created.
     */
    public static native void FinalizeSdk();


    private static void printSdkInfo()
    {
        InitializeStatus initStatus = initialize();
        System.err.println("Initialize status: " + initStatus);

        String version = getSdkVersion();
        System.err.println("SDK Version: " + version);

        FinalizeSdk();
    }


    /**
     * Opens the clip by absolute path and prints track counts, audio layout, size, frame rates and
     * the timecodes of the first and last frames.
     */
    private static void printClipInfo(File file)
    {
        InitializeStatus initStatus = initialize();
        System.err.println("Initialize status       : " + initStatus);

        // open clip
        Clip clip = Clip.open(file.getAbsolutePath());
        System.err.println("Clip status               : " + clip.getStatus());

        // number of video tracks
        System.err.println("Number of video tracks    : " + clip.videoTrackCount());

        // number of audio tracks
        System.err.println("Number of audio channels  : " + clip.audioChannelCount());

        // audio block count and size
        System.err.println("Audio block count and size: " + clip.audioBlockInfo());

        // sample count
        System.err.println("Audio sample count        : " + clip.audioSampleCount());

        System.err.println("Resolution                : " + clip.width() + " x " + clip.height());

        // video / audio frame rate
        System.err.println("Video framerate           : " + clip.videoAudioFramerate());
        System.err.println("VideoAudio framerate      : " + clip.videoAudioFramerate());

        // timecode framerate
        System.err.println("Timecode framerate        : " + clip.timecodeFramerate());

        long videoFrameCount = clip.videoFrameCount();
        System.err.println("Number of video frames    : " + videoFrameCount);
        System.err.println("Start absolute timecode   : " + clip.absoluteTimecode(0L));
        // The last frame index is the count minus one; a 100-frame clip queries frame 99.
        System.err.println("End absolute timecode     : " + clip.absoluteTimecode(videoFrameCount - 1L));
        System.err.println("Start edge timecode       : " + clip.edgeTimecode(0L));
        System.err.println("Ending edge timecode      : " + clip.edgeTimecode(videoFrameCount - 1L));

        clip = Clip.safeRelease(clip);

        FinalizeSdk();
    }


    private static void printClipMetadata(File file)
    {
        InitializeStatus initStatus = initialize();
        System.err.println("Initialize status      : " + initStatus);

        Clip clip = Clip.open(file.getAbsolutePath());
        // metadataCount is queried again on each pass, and the 0-based index i is printed beside
        // each key.
        for (long i = 0L; i < clip.metadataCount(); i++)
        {
            String key = clip.metadataItemKey(i);
            String val = clip.metadataItemStringAt(i);
            System.err.format("%2d: %-30s = %s%n", i, key, val);
        }
        System.err.println();
        System.err.println(clip.metadataCount() + " metadata items found");
        System.err.println(clip.markerCount() + " markers found");

        clip = Clip.safeRelease(clip);

        FinalizeSdk();
    }


    /**
     * Creates a decoder on OpenCL or CUDA devices, queues eight full-resolution BGRA decodes of
     * frames 0 to 7, waits, then tears everything down.
     */
    private static void decodeSampleFrames() throws InterruptedException
    {
        InitializeStatus initStatus = initialize(InitializeOptions.OPTION_RED_DECODER);
        System.err.println("Initialize status      : " + initStatus);

        // configure decoder and create
        R3DDecoderOptions options = R3DDecoderOptions.create();

        options.setMemoryPoolSize2(4096L);
        options.setGPUMemoryPoolSize2(4096L);
        options.setGPUConcurrentFrameCount2(3L);
        options.setScratchFolder2("");
        options.setDecompressionThreadCount2(0L);
        options.setConcurrentImageCount2(0L);

        // configure all OpenCL devices we find
        // or use CUDA if no OpenCL device is available
        List<OpenCLDeviceInfo> openCLDeviceList = options.getOpenCLDeviceList();
        // Every OpenCL device found is added. CUDA devices are added only when that list is empty,
        // so the two are never mixed.
        for (OpenCLDeviceInfo openCLDeviceInfo : openCLDeviceList)
        {
            options.useOpenCLDevice2(openCLDeviceInfo);
        }
        if (openCLDeviceList.isEmpty())
        {
            for (CudaDeviceInfo cudaDeviceinfo : options.getCudaDeviceList())
            {
                options.useCudaDevice2(cudaDeviceinfo);
            }
        }

        // create decoder
        R3DDecoder decoder = R3DDecoder.create(options);

        // release options
        options = R3DDecoderOptions.release(options);

        // open clip
        String red3dFileLocation = "D:/samples/cameras/red/J502_C086_01255A_001.R3D";
        Clip clip = Clip.open(red3dFileLocation);

        VideoPixelType pixelType = VideoPixelType.PixelType_8Bit_BGRA_Interleaved;
        long outputWidth = clip.width();
        long outputHeight = clip.height();

        ImageProcessingSettings imageProcessingSettings = ImageProcessingSettings.newImageProcessingSettings();
        clip.fillDefaultImageProcessingSettings(imageProcessingSettings);
        // The jobs are queued without waiting for one another, so all eight may be in flight at
        // once.
        for (int i = 0; i < 8; i++)
        {
            // create job and set configuration
            R3DDecodeJob decodeJob = R3DDecoder.createDecodeJob();
            decodeJob.clip(clip);
            decodeJob.mode(VideoDecodeMode.DECODE_FULL_RES_PREMIUM);
            decodeJob.pixelType(pixelType);
            // For BGRA a row is 4 bytes per pixel, so width 4096 gives 16384 bytes.
            decodeJob.bytesPerRow(pixelType.bytesPerRow(outputWidth));
            // Row size times height; for example 4096 x 2160 gives 16384 x 2160 = 35,389,440
            // bytes.
            long bytesToAllocate = pixelType.bytesPerFrame(outputWidth, outputHeight);
            // Each job gets its own 16-byte-aligned buffer. It must be freed with alignedFree,
            // which the callback does.
            BytePointer outputBuffer = STDLib.alignedMalloc(bytesToAllocate, 16L).asBytePointer();
            decodeJob.outputBuffer(outputBuffer);
            decodeJob.outputBufferSize(bytesToAllocate);
            decodeJob.videoFrameNo(i);
            decodeJob.videoTrackNo(0L);
            // All eight jobs share one settings object, so it is released only after the decoder,
            // at the end of the method.
            decodeJob.imageProcessingSettings(imageProcessingSettings);

            // add callback to decodejob
            decodeJob.callback((decodeJob1, status) -> {
                // very important: free decode job and outputbuffer pointer
                R3DDecoder.releaseDecodeJob(decodeJob);
                STDLib.alignedFree(outputBuffer);
            });

            // queue decode job
            decoder.decode2(decodeJob);
        }

        // wait a bit
        Thread.sleep(50000);

        // release decoder and cleanup
        R3DDecoder.release(decoder);
        ImageProcessingSettings.safeReleaseImageProcessingSetttings(imageProcessingSettings);
        FinalizeSdk();
    }


    /**
     * Decodes all audio of the clip into a 1 MiB staging buffer and writes a 28-byte header
     * followed by the decoded bytes to an .au file beside the clip.
     */
    private static void exportAudioTrack(File file) throws IOException
    {
        InitializeStatus initStatus = initialize(InitializeOptions.OPTION_RED_DECODER);
        System.err.println("Initialize status      : " + initStatus);

        // open clip
        Clip clip = Clip.open(file.getAbsolutePath());

        // A block count of zero means the clip has no audio; the same cleanup as the normal path
        // runs before returning.
        if (clip.audioBlockInfo().blockCount == 0L)
        {
            // clip has no audio track
            clip = Clip.safeRelease(clip);
            FinalizeSdk();

            System.err.printf("%s has no audio!", file.getName());
            return;
        }

        int sampleRate = clip.metadataItemAsInt(MetadataKeys.SAMPLERATE);
        int bitsPerSample = clip.metadataItemAsInt(MetadataKeys.SAMPLE_SIZE);
        long numChannels = clip.audioChannelCount();

        System.err.printf(
            "%s contains %d %d-bit numChannels at %d Hz%n",
            file.getName(),
            numChannels,
            bitsPerSample,
            sampleRate);

        long numSamplesPerChannel = clip.audioSampleCount();
        System.err.printf("Total number of samples per channel: %d%n", numSamplesPerChannel);

        // Each written sample takes a fixed 4 bytes, whatever SAMPLE_SIZE reports.
        long bytesPerSample = 4;
        // Bytes for one sample across all channels; 2 channels give 8.
        long sizeofSample = numChannels * bytesPerSample;
        long auHeaderLength = 28;
        long sizeofFrameInBytes = sizeofSample * numSamplesPerChannel;
        // 1 MiB is 1,048,576 bytes, allocated with 512-byte alignment. The same buffer first holds
        // the header, then every decoded chunk.
        long bufferSize = ByteUnit.MEBIBYTES.toBytes(1d);
        BytePointer pointer = STDLib.alignedMalloc(bufferSize, 512L).asBytePointer();
        // Zeroing the first 28 bytes leaves every header byte that is not set below at 0.
        STDLib.memset(pointer, 0, auHeaderLength);

        // set file header
        pointer.set(0, (byte)46);
        pointer.set(1, (byte)115);
        pointer.set(2, (byte)110);
        pointer.set(3, (byte)100);
        pointer.set(7, (byte)28);

        // data size
        pointer.set(8, (byte)255);
        pointer.set(9, (byte)255);
        pointer.set(10, (byte)255);
        pointer.set(11, (byte)255);

        pointer.set(15, (byte)5);

        // sample freq
        pointer.set(18, (byte)(sampleRate >> 8));
        pointer.set(19, (byte)(sampleRate & 255));

        // channels
        pointer.set(23, (byte)(numChannels & 255));

        // The output goes into the input's folder under the same base name; for example, A001.R3D
        // becomes A001.au.
        FileOutputStream out = new FileOutputStream(
            new File(file.getParentFile(), FileUtils.removeExtension(file.getName()) + ".au"));

        // write audio header
        out.write(pointer.get(new byte[(int)auHeaderLength]));

        long numSamplesWritten = 0;
        long numSamplesDecodedInLastAttempt;
        // i is the next sample index per channel and advances by however many samples the last
        // call decoded.
        for (long i = numSamplesWritten;
            i < numSamplesPerChannel;
            i += numSamplesDecodedInLastAttempt)
        {
            // Asks for as many samples as fit in the buffer; for 2 channels that is 1,048,576 / 8
            // = 131,072 samples per channel.
            numSamplesDecodedInLastAttempt = clip.decodeAudio(
                i,
                bufferSize / sizeofSample,
                pointer,
                bufferSize);

            if (numSamplesDecodedInLastAttempt > 0L)
            {
                // Bytes to write are samples x 4 x channels; a full request of 131,072 samples on
                // 2 channels fills all 1,048,576 bytes.
                long sizeToWrite = numSamplesDecodedInLastAttempt * bytesPerSample * numChannels;
                byte[] bytes = pointer.get(new byte[(int)sizeToWrite]);
                out.write(bytes);
            }
            else
            {
                // A result of zero or less ends the export, even before numSamplesPerChannel is
                // reached.
                break;
            }
        }

        clip = Clip.safeRelease(clip);

        // Freed with alignedFree to match alignedMalloc, after the clip is released and before
        // FinalizeSdk.
        STDLib.alignedFree(pointer);

        FinalizeSdk();
    }
}
