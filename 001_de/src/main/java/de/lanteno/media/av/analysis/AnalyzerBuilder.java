/*
 * Collects analysis settings through chained setters and hands itself to the Analyzer constructor,
 * which copies the values. build() checks that a source, a component factory and at least one
 * option are set, and picks a fresh folder under java.io.tmpdir when no data folder was given.
 * Options are stored together with the options each one implies.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;

import de.lanteno.content.Folder;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.time.TimeValue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AnalyzerBuilder {

    private PipelineNode source;
    /**
     * Analyzer keeps this same set object, not a copy.
     */
    private Set<AnalysisOption> analysisOptions = new HashSet<>();
    private AnalysisFactory componentFactory;
    private Folder dataFolder;
    /**
     * Default 0 means FrameLimitStage applies no limit.
     */
    private int maxFrames;
    private boolean skipSeek;
    private TimeValue seekTarget;
    /**
     * On by default, so the NominalBitrateFilter stage is added unless turned off.
     */
    private boolean resampleAudio = true;
    private TimeValue analysisStart;
    private TimeValue analysisEnd;
    private AnalysisCallback callback;

    AnalyzerBuilder() {
    }

    public AnalysisFactory getComponentFactory() {
        return componentFactory;
    }

    public AnalyzerBuilder setComponentFactory(AnalysisFactory componentFactory) {
        this.componentFactory = componentFactory;
        return this;
    }

    public PipelineNode getSource() {
        return source;
    }

    public AnalyzerBuilder setSource(PipelineNode source) {
        this.source = source;
        return this;
    }

    public Set<AnalysisOption> getAnalysisOptions() {
        return analysisOptions;
    }

    /**
     * Replaces any earlier options, while addOptions merges; e.g. setOptions(A) then addOptions(B)
     * holds A, B and everything either implies.
     */
    public AnalyzerBuilder setOptions(AnalysisOption... analysisOptions) {
        this.analysisOptions = new HashSet<>();
        addOptions(analysisOptions);
        return this;
    }

    public AnalyzerBuilder addOptions(AnalysisOption... analysisOptions) {
        for (AnalysisOption option : analysisOptions) {
            // Implied options are added along with each option; the HashSet drops duplicates.
            this.analysisOptions.addAll(option.getImplied());
            this.analysisOptions.add(option);
        }
        return this;
    }

    public AnalysisCallback getCallback() {
        return callback;
    }

    public AnalyzerBuilder setCallback(AnalysisCallback callback) {
        this.callback = callback;
        return this;
    }

    public Folder getDataFolder() {
        return dataFolder;
    }

    public AnalyzerBuilder setDataFolder(Folder dataFolder) {
        this.dataFolder = dataFolder;
        return this;
    }

    public boolean isSkipSeek() {
        return skipSeek;
    }

    public AnalyzerBuilder setSkipSeek(boolean skipSeek) {
        this.skipSeek = skipSeek;
        return this;
    }

    public TimeValue getSeekTarget() {
        return seekTarget;
    }

    public AnalyzerBuilder setSeekTarget(TimeValue seekTarget) {
        this.seekTarget = seekTarget;
        return this;
    }

    public boolean isResampleAudio() {
        return resampleAudio;
    }

    public AnalyzerBuilder setResampleAudio(boolean resampleAudio) {
        this.resampleAudio = resampleAudio;
        return this;
    }

    public TimeValue getAnalysisStart() {
        return analysisStart;
    }

    public AnalyzerBuilder setAnalysisStart(TimeValue analysisStart) {
        this.analysisStart = analysisStart;
        return this;
    }

    public TimeValue getAnalysisEnd() {
        return analysisEnd;
    }

    public AnalyzerBuilder setAnalysisEnd(TimeValue analysisEnd) {
        this.analysisEnd = analysisEnd;
        return this;
    }

    public int getMaxFrames() {
        return maxFrames;
    }

    public AnalyzerBuilder setMaxFrames(int maxFrames) {
        this.maxFrames = maxFrames;
        return this;
    }

    /**
     * Fails with IllegalStateException when source or factory is missing or no option is set.
     */
    public Analyzer build() {
        Preconditions.checkState(source != null, "source must be set to instantiate analyzer");
        Preconditions.checkState(componentFactory != null, "componentFactory must be set to instantiate analyzer");
        Preconditions.checkState(analysisOptions != null && !analysisOptions.isEmpty(), "no analysis options specified");
        if (dataFolder == null) {
            // A random UUID name gives a new folder per build; it is not created here, since
            // analyze() creates the data folder when it is missing.
            File file = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
            dataFolder = FileUtils.toFolder(file);
        }
        return new Analyzer(this);
    }
}
