/*
 * Imports clip metadata from a Final Cut XML document in two steps. parseMetadata parses the
 * document into a Project, builds one DescriptiveMetaData entry per clip with its markers and
 * descriptive fields, and records which clip each entry came from. filterMetadata later takes the
 * user's FcpXmlOptions and adds tags, subclip markers and a rating to each entry from the clip's
 * keywords and ratings. For each range it uses matchesClip to decide whether the range covers the
 * whole clip. The parsed project and the entry-to-clip map are kept between the two calls, so
 * parseMetadata must run first.
 */
package de.lanteno.mediatool.importfcpxml;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import de.lanteno.apple.fcpxml.SequenceGroup;
import de.lanteno.apple.fcpxml.Project;
import de.lanteno.apple.fcpxml.Clip;
import de.lanteno.apple.clip.FcpxmlCodec;
import de.lanteno.apple.clip.TimeRange;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetaData.ContextInfo;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.mediatool.importmetadata.ImportActionBuilder;
import de.lanteno.mediatool.importmetadata.ImportActionFactory;
import de.lanteno.mediatool.importmetadata.ImportCallback;
import de.lanteno.mediatool.importmetadata.MetadataImportAction;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.jdom2.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FcpXmlImporter<T> extends
        MetadataImportAction<T> {

    private Logger log = LoggerFactory.getLogger(FcpXmlImporter.class);

    private final ImportActionFactory<FcpXmlImportConfig, FcpXmlImportDialog> optionsFactory;
    private final FcpxmlCodec parser;

    /**
     * Project from the last parseMetadata call. filterMetadata reads it, so it must be set before
     * filtering.
     */
    private Project parsedDocument;

    /**
     * Clip each entry built by buildClipInfos came from, keyed by entry identity.
     */
    private final Map<DescriptiveMetaData, Clip> sourceClips = new IdentityHashMap<>();

    @Inject
    public FcpXmlImporter(@Nonnull String name,
                          @Nonnull SwingApplication application,
                          @Nonnull SelectionModel<T> selectionModel,
                          @Nonnull IndexControl indexControl,
                          @Nonnull DescriptiveMetadataStore metadataStore,
                          @Nonnull Document data,
                          @Nonnull ImportActionFactory<FcpXmlImportConfig, FcpXmlImportDialog> optionsFactory,
                          @Nonnull FcpxmlCodec parser) {

        super(name, application, selectionModel, indexControl, metadataStore, data);
        this.optionsFactory = optionsFactory;
        this.parser = parser;
    }

    @Nonnull
    @Override
    public List<DescriptiveMetaData> parseMetadata(Document data) {
        this.parsedDocument = this.parser.parseProject(data.getRootElement());
        // The map is cleared so that entries from an earlier parse are not looked up; only the new
        // entries get mapped.
        this.sourceClips.clear();
        // The returned list can't be changed, but filterMetadata still changes the entries inside
        // it.
        return ImmutableList.copyOf(buildClipInfos());
    }

    private List<DescriptiveMetaData> buildClipInfos() {

        ArrayList<DescriptiveMetaData> results = Lists.newArrayList();

        for (SequenceGroup eventGroup : this.parsedDocument.getEvents()) {
            for (Clip clip : eventGroup.getClips()) {
                final DescriptiveMetaData clipInfo = new DescriptiveMetaData();

                try {
                    // The asset URI becomes the entry's URL, which filterMetadata uses to find the
                    // clip again. A URI that can't be turned into a URL skips the whole clip.
                    clipInfo.setContextInfo(new ContextInfo(clip.getAssetResource().getUri().toURL(), null, 0l));
                } catch (MalformedURLException e) {
                    log.warn("Error creating context info for clip asset {}. Ignoring in import.", LogFormatter.describe(clip.getAssetResource().getUri()));
                    continue;
                }

                // Marker times are made relative to the asset start: an asset starting at 10s with
                // a marker at 12s gives a timestamp of 2s. A marker without a duration takes the
                // asset's duration, or the clip's duration if the asset has none.
                clip.getMarkers().forEach(marker -> clipInfo.addMarker(new MarkerBuilder()
                        .setType("default")
                        .setTimestamp(marker.getStart().minus(clip.getAssetResource().getStart()))
                        .setDuration(marker.getDuration() == null ? (clip.getAssetResource().getDuration() == null ? clip.getDuration() : clip.getAssetResource().getDuration()) : marker.getDuration())
                        .setTitle(marker.getLabel())
                        .setDescription(marker.getNote())
                        .build()));

                clipInfo.setCamera(clip.getAssetResource().getCameraName());
                // The clip name becomes the title only when the file's base name does not end with
                // it. For a path ending in A001_C002.mov, the clip name C002 sets no title, while
                // the clip name Interview does.
                if (!Files.getNameWithoutExtension(clip.getAssetResource().getUri().getPath()).endsWith(clip.getName())) {
                    clipInfo.setTitle(clip.getName());
                }
                clipInfo.setDescription(clip.getNote());
                clipInfo.setAngle(clip.getAngle());
                clipInfo.setReel(clip.getReel());
                clipInfo.setScene(clip.getScene());
                // The clip's shot is stored as the entry's take.
                clipInfo.setTake(clip.getShot());

                // Keyed by identity, so two entries with equal contents still map to their own
                // clips.
                this.sourceClips.put(clipInfo, clip);
                results.add(clipInfo);
            }
        }

        return results;
    }

    @Override
    public List<DescriptiveMetaData> filterMetadata(List<DescriptiveMetaData> clipInfos, ImportCallback options) {

        // Without options, or with options of another type, the entries are returned unchanged.
        if (options == null) {
            return clipInfos;
        }

        if (!(options instanceof FcpXmlOptions)) {
            return clipInfos;
        }

        final FcpXmlOptions fcpXmlOptions = (FcpXmlOptions)options;

        // Entries are changed in place, and the same list is returned.
        clipInfos.forEach(clipInfo -> {

            // The clip the entry was built from is used; for entries not built here, the first
            // clip whose asset URL equals the entry's URL is used.
            (this.sourceClips.containsKey(clipInfo) ? Stream.of(this.sourceClips.get(clipInfo))
                    : this.parsedDocument.getEvents().stream()
                    .flatMap(eventGroup -> eventGroup.getClips().stream()))
                    .filter(clip -> {
                        try {
                            // The chosen clip must still have the entry's URL. A clip whose URI
                            // fails to convert is logged and skipped.
                            return clip.getAssetResource().getUri().toURL().equals(clipInfo.getContextInfo().getUrl());
                        } catch (MalformedURLException e) {
                            log.warn("Error obtaining url for clip asset {}. Ignoring in import.", LogFormatter.describe(clip.getAssetResource().getUri()));
                            return false;
                        }
                    })
                    .findFirst()
                    .ifPresent(clip -> {

                        clip.getKeywords().forEach(keyword -> {
                            // A keyword that covers the whole clip becomes a tag only when
                            // tagsFullClipKeywords is on. A ranged keyword can become a subclip
                            // marker, a tag, both or neither, depending on two separate flags.
                            if (matchesClip(clip, keyword)) {
                                if (fcpXmlOptions.isTagsFullClipKeywords()) {
                                    clipInfo.add(new MediaItemId(keyword.getLabel()));
                                }
                            } else {
                                if (fcpXmlOptions.isSubclipsRangedKeywords()){
                                    clipInfo.addMarker(new MarkerBuilder()
                                            .setType("subclip")
                                            .setTimestamp(keyword.getStart().minus(clip.getAssetResource().getStart()))
                                            .setDuration(keyword.getDuration() == null ? (clip.getAssetResource().getDuration() == null ? clip.getDuration() : clip.getAssetResource().getDuration()) : keyword.getDuration())
                                            .setTitle(keyword.getLabel())
                                            .setDescription(keyword.getNote())
                                            .build());
                                }
                                if (fcpXmlOptions.isTagsRangedKeywords()) {
                                    clipInfo.add(new MediaItemId(keyword.getLabel()));
                                }
                            }
                        });

                        clip.getRatings().forEach(rated -> {
                            // A full-clip rating sets the entry's rating to the one chosen in the
                            // dialog, not to a value from the document. A ranged rating becomes a
                            // subclip marker titled with the rating's title.
                            if (matchesClip(clip, rated)) {
                                if (fcpXmlOptions.isRatingFullClipFavorites()) {
                                    clipInfo.setRating(fcpXmlOptions.getRating());
                                }
                            } else {
                                if (fcpXmlOptions.isSubclipsRangedFavorites()) {
                                    clipInfo.addMarker(new MarkerBuilder()
                                            .setType("subclip")
                                            .setTimestamp(rated.getStart().minus(clip.getAssetResource().getStart()))
                                            .setDuration(rated.getDuration() == null ? (clip.getAssetResource().getDuration() == null ? clip.getDuration() : clip.getAssetResource().getDuration()) : rated.getDuration())
                                            .setTitle(rated.getTitle())
                                            .setDescription(rated.getNote())
                                            .build());
                                }
                            }
                        });
                    });
        });

        return clipInfos;
    }

    /**
     * A range counts as the whole clip when it has no duration, or when it has a non-zero duration
     * equal to the asset's or the clip's duration. For example, with a 30s asset, a 30s keyword is
     * whole-clip, while a 5s or zero keyword is ranged.
     */
    private boolean matchesClip(Clip clip, TimeRange keyword) {
        return keyword.getDuration() == null || (!TimeValue.ZERO.equals(keyword.getDuration())
                && ((clip.getAssetResource().getDuration() != null && clip.getAssetResource().getDuration().equals(keyword.getDuration()))
                || (clip.getDuration() != null && clip.getDuration().equals(keyword.getDuration()))
        ));
    }

    @Override
    public ImportActionBuilder createJobBuilder() {
        return this.optionsFactory.create(FcpXmlImportConfig.class, FcpXmlImportDialog.class);
    }
}
