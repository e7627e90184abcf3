/*
 * Base for sources that take a file and render options and present them to extraction as
 * ProcessingListener options. setSourceFile and setOptions store state that later calls read. The
 * options view built by getOptions reads the stored options on every call, so setOptions must run
 * before its getters are used. Content and thumbnail are always required. The marker filter is
 * built from the includesDefault and includesSubclips flags.
 */
package de.lanteno.media.components.sources;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;

import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MarkerPredicates;
import de.lanteno.media.components.extraction.ProcessingListener;

import java.io.File;
import java.util.List;

public abstract class MetadataSource<T extends RenderOptions> implements ProcessingListener<Void> {

    private File sourceFile;

    private T options;

    public void setSourceFile(File f) {
        this.sourceFile = f;
    }

    protected File getSourceFile() {
        return this.sourceFile;
    }

    public void setOptions(T opts) {
        this.options = opts;
    }

    protected T getRenderOptions() {
        return this.options;
    }

    @Override
    public ProcessingListener.ProcessingOptions getOptions() {
        // The anonymous view keeps no copy: replacing the options later changes what it returns,
        // and a null options field makes most getters throw.
        return new ProcessingListener.ProcessingOptions() {
            @Override
            public Dimension2 getThumbnailSize() {
                return MetadataSource.this.options.getThumbnailSize();
            }

            @Override
            public boolean skipsThumbnail() {
                return MetadataSource.this.options.skipsThumbnail();
            }

            @Override
            public Rotation getRotationPolicy() {
                return MetadataSource.this.options.getRotationPolicy();
            }

            @Override
            public ScaleMode getScalingStrategy() {
                return MetadataSource.this.options.getScalingStrategy();
            }

            @Override
            public boolean extractsKeyFrames() {
                return MetadataSource.this.options.extractsKeyFrames();
            }

            @Override
            public Dimension2 getFallbackSize() {
                return MetadataSource.this.options.getFallbackSize();
            }

            @Override
            public boolean requiresContent() {
                return true;
            }

            @Override
            public boolean requiresThumbnail() {
                return true;
            }

            @Override
            public Predicate<Marker2> getEntryFilter() {
                // One predicate is collected per enabled marker kind; each one rejects null
                // markers.
                List<Predicate<Marker2>> tmp = Lists.newArrayList();
                if (MetadataSource.this.options.includesDefault()) {
                    tmp.add(marker -> marker != null && "default".equals(marker.getType()));
                }

                if (MetadataSource.this.options.includesSubclips()) {
                    tmp.add(marker -> marker != null && "subclip".equals(marker.getType()));
                }

                // The predicates are combined with or, so a marker passes when any of them accepts
                // it. For example, with only includesDefault true, only markers of type "default"
                // pass. With neither flag set, the list is empty and every marker is rejected.
                return (Predicate) tmp.stream().reduce(Predicates::or).orElse((d) -> {
                    return false;
                });
            }
        };
    }
}
