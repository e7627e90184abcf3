/*
 * Builds a visual difference image from two RGB24 frames of equal size. Each pixel whose channels
 * differ is written as the absolute per-channel differences with full alpha, and identical pixels
 * are written in a fixed red/green pattern. The output is a new RGBA buffer whose stream metadata
 * is copied from the first input's track, with a zero pts and the first buffer's duration.
 */
package de.lanteno.media.components.comparison;

import com.google.common.base.Preconditions;
import com.google.common.primitives.UnsignedBytes;

import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.stream.FrameType;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.VideoFrameBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.time.RationalTime;

import java.nio.ByteBuffer;

public class FrameDiff
{
    private static final PixelFormat rgb24Format = PixelFormat.RGB24;
    private static final PixelFormat rgbaFormat = PixelFormat.RGBA;

    /**
     * Multiplier for the channel differences; at 1 each output channel equals the absolute
     * difference, so the checked cast to an unsigned byte stays within 0..255.
     */
    private float scale = 1f;
    public static final byte minByte = UnsignedBytes.checkedCast(0);
    public static final byte maxByte = UnsignedBytes.checkedCast(255);

    public MediaBuffer diff(MediaBuffer buffer1,
        MediaBuffer buffer2)
    {
        VideoTrack one = (VideoTrack) buffer1.getMetadata(Track.class);
        VideoTrack two = (VideoTrack) buffer2.getMetadata(Track.class);

        Preconditions.checkArgument(one.getPixelFormat().equals(rgb24Format),
            "Only format %s supported", rgb24Format);
        Preconditions.checkArgument(two.getPixelFormat().equals(rgb24Format),
            "Only format %s supported", rgb24Format);

        Resolution2 resOne = one.getFrameSize();
        Resolution2 resTwo = two.getFrameSize();

        Preconditions.checkArgument(resOne.equals(resTwo),
            "Resolutions don't match %s != %s", resOne, resTwo);

        // Pixel count; the loop below reads 3 bytes from each input and writes 4 for every pixel,
        // assuming tightly packed rows.
        int resolutionInt = resOne.getArea();

        // TODO: free out buffer

        VideoStreamBuilder builder = new VideoStreamBuilder().copyFromVideoStream(one);

        // create output config. Output framerate and duration are independent
        // from input.
        builder.setPixelFormat(rgbaFormat);
        builder.setDuration(RationalTime.MAX_TIME);

        Resolution2 res = resOne;

        VideoFrameBuilder fb = new VideoFrameBuilder();
        fb.setPts(RationalTime.ZERO);
        fb.setDuration(RationalTime.of(buffer1.getDuration()));

        fb.setKeyFrame(true);
        fb.setFrameType(FrameType.I);

        fb.setHeight(res.getHeight());
        fb.setWidth(res.getWidth());
        fb.setSampleAspectRatio(AspectRatio.of4(1, 1));
        fb.setPixelFormat(rgbaFormat);
        fb.setStrides(new int[] { 4 * res.getWidth() });

        MediaBufferBuilder resultBuilder = new MediaBufferBuilder();
        resultBuilder.setMetadata(Track.class, builder.buildVideoStream());
        resultBuilder.setMetadata(de.lanteno.media.av.stream.Frame.class, fb.build());

        STDLib.ByteBufferAllocator ba = STDLib.ByteBufferAllocator.getInstance();
        // RGBA output needs 4 bytes per pixel, e.g. 1920 x 1080 gives 8,294,400 bytes.
        ByteBuffer out = ba.allocate(4 * resolutionInt);

        ByteBuffer playBufferOne = buffer1.getBuffer(0);
        ByteBuffer playBufferTwo = buffer2.getBuffer(0);

        int[] diff = new int[3];

        byte[] errorPixel = rgbaPixel(255, 0, 0, 255);
        byte[] simPixelEven = rgbaPixel(0, 255, 0, 255);

        // TODO: line by line
        boolean evenIter = false;
        for (int i = 0; i < resolutionInt; i++)
        {
            boolean error = false;
            for (int j = 0; j < 3; j++)
            {
                int dataOne = UnsignedBytes.toInt(playBufferOne.get());
                int dataTwo = UnsignedBytes.toInt(playBufferTwo.get());
                int df = Math.abs(dataOne - dataTwo);
                diff[j] = df;
                if (df > 0)
                    error = true;
            }
            // Example: pixels (200, 100, 50) and (190, 100, 60) produce (10, 0, 10, 255).
            if (error)
            {
                // calculate diff image

                for (int j = 0; j < 3; j++)
                {
                    int tmp = Math.round(diff[j] * scale);
                    out.put(UnsignedBytes.checkedCast(tmp));
                }
                out.put(maxByte);
            }
            else
            {
                // identical pixels are drawn as an alternating red/green pattern
                out.put(evenIter ? errorPixel : simPixelEven);
            }
            // The flag flips only after even-numbered pixels, so identical pixels read green, red,
            // red, green, green, red, ... in pairs.
            if ((i % 2) == 0)
            {
                evenIter = !evenIter;
            }
        }

        // Relative reads advanced both input positions, so rewinding lets later readers start
        // again at 0; flipping makes the written bytes readable.
        playBufferOne.rewind();
        playBufferTwo.rewind();
        out.flip();

        resultBuilder.setBuffers(out);
        return resultBuilder.build();
    }

    private byte[] rgbaPixel(int r,
        int g,
        int b,
        int a)
    {
        return new byte[] { UnsignedBytes.checkedCast(r), UnsignedBytes.checkedCast(g),
                UnsignedBytes.checkedCast(b), UnsignedBytes.checkedCast(a) };
    }

}
