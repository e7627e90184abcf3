/*
 * Chooses a GPU or CPU RED decoder at construction and forwards every SceneConfig call to that
 * delegate. The GPU decoder is chosen when any CUDA or OpenCL device is listed. If configuring
 * fails with the unable-to-use-GPU status, configure swaps in a CPU decoder and configures that
 * one instead.
 */
package de.lanteno.red.decode;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import de.lanteno.attribute.Attribute2;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.filter.DecoderFilter;
import de.lanteno.media.av.filter.SceneConfig;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPredicates;
import de.lanteno.memory.Allocator;
import de.lanteno.red.R3DDecoderOptions;
import de.lanteno.red.R3DStatus;
import de.lanteno.red.R3DStatusException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedVideoDecoder implements SceneConfig
{
	private static Logger log = LoggerFactory.getLogger(RedVideoDecoder.class);
	
	private SceneConfig delegate;
	private final boolean frameAware;
	
	public RedVideoDecoder()
	{
		this(false);
	}
	
	public RedVideoDecoder(boolean frameAware)
	{
		this.frameAware = frameAware;
		
		// test gpu capabilities
		R3DDecoderOptions opt = R3DDecoderOptions.create();
		// True when at least one CUDA or OpenCL device is listed; the options object is released
		// in finally even if a query throws.
		boolean openGLHasDevices;
		
		try
		{
			openGLHasDevices = !opt.getCudaDeviceList().isEmpty() || !opt.getOpenCLDeviceList().isEmpty();
		}
		finally
		{
			R3DDecoderOptions.release(opt);
		}
		
		log.debug("Using RED {} decoder", openGLHasDevices ? "GPU" : "CPU");
		delegate = openGLHasDevices ? new GpuVideoDecoder(frameAware) : new CpuVideoDecoder(frameAware);
	}
	
	@Override
	public StageResult configure(Stream2 stream)
	{
		// These checks run against the current delegate's attributes before that delegate is
		// configured.
		Preconditions.checkArgument(StreamPredicates.videoStreams().apply(stream), "Unsupported stream %s", stream);
		Preconditions.checkArgument((getSupportedPixelFormats().contains(getPixelFormat().getValue())));
		
		try
		{
			return delegate.configure(stream);
		}
		catch (R3DStatusException rc)
		{
			// The failed delegate is disposed before the code either falls back or rethrows.
			delegate.dispose();

			if (rc.getStatus() == R3DStatus.R3DStatus_UnableToUseGPUDevice)
			{
				log.warn("GPU device not available, falling back to RED CPU deocder");
				// The replacement starts from CpuVideoDecoder's defaults (BGRA, eighth
				// resolution); attribute values set on the disposed delegate are not carried over.
				delegate = new CpuVideoDecoder(frameAware);
				return delegate.configure(stream);
			}
			else
			{
				// Any other status is rethrown through Throwables.propagate, which wraps it in a
				// RuntimeException if it is checked.
				throw Throwables.propagate(rc);
			}
		}
	}

	/**
	 * This and the remaining methods forward to whichever delegate is current, so their results
	 * change after a fallback in configure.
	 */
	@Override
	public MediaBuffer decode(MediaBuffer q)
	{
		return delegate.decode(q);
	}

	@Override
	public void reset()
	{
		delegate.reset();
	}

	@Override
	public void dispose()
	{
		delegate.dispose();
	}

	@Override
	public Attribute2<Allocator> getAllocator()
	{
		return delegate.getAllocator();
	}

	@Override
	public Attribute2<PixelFormat> getPixelFormat()
	{
		return delegate.getPixelFormat();
	}

	@Override
	public Attribute2<DecodeResolution> getDecodeResolution()
	{
		return delegate.getDecodeResolution();
	}

	/**
	 * The delegate's CPU thread count (both delegates are decoder filters).
	 */
	public Attribute2<Integer> getCpuThreadCount()
	{
		return ((DecoderFilter) delegate).getCpuThreadCount();
	}

	@Override
	public List<DecodeResolution> getSupportedResolutions()
	{
		return delegate.getSupportedResolutions();
	}

	@Override
	public List<PixelFormat> getSupportedPixelFormats()
	{
		return delegate.getSupportedPixelFormats();
	}

	@Override
	public <T> Attribute2<T> getAttribute(String name)
	{
		return delegate.getAttribute(name);
	}

	@Override
	public <T> T getValue(String name)
	{
		return delegate.getValue(name);
	}

	@Override
	public List<Attribute2> getAttributes()
	{
		return delegate.getAttributes();
	}
}
