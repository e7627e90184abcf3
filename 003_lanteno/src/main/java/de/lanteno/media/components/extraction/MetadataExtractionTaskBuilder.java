package de.lanteno.media.components.extraction;

import com.google.common.collect.Lists;

import de.lanteno.content.Entry;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.metadata.DescriptiveMetadataManager;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MediaCacheManager;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;

/**
 * Holds the shared services and starts one Builder per listener.
 */
public class MetadataExtractionTaskBuilder {

	private final MediaCacheManager reader;
	private final DescriptiveMetadataManager metaDataReader;
	private final LutManager lutProvider;

	@Inject
	public MetadataExtractionTaskBuilder(MediaCacheManager reader, DescriptiveMetadataManager metaDataReader, LutManager lutProvider) {
		this.reader = reader;
		this.metaDataReader = metaDataReader;
		this.lutProvider = lutProvider;
	}

	public Builder createTask(ProcessingListener<?> listener) {
		return new Builder(reader, metaDataReader, lutProvider, listener);
	}

	/**
	 * Defaults are no items, no markers (the task then collects them), automatic LUT options, a
	 * no-op observer, and LUTs off.
	 */
	public static class Builder {

		private final MediaCacheManager reader;
		private final DescriptiveMetadataManager metaDataReader;
		private final LutManager lutProvider;
		private final ProcessingListener<?> listener;
		private final List<Entry> items;

		private final List<Marker2> entries;

		private boolean includeLuts;

		private LutOption cameraLut;
		private LutOption creativeLut;
		private ProcessingObserver observer;

		public Builder(MediaCacheManager reader, DescriptiveMetadataManager metaDataReader, LutManager lutProvider, ProcessingListener<?> listener) {
			this.items = Lists.newArrayList();
			this.entries = Lists.newArrayList();
			this.includeLuts = false;
			cameraLut = LutOption.automatic();
			creativeLut = LutOption.automatic();
			observer = new ProcessingObserver() {};
			this.reader = reader;
			this.metaDataReader = metaDataReader;
			this.lutProvider = lutProvider;
			this.listener = listener;
		}

		/**
		 * Replaces any items given earlier rather than appending to them.
		 */
		public Builder withItems(@Nonnull Collection<Entry> items) {
			this.items.clear();
			this.items.addAll(items);
			return this;
		}

		public Builder withEntries(@Nonnull Collection<Marker2> items) {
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

		public Builder withObserver(@Nonnull ProcessingObserver observer) {
			this.observer = observer;
			return this;
		}

		public MetadataExtractionTask build() {
			MetadataExtractionTask task = new MetadataExtractionTask(reader, metaDataReader);
			task.setListener(listener);
			// The task keeps this builder's own lists, so later withItems or withEntries calls
			// also change tasks already built.
			task.setItems(items);
			task.setEntries(entries);
			// The LUT provider and options reach the task only when withLuts(true) was called.
			if (includeLuts) {
				task.setLutProvider(lutProvider);
				task.setCameraLut(cameraLut);
				task.setCreativeLut(creativeLut);
			}
			task.setObserver(observer);
			return task;
		}
	}

}
