/*
 * Collects the settings for an Analyzer through chained with-methods and checks them in build().
 * Options are expanded with each type's parents as they are added. Source, component factory and
 * at least one option are required, and a missing data folder is replaced by a fresh temporary
 * one. The Analyzer constructor reads every setting back through the getters.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;

import de.lanteno.content.Folder;
import de.lanteno.content.FsException;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.pipeline.FilterControl;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AnalyzerBuilder
{
    private FilterControl source;
    /**
     * Starts empty, and build() rejects an empty set.
     */
    private Set<AnalysisType> options = new HashSet<>();
    private AnalysisSession componentFactory;
    private Folder dataFolder;
    /**
     * Zero by default, which FrameLimiter treats as no packet limit.
     */
    private int maxPackets;
    private boolean skipSeek;
    /**
     * True by default. Analyzer uses it to decide whether to add a video DecodeFilter.
     */
    private boolean seekEnabled = true;
    private Timestamp2 startWindow;
    private Timestamp2 endWindow;
    private AnalysisCallback callback;

    /**
     * Use {@link Analyzer#builder()}
     */
    AnalyzerBuilder()
    {

    }

    public AnalysisSession getComponentFactory()
    {
        return componentFactory;
    }

    public AnalyzerBuilder withComponentFactory(AnalysisSession componentFactory)
    {
        this.componentFactory = componentFactory;
        return this;
    }

    public FilterControl getSource()
    {
        return source;
    }

    public AnalyzerBuilder withSource(FilterControl source)
    {
        this.source = source;
        return this;
    }

    /**
     * Returns the live set, and Analyzer keeps this same instance, so calling addOptions after
     * build also changes a built analyzer's options.
     */
    public Set<AnalysisType> getOptions()
    {
        return options;
    }

    public AnalyzerBuilder withOptions(AnalysisType... options)
    {
        // Replaces the set rather than extending it. Called with no arguments, it leaves the set
        // empty and build() will fail.
        this.options = new HashSet<>();
        addOptions(options);
        return this;
    }

    public AnalyzerBuilder addOptions(AnalysisType... options)
    {
        for(AnalysisType type : options)
        {
            // Adds the parents before the type itself, so withOptions(T) leaves T plus all of
            // T.getParents(). Duplicates collapse in the set.
            this.options.addAll(type.getParents());
            this.options.add(type);
        }

        return this;
    }

    public AnalysisCallback getCallback()
    {
        return callback;
    }

    public AnalyzerBuilder withCallback(AnalysisCallback callback)
    {
        this.callback = callback;
        return this;
    }

    public Folder getDataFolder()
    {
        return dataFolder;
    }

    public AnalyzerBuilder withDataFolder(Folder dataFolder)
    {
        this.dataFolder = dataFolder;
        return this;
    }

    public boolean isSkipSeek()
    {
        return skipSeek;
    }

    public AnalyzerBuilder withSkipSeek(boolean skipSeek)
    {
        this.skipSeek = skipSeek;
        return this;
    }

    public boolean isSeekEnabled()
    {
        return seekEnabled;
    }

    public AnalyzerBuilder withSeekEnabled(boolean seekEnabled)
    {
        this.seekEnabled = seekEnabled;
        return this;
    }

    public Timestamp2 getStartWindow()
    {
        return startWindow;
    }

    public AnalyzerBuilder withStartWindow(Timestamp2 startWindow)
    {
        this.startWindow = startWindow;
        return this;
    }

    public Timestamp2 getEndWindow()
    {
        return endWindow;
    }

    public AnalyzerBuilder withEndWindow(Timestamp2 endWindow)
    {
        this.endWindow = endWindow;
        return this;
    }

    public int getMaxPackets()
    {
        return maxPackets;
    }

    public AnalyzerBuilder withMaxPackets(int maxPackets)
    {
        this.maxPackets = maxPackets;
        return this;
    }

    public Analyzer build()
    {
        // Checks run in this order, so a missing source is reported even when other settings are
        // also missing.
        Preconditions.checkState(source != null, "source must be set to instantiate analyzer");
        Preconditions.checkState(componentFactory != null, "componentFactory must be set to instantiate analyzer");
        Preconditions.checkState(options != null && !options.isEmpty(), "no analysis options specified");

        // Without a folder, one named by a random UUID under java.io.tmpdir is used; an
        // IOException from folderOf becomes a FsException.
        if(dataFolder == null)
        {
            File file = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());

            try
            {
                this.dataFolder = FileUtils.toFolder(file);
            }
            catch(IOException e)
            {
                throw new FsException("Could not create data folder " + file, e);
            }
        }

        return new Analyzer(this);
    }
}
