/*
 * Holds one packet's timing, byte offset, key-frame flag and typed extension values, which
 * PacketBuilder fills in. Extensions live in a multimap keyed by class, so one type can carry
 * several values: unwrap() gives the first and unwrapAll() gives all of them.
 */
package de.lanteno.media.av.container.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;

import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.time.TimeValue;

import java.util.List;

public class PacketData implements Sample {


	TimeValue pts = TimeValue.INVALID;
	TimeValue dts = TimeValue.INVALID;
	TimeValue duration = TimeValue.INVALID;
	long offset = -1;
	boolean keyFrame;
	/**
	 * ArrayListMultimap keeps each key's values in insertion order, which decides which value
	 * unwrap() returns.
	 */
	ListMultimap<Class<?>, Object> extensions = ArrayListMultimap.create();

	

	/** {@inheritDoc} */
	@Override
	public TimeValue getPresentationTime() {
		return pts;
	}


	/** {@inheritDoc} */
	@Override
	public TimeValue getDecodeTime() {
		return dts;
	}


	/** {@inheritDoc} */
	@Override
	public boolean isKeyFrame() {
		return keyFrame;
	}


	/** {@inheritDoc} */
	@Override
	public TimeValue getDurationValue() {
		return duration;
	}


	/** {@inheritDoc} */
	@Override
	public long getOffset() {
		return offset;
	}

	
	/** {@inheritDoc} */
	@Override
	public <T> T unwrap(Class<T> type) {
		List<Object> value = extensions.get(type);
		// Guava returns an empty list for an absent key, so a missing type gives null rather than
		// an exception.
		return value.isEmpty() ? null : (T)value.get(0);
	}

	
	/** {@inheritDoc} */
	@Override
	public <T> List<T> unwrapAll(Class<T> type) {
		// Returns the multimap's live view, so adding to it changes this packet's extensions.
		return (List<T>)extensions.get(type);
	}
	
	
	/** {@inheritDoc} */
	@Override
	public ImmutableList<Class<?>> getAdapterTypes() {
		
		// A snapshot of the key set; a type appears once however many values it holds.
		return ImmutableList.copyOf(extensions.keySet());
	}


	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Packet[pts=");
		builder.append(pts);
		builder.append(", dts=");
		builder.append(dts);
		builder.append(", duration=");
		builder.append(duration);
		builder.append(", offset=");
		builder.append(offset);
		builder.append(", isKeyFrame=");
		builder.append(keyFrame);
		builder.append(", extensionTypes=");
		builder.append(getAdapterTypes());
		builder.append("]");
		return builder.toString();
	}
}
