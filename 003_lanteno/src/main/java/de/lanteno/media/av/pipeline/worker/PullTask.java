package de.lanteno.media.av.pipeline.worker;

import de.lanteno.attribute.Attribute2;
import de.lanteno.media.av.pipeline.SinkElement;
import de.lanteno.media.av.pipeline.StreamSettings;

import java.util.concurrent.Callable;

/**
 * A pipeline task that can be run as a {@link Callable}; {@link #call()} runs {@link #produce2()}.
 */
public interface PullTask extends StreamSettings, SinkElement, Callable
{
	public Attribute2<Boolean> getStreamMultithreading();

	public default Object call()
	{
		return produce2();
	}

	public Void produce2();
}
