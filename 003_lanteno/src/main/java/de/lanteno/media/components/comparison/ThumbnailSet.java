/*
 * Derives the file and URI layout for one thumbnail comparison report and carries the settings of
 * that run. Callers fill a Builder, where setReportFolder is the one required setter, and call
 * build(). build() copies the builder's values into an immutable set. From the report folder,
 * thumbnailFile and diffFile derive names under the "thumb" and "diff" subfolders. thumbnailUri
 * and diffUri turn those same files into relative URIs.
 */
package de.lanteno.media.components.comparison;

import com.google.common.base.Preconditions;

import de.lanteno.content.ChannelSource;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.time.RationalTime;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailSet {

	private final ChannelSource sourceFolder;
	private final ChannelSource outputFolder;
	private final RationalTime startTime;
	private final RationalTime endTime;
	private final boolean skipExisting;
	/**
	 * Filled once in the constructor and never handed out directly; getEntries returns a fresh
	 * copy, so callers cannot change it.
	 */
	private final List<ThumbnailEntry> entries = new ArrayList<>();
	private final Folder reportFolder;
	private final boolean thumbnailsEnabled;
	private final boolean diffsEnabled;
	private final boolean verbose;
	private final boolean forceRebuild;
	private final double threshold;
	private final Resolution2 thumbnailSize;

	private ThumbnailSet(Builder builder) {
		// Copies the builder's list, so changes made to it after build() do not reach this set; a
		// list set to null through setEntries makes this throw NullPointerException.
		entries.addAll(builder.getEntries());
		sourceFolder = builder.getSourceFolder();
		outputFolder = builder.getOutputFolder();
		startTime = builder.getStartTime();
		endTime = builder.getEndTime();
		skipExisting = builder.isSkipExisting();
		reportFolder = builder.getReportFolder();
		thumbnailSize = builder.getThumbnailSize();
		thumbnailsEnabled = builder.isThumbnailsEnabled();
		diffsEnabled = builder.diffsEnabled;
		verbose = builder.isVerbose();
		forceRebuild = builder.isForceRebuild();
		threshold = builder.getThreshold();

		// Runs after every field is assigned; because the builder's report folder defaults to
		// null, build() fails here with "Report folder required" unless setReportFolder was
		// called, while a null endTime passes.
		Preconditions.checkNotNull(reportFolder, "Report folder required");
	}

	public ChannelSource getSourceFolder() {
		return sourceFolder;
	}

	public ChannelSource getOutputFolder() {
		return outputFolder;
	}

	public RationalTime getStartTime() {
		return startTime;
	}

	public RationalTime getEndTime() {
		return endTime;
	}

	public boolean isThumbnailsEnabled() {
		return thumbnailsEnabled;
	}

	public boolean isDiffsEnabled() {
		return diffsEnabled;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public boolean isForceRebuild() {
		return forceRebuild;
	}

	public double getThreshold() {
		return threshold;
	}

	public Folder getReportFolder() {
		return reportFolder;
	}

	public boolean isSkipExisting() {
		return skipExisting;
	}

	public List<ThumbnailEntry> getEntries() {
		return new ArrayList<>(entries);
	}

	public Resolution2 getThumbnailSize() {
		return thumbnailSize;
	}

	/**
	 * The result is a relative URI made of the parent's getName() and the file's getName()
	 * joined by "/". A name that is not legal URI syntax, such as one containing a space, surfaces
	 * as IllegalStateException.
	 */
	public URI thumbnailUri(int index, RationalTime time) {
		// Uses thumbnailFile, so the URI and the file always agree for the same index and time.
		var thumbnail = thumbnailFile(index, time);
		try {
			return new URI(thumbnail.getParent().getName() + "/" + thumbnail.getName());
		} catch (URISyntaxException e) {
			throw new IllegalStateException("Invalid uri created", e);
		}
	}

	public RegularFile thumbnailFile(int index, RationalTime time) {
		// A new formatter per call means no formatter instance is shared between callers.
		var nf = NumberFormat.getIntegerInstance();
		nf.setMinimumIntegerDigits(9);
		// Minimum and maximum of 9 digits give exactly nine, so 1500 ms with index 3 becomes
		// "000001500_3.jpg", and the fixed width makes names sort by time; DecimalFormat drops
		// digits above nine, so 1234567890 ms formats as "234567890".
		nf.setMaximumIntegerDigits(9);
		// Without this the default locale could insert separators, as in "000,001,500".
		nf.setGroupingUsed(false);
		return getThumbFolder().resolveFile(nf.format(time.toMillis()) + "_" + index + ".jpg");
	}

	public RegularFile diffFile(int index) {
		var nf = NumberFormat.getIntegerInstance();
		// Exactly five digits: index 7 gives "00007.png", while index 123456 loses its leading
		// digit and gives "23456.png".
		nf.setMinimumIntegerDigits(5);
		nf.setMaximumIntegerDigits(5);
		nf.setGroupingUsed(false);
		return getDiffFolder().resolveFile(nf.format(index) + ".png");
	}

	public URI diffUri(int index) {
		var diff = diffFile(index);
		try {
			// Same relative parent-name/file-name form as thumbnailUri; a syntax error is rethrown
			// unchecked.
			return new URI(diff.getParent().getName() + "/" + diff.getName());
		} catch (URISyntaxException e) {
			throw new IllegalStateException("Invalid uri created", e);
		}
	}

	public Folder getThumbFolder() {
		// Resolved again on every call from the report folder rather than cached.
		return getReportFolder().resolveFolder("thumb");
	}

	public Folder getDiffFolder() {
		return getReportFolder().resolveFolder("diff");
	}

	/**
	 * Both sources go to the builder unchecked and cannot be changed later.
	 */
	public static Builder builder(ChannelSource soureFolder, ChannelSource outputFolder) {
		return new Builder(soureFolder, outputFolder);
	}

	/**
	 * Mutable collector of settings; its defaults are start ZERO, no end time, 160x90 thumbnails,
	 * threshold 45, and every flag false.
	 */
	public static class Builder {

		private final ChannelSource sourceFolder;
		private final ChannelSource outputFolder;
		/**
		 * Replaced by setEntries, not copied, and getEntries returns this live list, so callers
		 * may add entries to it before build().
		 */
		private List<ThumbnailEntry> entries = new ArrayList<>();
		private RationalTime startTime = RationalTime.ZERO;
		private RationalTime endTime = null;
		private boolean skipExisting = false;
		private Folder reportFolder = null;
		private Resolution2 thumbnailSize = Resolution2.of3(160, 90);
		private boolean thumbnailsEnabled;
		private boolean diffsEnabled;
		private boolean verbose;
		private boolean forceRebuild;
		private double threshold = 45D;

		private Builder(ChannelSource sourceFolder, ChannelSource outputFolder) {
			this.sourceFolder = sourceFolder;
			this.outputFolder = outputFolder;
		}

		public ChannelSource getSourceFolder() {
			return sourceFolder;
		}

		public ChannelSource getOutputFolder() {
			return outputFolder;
		}

		public List<ThumbnailEntry> getEntries() {
			return entries;
		}

		public RationalTime getStartTime() {
			return startTime;
		}

		public RationalTime getEndTime() {
			return endTime;
		}

		public Folder getReportFolder() {
			return reportFolder;
		}

		public Resolution2 getThumbnailSize() {
			return thumbnailSize;
		}

		public boolean isSkipExisting() {
			return skipExisting;
		}

		public boolean isThumbnailsEnabled() {
			return thumbnailsEnabled;
		}

		public boolean isDiffsEnabled() {
			return diffsEnabled;
		}

		public boolean isVerbose() {
			return verbose;
		}

		public boolean isForceRebuild() {
			return forceRebuild;
		}

		public double getThreshold() {
			return threshold;
		}

		public Builder setEntries(List<ThumbnailEntry> entries) {
			this.entries = entries;
			return this;
		}

		public Builder setStartTime(RationalTime startTime) {
			this.startTime = startTime;
			return this;
		}

		public Builder setEndTime(RationalTime endTime) {
			this.endTime = endTime;
			return this;
		}

		public Builder setReportFolder(Folder reportFolder) {
			this.reportFolder = reportFolder;
			return this;
		}

		public Builder setSkipExisting(boolean skipExisting) {
			this.skipExisting = skipExisting;
			return this;
		}

		public Builder setThumbnailSize(Resolution2 thumbnailSize) {
			this.thumbnailSize = thumbnailSize;
			return this;
		}

		public Builder setThumbnailsEnabled(boolean thumbnailsEnabled) {
			this.thumbnailsEnabled = thumbnailsEnabled;
			return this;
		}

		public Builder setDiffsEnabled(boolean diffsEnabled) {
			this.diffsEnabled = diffsEnabled;
			return this;
		}

		public Builder setVerbose(boolean verbose) {
			this.verbose = verbose;
			return this;
		}

		public Builder setForceRebuild(boolean forceRebuild) {
			this.forceRebuild = forceRebuild;
			return this;
		}

		public Builder setThreshold(double threshold) {
			this.threshold = threshold;
			return this;
		}

		/**
		 * Each call makes an independent set from the builder's current state; the report folder
		 * is checked in the constructor.
		 */
		public ThumbnailSet build() {
			return new ThumbnailSet(this);
		}

	}

}
