package de.lanteno.red.decode;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.codec.ApplyMode;
import de.lanteno.media.av.codec.Decoder;
import de.lanteno.media.av.codec.DelayMode;
import de.lanteno.media.av.codec.OpenResult;
import de.lanteno.media.av.stream.Stream;
import de.lanteno.media.av.stream.StreamPredicates;
import de.lanteno.mode.Mode;
import de.lanteno.red.R3DSDK;
import de.lanteno.red.REDCL;
import de.lanteno.settings.Setting;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for two red decoder implementations. By default, the decoder uses OpenCL-enabled output if a compatible device was found.
 * Otherwise, a CPU-based implementation is used.
 */
public class RedDecoder implements Decoder
{
    private static final Logger LOG = LoggerFactory.getLogger(RedDecoder.class);

    /**
     * This is the CPU decoder, or in GPU mode a RawFrameDecoder whose output feeds gpuDecoder.
     */
    private Decoder delegate;
    /**
     * Set once the first decoder returns nothing for a null input; only reset clears it.
     */
    private boolean drained = false;
    private OpenCLDebayerDecoder gpuDecoder;

    /**
     * Creates a new RED decoder with auto-detection of the decoding backend.
     */
    public RedDecoder()
    {
        this(true, false);
    }

    public RedDecoder(boolean useGPUDecoder, boolean autoUpdate)
    {
        // The GPU path is used only when requested and when the SDK reports Status_Ok.
        boolean opencl = useGPUDecoder && R3DSDK.getStatus() == REDCL.Status.Status_Ok;
        LOG.debug("Using RED {} decoder", opencl ? "GPU (OpenCL)" : "CPU");
        this.delegate = opencl ? new RawFrameDecoder() : new CpuDecoder(autoUpdate);
        if (opencl)
        {
            this.delegate = new RawFrameDecoder();
            this.gpuDecoder = new OpenCLDebayerDecoder(autoUpdate);
        }
        else
        {
            this.delegate = new CpuDecoder(autoUpdate);
        }
    }

    @Override
    public OpenResult openStream(Stream stream)
    {
        Preconditions.checkArgument(StreamPredicates.isRedVideoStream().apply(stream),
                                    "Unsupported stream %s", stream);
        Preconditions.checkArgument(getSupportedPixelFormats().contains(getPixelFormat().getValue()));
        this.delegate.getThreadCount().setValue(getThreadCount().getValue());
        final OpenResult delegateEntry = this.delegate.openStream(stream);
        if (this.gpuDecoder != null)
        {
            // The GPU stage needs a first stage that applies and delays; that stage's output
            // stream becomes the GPU input.
            Preconditions.checkState(delegateEntry.getDelayMode() == DelayMode.DELAY
                                     && delegateEntry.getApplyMode() == ApplyMode.APPLY);
            return this.gpuDecoder.openStream(delegateEntry.getStream());
        }
        else
        {
            return delegateEntry;
        }
    }

    @Override
    public synchronized Buffer decodeFrame(Buffer input)
    {
        Buffer delegateResult = null;
        do
        {
            // Only feed the first decoder with data until it has been drained
            if (!this.drained)
            {
                delegateResult = this.delegate.decodeFrame(input);

                if (this.gpuDecoder == null)
                {
                    // In CPU mode the result passes straight through.
                    return delegateResult;
                }

                // Handle abnormal situations
                if (isStalled(input, delegateResult))
                {
                    // The first decoder consumed input without output, so there is nothing to pass
                    // to the GPU stage yet.
                    return null;
                }

                // remember whether the first decoder has been drained
                this.drained = isDrained(input, delegateResult);
            }

            Buffer gpuResult;
            try
            {
                // Once drained, delegateResult is null, which makes the GPU stage wait for its
                // oldest pending job.
                gpuResult = this.gpuDecoder.decodeFrame(delegateResult);
            }
            finally
            {
                // release the first decoder's output
                if (delegateResult != null)
                {
                    // The raw frame is released even if the GPU stage throws; the GPU stage holds
                    // its own reference via retain.
                    delegateResult.release();
                }
            }
            // While draining, a GPU call with fewer than two pending jobs can accept a frame yet
            // return null, so the next raw frame or a null is fed again.
            if (!shouldRetry(input, delegateResult, gpuResult))
            {
                return gpuResult;
            }
        }
        // loop ends unless the GPU decoder consumed a frame while draining but returned none
        while (true);
    }

    /**
     * Checks for a situation where the first decoder consumed input but produced no output.
     *
     * @param input  the original input
     * @param output the first decoder's output
     * @return {@code true} if the first decoder stalled or {@code false} otherwise
     */
    private static boolean isStalled(Buffer input, Buffer output)
    {
        return input != null && output == null;
    }

    /**
     * Checks for a situation where the decoder is being 'drained', i.e. input is {@code null} and no data is consumed or
     * produced by a decoder.
     *
     * @param input  the original input
     * @param output the first decoder's output
     * @return {@code true} if the decoder is being 'drained' or {@code false} otherwise
     */
    private static boolean isDrained(Buffer input, Buffer output)
    {
        return input == null && output == null;
    }

    /**
     * Checks for a situation where the decoder is being drained and the GPU decoder consumed a frame without
     * returning one.
     *
     * @param input        the original input
     * @param delegation   the first decoder's output
     * @param gpuDecoding  the second decoder's output
     * @return {@code true} if the decoders should be fed again or {@code false} otherwise
     */
    private static boolean shouldRetry(Buffer input, Buffer delegation, Buffer gpuDecoding)
    {
        return input == null && delegation != null && gpuDecoding == null;
    }

    @Override
    public synchronized void reset()
    {
        // This clears the drain state, rewinds the first decoder and discards queued GPU jobs
        // without output.
        this.drained = false;
        this.delegate.reset();
        if (this.gpuDecoder != null)
        {
            this.gpuDecoder.flush();
        }
    }

    @Override
    public synchronized void dispose()
    {
        this.delegate.dispose();
        if (this.gpuDecoder != null)
        {
            this.gpuDecoder.dispose();
        }
    }

    @Override
    public Setting<Mode> getMode()
    {
        return this.delegate.getMode();
    }

    @Override
    public Setting<PixelFormat> getPixelFormat()
    {
        // In GPU mode the GPU stage decides the final pixel format, so its setting and list are
        // exposed.
        return this.gpuDecoder != null ? this.gpuDecoder.getPixelFormat() : this.delegate.getPixelFormat();
    }

    @Override
    public Setting<DecodeResolution> getDecodeResolution()
    {
        return this.delegate.getDecodeResolution();
    }

    @Override
    public Setting<Integer> getThreadCount()
    {
        return this.delegate.getThreadCount();
    }

    @Override
    public Setting<Boolean> getFlag()
    {
        return this.delegate.getFlag();
    }

    @Override
    public List<DecodeResolution> getSupportedResolutions()
    {
        return this.delegate.getSupportedResolutions();
    }

    @Override
    public List<PixelFormat> getSupportedPixelFormats()
    {
        return this.gpuDecoder != null ? this.gpuDecoder.getSupportedPixelFormats() : this.delegate.getSupportedPixelFormats();
    }

    @Override
    public <T> Setting<T> getSetting(String name)
    {
        // Settings cannot be looked up by name; use the typed getters.
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T getSettingValue(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Setting> getSettings()
    {
        throw new UnsupportedOperationException();
    }
}
