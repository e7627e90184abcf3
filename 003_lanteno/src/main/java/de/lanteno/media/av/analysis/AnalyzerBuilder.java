/*
 * Collects Analyzer settings through chained setters. build() checks that exactly one kind of
 * source is set, that a factory and at least one option are present, and that window and audio
 * signal settings are only used with the pipeline source. When no data folder was given, it picks
 * a fresh random directory under the system temp dir, then passes itself to the Analyzer
 * constructor, which reads every getter.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;

import de.lanteno.content.Folder;
import de.lanteno.content.ResourceException;
import de.lanteno.file.FileHelper;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.SourceElement;
import de.lanteno.media.av.time.RationalTime;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AnalyzerBuilder {

	private Pipeline source;
	private SourceElement streamSource;
	/**
	 * Defaults: pass-through on, seek on, no frame limit (0), and no window, offset or callback.
	 */
	private Set<AnalysisOption> options = new HashSet();
	private AnalysisFactory componentFactory;
	private Folder dataFolder;
	private int maxVideoFrames;
	private boolean seekDisabled;
	private RationalTime offset;
	private boolean passThroughEnabled = true;
	private RationalTime startTime;
	private RationalTime duration;
	private ResultFilter callback;


	AnalyzerBuilder() {
	}


	public AnalysisFactory getComponentFactory() {
		return this.componentFactory;
	}


	public AnalyzerBuilder setComponentFactory(AnalysisFactory componentFactory) {
		this.componentFactory = componentFactory;
		return this;
	}


	/**
	 * Encoded media source, containing video, audio.
	 *
	 * @return the source of packet data
	 */
	public Pipeline getSource() {
		return this.source;
	}


	public AnalyzerBuilder setSource(Pipeline source) {
		this.source = source;
		return this;
	}


	/**
	 * Raw stream source.
	 *
	 * @return the source video,audio frames
	 */
	public SourceElement getStreamSource() {
		return this.streamSource;
	}


	public AnalyzerBuilder setStreamSource(SourceElement streamSource) {
		this.streamSource = streamSource;
		return this;
	}


	public Set<AnalysisOption> getOptions() {
		// Returns the live set, which the Analyzer keeps without copying, so later option changes
		// on this builder reach an analyzer that was already built.
		return this.options;
	}


	/**
	 * Replaces any earlier options instead of adding to them.
	 */
	public AnalyzerBuilder setOptions(AnalysisOption... options) {
		this.options = new HashSet();
		return this.addOptions(options);
	}


	public AnalyzerBuilder addOptions(AnalysisOption... options) {
		// Each option also brings in its getImplied() options. Example: adding X whose implied set
		// is {Y} gives {X, Y}, and adding X again changes nothing.
		for( int index = 0; index < options.length; ++index ) {
			AnalysisOption option = options[index];
			this.options.addAll(option.getImplied());
			this.options.add(option);
		}
		return this;
	}


	/**
	 * Allows to add a custom filter that can terminate the
	 * analysis early.
	 *
	 * @return custom filter
	 */
	public ResultFilter getCallback() {
		return this.callback;
	}


	public AnalyzerBuilder setCallback(ResultFilter callback) {
		this.callback = callback;
		return this;
	}


	public Folder getDataFolder() {
		return this.dataFolder;
	}


	public AnalyzerBuilder setDataFolder(Folder dataFolder) {
		this.dataFolder = dataFolder;
		return this;
	}


	public boolean isSeekDisabled() {
		return this.seekDisabled;
	}


	public AnalyzerBuilder setSeekDisabled(boolean seekDisabled) {
		this.seekDisabled = seekDisabled;
		return this;
	}


	public RationalTime getOffset() {
		return this.offset;
	}


	public AnalyzerBuilder setOffset(RationalTime offset) {
		this.offset = offset;
		return this;
	}


	public boolean isPassThroughEnabled() {
		return this.passThroughEnabled;
	}


	public AnalyzerBuilder setPassThroughEnabled(boolean passThroughEnabled) {
		this.passThroughEnabled = passThroughEnabled;
		return this;
	}


	public RationalTime getStartTime() {
		return this.startTime;
	}


	public AnalyzerBuilder setStartTime(RationalTime startTime) {
		this.startTime = startTime;
		return this;
	}


	public RationalTime getDuration() {
		return this.duration;
	}


	public AnalyzerBuilder setDuration(RationalTime duration) {
		this.duration = duration;
		return this;
	}


	public int getMaxVideoFrames() {
		return this.maxVideoFrames;
	}


	public AnalyzerBuilder setMaxVideoFrames(int limitVideoFrames) {
		this.maxVideoFrames = limitVideoFrames;
		return this;
	}


	public Analyzer build() {
		// The pipeline source and the stream source exclude each other; the Analyzer picks its
		// mode by which one is non-null.
		Preconditions.checkState(this.source != null || this.streamSource != null, "source must be set to instantiate analyzer");
		Preconditions.checkState(this.source == null || this.streamSource == null, "only one type of source can be set");
		Preconditions.checkState(this.componentFactory != null, "componentFactory must be set to instantiate analyzer");
		Preconditions.checkState(this.options != null && !this.options.isEmpty(), "no analysis options specified");
		// Start time, duration and audio signal analysis each require the pipeline source.
		Preconditions.checkState(this.startTime == null || this.source != null, "offset not supported for picture analysis");
		Preconditions.checkState(this.duration == null || this.source != null, "analysis duration not supported for picture analysis");
		Preconditions.checkState(!this.options.contains(AnalysisOption.AUDIO_SIGNAL_ANALYSIS) || this.source != null, "audio analysis not supported for picture analysis");
		if( this.dataFolder == null ) {
			// A random UUID name keeps separate analyzers from sharing a folder. The folder itself
			// is created later, by Analyzer.analyze if it is missing.
			File dir = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());

			try {
				this.dataFolder = FileHelper.asFolder(dir);
			}
			catch( IOException e ) {
				throw new ResourceException("Could not create data folder " + dir, e);
			}
		}
		return new Analyzer(this);
	}

}
