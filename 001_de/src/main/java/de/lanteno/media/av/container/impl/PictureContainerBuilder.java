/*
 * Collects a container format, a picture stream, a preview stream and class-keyed extensions.
 * build() passes the builder to PictureContainerImpl, which copies the fields. validate() is empty
 * and build() does not call it, so any field may be null in the result.
 */
package de.lanteno.media.av.container.impl;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;

import java.util.LinkedHashMap;
import java.util.Map;

public class PictureContainerBuilder {
	
	ContainerFormat format;
	VideoStream pictureStream;
	VideoStream previewPictureStream;
	/**
	 * LinkedHashMap keeps insertion order, which becomes the order of getExtensionTypes() and of
	 * the built container's adapter types; it holds one value per type.
	 */
	final Map<Class<?>, Object> extensions = new LinkedHashMap<>();
	
	public StreamPair build() {
		
		return new PictureContainerImpl(this);
	}
	
	public PictureContainerBuilder from(StreamPair picCon) {
		
		this.format = picCon.getFormat();
		this.pictureStream = picCon.getFirst();
		this.previewPictureStream = picCon.getSecond();
		// Source extensions are added to, or replace same-typed entries in, those already present.
		for(Class<?> type : picCon.getAdapterTypes()) {
			extensions.put(type, picCon.unwrap(type));
		}
		return this;
	}
	
	
	public PictureContainerBuilder setFormat(ContainerFormat format) {
		this.format = format;
		return this;
	}
	
	public PictureContainerBuilder setPictureStream(VideoStream pictureStream) {
		this.pictureStream = pictureStream;
		return this;
	}
	
	public PictureContainerBuilder setPreviewPictureStream(VideoStream previewPictureStream) {
		this.previewPictureStream = previewPictureStream;
		return this;
	}

	
	protected void validate() {
		
	}
	
	
	/** add an extension object to the Image, the type from {@link Object#getClass()} will be used. */
	public PictureContainerBuilder addExtension(Object e) {
		// Null is ignored. The key is the runtime class, so an object added this way is found
		// under its concrete class, not under an interface it implements.
		if(e != null) {
			addExtensionType(e.getClass(), e);
		}
		return this;
	}
	

	/** add an extension to the image */
	public PictureContainerBuilder addExtensionType(Class<?> type, Object value) {
		// Replaces any value already held for this type; a null value is stored as well.
		this.extensions.put(type, value);
		return this;
	}


	/** remove the extension of the supplied type */
	public PictureContainerBuilder removeExtensionType(Class<?> type) {
		this.extensions.remove(type);
		return this;
	}

		
	
	public ImmutableList<Class<?>> getExtensionTypes() {
		
		return ImmutableList.copyOf(extensions.keySet());
	}
}
