/*
 * Imports clip metadata from an XML library document. parseMetadata converts the document into a
 * library and visits each media clip, first walking the root bins depth-first and then the
 * top-level clips. It builds one DescriptiveMetaData entry per distinct media URL, with title,
 * descriptive fields, in and out points, markers and subclips. filterMetadata then, if the user
 * enabled it, reads XMP metadata from each entry's media file and merges it into the entry. The
 * parsed library is kept in a field after parsing.
 */
package de.lanteno.mediatool.importxmp;

import static de.lanteno.media.av.time.TimeValue.ofRate;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import de.lanteno.apple.bin.MediaItemFactory;
import de.lanteno.apple.fcp.library.Bin;
import de.lanteno.apple.fcp.library.Library2;
import de.lanteno.apple.fcp.library.MediaClip;
import de.lanteno.apple.fcp.library.XmemlConverter;
import de.lanteno.file.FileUtils;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.DescriptiveMetaData.ContextInfo;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.components.metadata.MetadataOptions;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.xmp.XmpMetadataHandler;
import de.lanteno.mediatool.importmetadata.ImportActionBuilder;
import de.lanteno.mediatool.importmetadata.ImportActionFactory;
import de.lanteno.mediatool.importmetadata.ImportCallback;
import de.lanteno.mediatool.importmetadata.MetadataImportAction;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.jdom2.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmpImporter<T> extends
        MetadataImportAction<T> {

    private Logger log = LoggerFactory.getLogger(XmpImporter.class);

    private final ImportActionFactory<XmpImportConfig, XmpImportDialog> optionsFactory;
    private final XmemlConverter parser;

    private Library2 parsedDocument;

    @Inject
    public XmpImporter(@Nonnull String name,
                       @Nonnull SwingApplication application,
                       @Nonnull SelectionModel<T> selectionModel,
                       @Nonnull IndexControl indexControl,
                       @Nonnull DescriptiveMetadataStore metadataStore,
                       @Nonnull Document data,
                       @Nonnull ImportActionFactory<XmpImportConfig, XmpImportDialog> optionsFactory,
                       @Nonnull XmemlConverter parser) {

        super(name, application, selectionModel, indexControl, metadataStore, data);
        this.optionsFactory = optionsFactory;
        this.parser = parser;
    }

    @Nonnull
    @Override
    public List<DescriptiveMetaData> parseMetadata(Document data) {
        this.parsedDocument = this.parser.parseProject(data.getRootElement());
        // The returned list can't be changed, but filterMetadata later changes the entries inside
        // it.
        return ImmutableList.copyOf(buildClipInfos());
    }

    private List<DescriptiveMetaData> buildClipInfos() {

        ArrayList<DescriptiveMetaData> results = Lists.newArrayList();

        // Visitor applied to every clip. It appends to results and also reads results to skip
        // duplicates.
        Consumer<MediaClip> itemVisitor = mediaItem -> {

            final DescriptiveMetaData clipInfo = new DescriptiveMetaData();

            try {
                URL mediaItemLocation = mediaItem.getUri().toURL();
                // A media URL already in results is skipped, so the first clip visited for a file
                // wins and later ones, even in other bins, add nothing.
                if (results.stream().anyMatch(cd -> cd.getContextInfo().getUrl().equals(mediaItemLocation))){
                    log.trace("ignoring already added uri {}", LogFormatter.describe(mediaItem.getUri()));
                    return;
                }
                clipInfo.setContextInfo(new ContextInfo(mediaItemLocation, null, 0l));
            } catch (MalformedURLException e) {
                log.error("Error obtaining clip url for context info.", e);
                return;
            }

            // The title stays empty when the clip name only repeats the file name, with or
            // without extension, ignoring case. Example: file "A001.mov" with clip name "a001"
            // gives an empty title.
            clipInfo.setTitle((mediaItem.getName().equalsIgnoreCase(mediaItem.getFileName())
                    || mediaItem.getName().equalsIgnoreCase(FileUtils.removeExtension(mediaItem.getFileName())))
                    ? "" : mediaItem.getName());
            clipInfo.setDescription(mediaItem.getDescription());
            clipInfo.setScene(mediaItem.getScene());
            // The clip's take is stored as the entry's shot.
            clipInfo.setShot(mediaItem.getTake());
            clipInfo.setAngle(mediaItem.getAngle());
            clipInfo.setReel(mediaItem.getReel());

            // Frame rate taken from the clip's timebase and drop-frame flag; every frame count
            // below is converted with it.
            FrameRate frameRate = MediaItemFactory.frameRate(mediaItem.getTimebase(), mediaItem.isDropFrame());
            log.debug("Detected frame rate {}", frameRate);

            long startTicks = mediaItem.getInPoint();
            // A negative in point means none is set, so the entry gets no in point; zero is a
            // valid start.
            if (startTicks >= 0) {
                clipInfo.setInPoint(RationalTime.of(ofRate(startTicks, frameRate)));
            }

            long endTicks = mediaItem.getOutPoint();
            // The same rule applies to the out point.
            if (endTicks >= 0) {
                clipInfo.setOutPoint(RationalTime.of(ofRate(endTicks, frameRate)));
            }

            // Markers become "default" markers and subclips become "subclip" markers; a
            // non-positive duration becomes zero.
            mediaItem.getMarkers().forEach(marker -> clipInfo.addMarker(new MarkerBuilder()
                    .setType("default")
                    .setTimestamp(ofRate(marker.getStartFrame(), frameRate))
                    .setDuration(marker.getDuration() > 0 ? ofRate(marker.getDuration(), frameRate) : TimeValue.ZERO)
                    .setTitle(marker.getName())
                    .setDescription(marker.getDescription())
                    .build()));

            // Subclips carry no description, and their length, rather than a duration field, gives
            // the span.
            mediaItem.getSubclips().forEach(subclip -> {
                clipInfo.addMarker(new MarkerBuilder()
                        .setType("subclip")
                        .setTimestamp(ofRate(subclip.getStartFrame(), frameRate))
                        .setDuration(subclip.getLength() > 0 ? ofRate(subclip.getLength(), frameRate) : TimeValue.ZERO)
                        .setTitle(subclip.getName())
                        .build());
            });

            results.add(clipInfo);
        };

        // Bins are walked before the top-level clips, so when URLs are duplicated the copy found
        // in a bin is kept.
        this.parsedDocument.getRootBins().forEach(e -> {
            walkClips(e, itemVisitor);
        });

        this.parsedDocument.getClips().forEach(itemVisitor);

        return results;
    }

    @Override
    public List<DescriptiveMetaData> filterMetadata(List<DescriptiveMetaData> clipInfos, ImportCallback options) {

        if (options == null) {
            return clipInfos;
        }

        if (!(options instanceof XmpOptions)) {
            return clipInfos;
        }

        final XmpOptions xmpOptions = (XmpOptions)options;

        clipInfos.forEach(clipInfo -> {
            // With the option off, each entry is left unchanged; the flag is the same for all
            // entries.
            if (!xmpOptions.isEnabled()) {
                return;
            }

            URL mediaUrl = clipInfo.getContextInfo().getUrl();
            // Entries without a URL are skipped.
            if (mediaUrl == null) {
                return;
            }

            URI mediaUri;
            try {
                mediaUri = mediaUrl.toURI();
            } catch (URISyntaxException use) {
                log.error("Could not create uri from context info url.", use);
                return;
            }

            try {
                // The URL must convert to a file URI; the XMP is read from that file and merged
                // using the default merge options. When there is no XMP data the entry stays
                // unchanged, and an XMP error is logged before moving on to the next entry.
                XMPMeta xmpMetaData = XmpMetadataHandler.readMetadataFromFile(new File(mediaUri));
                if (xmpMetaData != null) {
                    clipInfo.merge(XmpMetadataHandler.fromXmp(xmpMetaData), MetadataOptions.createDefault());
                }
            } catch (XMPException e) {
                log.error("Could not translate xmpMeta to descriptive metadata for item {}", LogFormatter.describe(mediaUri), e);
            }
        });

        return clipInfos;
    }

    @Override
    public ImportActionBuilder createJobBuilder() {
        return this.optionsFactory.create(XmpImportConfig.class, XmpImportDialog.class);
    }

    /**
     * Depth-first: child bins are visited before this bin's own clips, so clips deeper in the tree
     * are seen first.
     */
    private void walkClips(Bin folder, Consumer<MediaClip> consumer) {
        folder.getBins().forEach(childFolder -> walkClips(childFolder, consumer));
        folder.getClips().forEach(consumer);
    }
}
