/*
 * Fixed snapshot of a PictureContainerBuilder: the fields are final, and the extensions are copied
 * into the object's own map at construction, so later builder changes do not reach it. getFirst()
 * returns the picture stream and getSecond() returns the preview stream.
 */
package de.lanteno.media.av.container.impl;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;

import java.util.LinkedHashMap;
import java.util.Map;

public class PictureContainerImpl implements StreamPair {

	private final ContainerFormat format;
	private final VideoStream pictureStream;
	private final VideoStream previewPictureStream;
	private final Map<Class<?>, Object> extensions = new LinkedHashMap<>();
	
	
	PictureContainerImpl(PictureContainerBuilder builder) {
		
		this.format = builder.format;
		this.pictureStream = builder.pictureStream;
		this.previewPictureStream = builder.previewPictureStream;
		// putAll copies the entries in the builder's order, so getAdapterTypes() lists them the
		// same way.
		this.extensions.putAll(builder.extensions);
	}

	
	/** {@inheritDoc} */
	@Override
	public ContainerFormat getFormat() {
		return format;
	}


	/** {@inheritDoc} */
	@Override
	public VideoStream getFirst() {
		return this.pictureStream;
	}


	/** {@inheritDoc} */
	@Override
	public VideoStream getSecond() {
		return this.previewPictureStream;
	}

	
	/** {@inheritDoc} */
	@Override
	public <T> T unwrap(Class<T> type) {

		// An unregistered type gives null; the cast is unchecked, so a value of the wrong type
		// fails at the caller.
		return (T)extensions.get(type);
	}


	/** {@inheritDoc} */
	@Override
	public ImmutableList<Class<?>> getAdapterTypes() {
		return ImmutableList.copyOf(extensions.keySet());
	}


	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PictureContainerImpl [format=");
		builder.append(format);
		builder.append(", pictureStream=" + pictureStream);
		builder.append(", previewPictureStream=" + previewPictureStream);
		builder.append(", extensionTypes=" + getAdapterTypes());
		builder.append("]");
		return builder.toString();
	}


}
