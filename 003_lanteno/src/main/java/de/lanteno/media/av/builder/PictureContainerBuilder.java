/*
 * Assembles Channel2 picture containers from a format, a main and an alternate video track, a list
 * of strings returned as languages, and extension objects keyed by class. Values come from setters
 * or copyFromContainer. buildPictureContainer passes the builder to PictureContainerImpl, which
 * copies the list and the map into its own collections.
 */
package de.lanteno.media.av.builder;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.stream.Channel2;
import de.lanteno.media.av.stream.VideoTrack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PictureContainerBuilder {

	private ContainerFormat format;
	private VideoTrack pictureStream;
	private VideoTrack previewPictureStream;
	private final List<String> extensionTypes = new ArrayList<String>();
	/**
	 * LinkedHashMap keeps extensions in insertion order, and getExtensionClasses and the built
	 * container's getExtensionTypes return them in that order; putting a class that is already
	 * present replaces its value but keeps its position.
	 */
	private final Map<Class<?>, Object> extensions = new LinkedHashMap<Class<?>, Object>();

	public Channel2 buildPictureContainer() {
		return new PictureContainerImpl(this);
	}

	public PictureContainerBuilder copyFromContainer(Channel2 pictureContainer) {
		this.format = pictureContainer.getFormat();
		this.pictureStream = pictureContainer.getMainVideoTrack();
		this.previewPictureStream = pictureContainer.getAlternateVideoTrack();
		// The string list is cleared and replaced, but the extension map below is not cleared, so
		// entries from an earlier copy or putExtension survive unless the source has the same
		// class.
		this.extensionTypes.clear();
		this.extensionTypes.addAll(pictureContainer.getLanguages());
		for (Class<?> objectType : pictureContainer.getExtensionTypes()) {
			this.extensions.put(objectType, pictureContainer.getExtension(objectType));
		}
		return this;
	}
	
	public PictureContainerBuilder setFormat(ContainerFormat format) {
		this.format = format;
		return this;
	}

	public PictureContainerBuilder setPictureStream(VideoTrack pictureStream) {
		this.pictureStream = pictureStream;
		return this;
	}

	public PictureContainerBuilder setPreviewPictureStream(VideoTrack previewPictureStream) {
		this.previewPictureStream = previewPictureStream;
		return this;
	}

	
	public PictureContainerBuilder setExtensionTypes(List<String> extensionTypes) {
		this.extensionTypes.clear();
		this.extensionTypes.addAll(extensionTypes);
		return this;
	}
	
	
	public PictureContainerBuilder addExtensionObject(Object meta) {
		// Keys by the object's runtime class, so a subclass instance is stored under the subclass
		// and not under its interface; null is ignored.
		if (meta != null)
			return putExtension(meta.getClass(), meta);
		return this;
	}
	
	public PictureContainerBuilder putExtension(Class<?> extensionClass, Object extension) {
		this.extensions.put(extensionClass,extension);
		return this;
	}
	
	public PictureContainerBuilder removeExtension(Class<?> extensionType) {
		this.extensions.remove(extensionType);
		return this;
	}
	
	public ImmutableList<Class<?>> getExtensionClasses() {
		return ImmutableList.copyOf(extensions.keySet());
	}

	protected void validate() {
		
	}

	public static class PictureContainerImpl implements Channel2 {
	
		private final ContainerFormat format;
		private final VideoTrack pictureStream;
		private final VideoTrack previewPictureStream;
		private final List<String> extensionTypes = new ArrayList<String>();
		private final Map<Class<?>, Object> extensions = new LinkedHashMap<Class<?>, Object>();
		
		PictureContainerImpl(PictureContainerBuilder builder) {
			this.format = builder.format;
			this.pictureStream = builder.pictureStream;
			this.previewPictureStream = builder.previewPictureStream;
			// Copies into this instance's own collections, so later builder edits do not change a
			// built container; the tracks and extension objects themselves are shared.
			this.extensionTypes.addAll(builder.extensionTypes);
			this.extensions.putAll(builder.extensions);
		}
	
		@Override
		public ContainerFormat getFormat() {
			return this.format;
		}

		@Override
		public ContainerFormat getContainerFormat() {
			return this.format;
		}
	
		@Override
		public VideoTrack getMainVideoTrack() {
			return pictureStream;
		}
	
		@Override
		public VideoTrack getAlternateVideoTrack() {
			return previewPictureStream;
		}
		
		@Override
		public <T> T getExtension(Class<T> type) {
			// Returns null for an absent type. The cast to T is unchecked, so a value stored under
			// a mismatched class with putExtension fails only where the caller uses it.
			return (T) this.extensions.get(type);
		}
	
		@Override
		public ImmutableList<Class<?>> getExtensionTypes() {
			return ImmutableList.copyOf(extensions.keySet());
		}
	
		@Override
		public List<String> getLanguages() {
			return extensionTypes;
		}
				
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("PictureContainerImpl ");
			builder.append("[format=");
			builder.append(format);
			
			builder.append(", pictureStream=" + pictureStream);
			builder.append(", previewPictureStream=" + previewPictureStream);
			builder.append(", extensionTypes=" + getExtensionTypes());
	
			builder.append("]");
			return builder.toString();
		}
		
	}
}
