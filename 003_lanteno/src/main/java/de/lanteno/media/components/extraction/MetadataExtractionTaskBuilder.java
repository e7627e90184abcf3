/*
 * Prepares ExtractionTask instances. The outer class holds the shared cache, metadata store and
 * LUT manager, and createTask binds them to one MediaListener in a fresh Builder. The Builder
 * collects items, markers, LUT settings and an observer through chained calls, and build hands
 * them to a new task.
 */
package de.lanteno.media.components.extraction;

import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.ExtractionListener;
import de.lanteno.media.components.metadata.ExtractionTask;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MediaListener;
import de.lanteno.media.components.metadata.MediaMetadataCache;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;

public class MetadataExtractionTaskBuilder {

	private final MediaMetadataCache reader;
	private final DescriptiveMetadataStore metaDataReader;
	private final LutManager lutProvider;

	@Inject
	public MetadataExtractionTaskBuilder(MediaMetadataCache reader, DescriptiveMetadataStore metaDataReader, LutManager lutProvider) {
		this.reader = reader;
		this.metaDataReader = metaDataReader;
		this.lutProvider = lutProvider;
	}

	/**
	 * Each call yields an independent Builder, so several tasks can be configured from one
	 * instance.
	 */
	public Builder createTask(MediaListener<?> listener) {
		return new Builder(reader, metaDataReader, lutProvider, listener);
	}

	public static class Builder {

		private final MediaMetadataCache reader;
		private final DescriptiveMetadataStore metaDataReader;
		private final LutManager lutProvider;
		private final MediaListener<?> listener;
		private final List<RegularFile> items;

		private final List<Marker> entries;

		/**
		 * build passes the LUT manager and both LUT options to the task only when this is true;
		 * otherwise withCameraLut and withCreativeLut have no effect.
		 */
		private boolean includeLuts;

		private LutOption cameraLut;
		private LutOption creativeLut;
		private ExtractionListener observer;

		/**
		 * Starts with no items or markers, LUTs switched off, automatic camera and creative LUT
		 * options and a no-op observer.
		 */
		public Builder(MediaMetadataCache reader, DescriptiveMetadataStore metaDataReader, LutManager lutProvider, MediaListener<?> listener) {
			this.items = Lists.newArrayList();
			this.entries = Lists.newArrayList();
			this.includeLuts = false;
			cameraLut = LutOption.automatic();
			creativeLut = LutOption.automatic();
			observer = new ExtractionListener() {};
			this.reader = reader;
			this.metaDataReader = metaDataReader;
			this.lutProvider = lutProvider;
			this.listener = listener;
		}

		public Builder withItems(@Nonnull Collection<RegularFile> items) {
			// Replaces rather than appends: earlier items are dropped and the given ones are
			// copied into the builder's own list.
			this.items.clear();
			this.items.addAll(items);
			return this;
		}

		public Builder withEntries(@Nonnull Collection<Marker> items) {
			// Same replacing rule as withItems, so a later withEntries call discards markers given
			// earlier.
			this.entries.clear();
			this.entries.addAll(items);
			return this;
		}

		/**
		 * @param includeLuts {@code true} if metadata extraction should include LUTs
		 */
		public Builder withLuts(boolean includeLuts) {
			this.includeLuts = includeLuts;
			return this;
		}

		/**
		 * @param lut the option used to find the camera LUT
		 */
		public Builder withCameraLut(LutOption lut) {
			this.cameraLut = lut;
			return this;
		}

		/**
		 * @param lut the option used to find the creative LUT
		 */
		public Builder withCreativeLut(LutOption lut) {
			this.creativeLut = lut;
			return this;
		}

		public Builder withObserver(@Nonnull ExtractionListener observer) {
			this.observer = observer;
			return this;
		}

		public ExtractionTask build() {
			ExtractionTask task = new ExtractionTask(reader, metaDataReader);
			task.setSink(listener);
			task.setItems(items);
			task.setMarkers(entries);
			if (includeLuts) {
				task.setLutProvider(lutProvider);
				task.setCameraLut(cameraLut);
				task.setCreativeLut(creativeLut);
			}
			task.setListener(observer);
			return task;
		}
	}

}
