/*
 * Turns an FCPX XML document into descriptive metadata records, then adds keyword and favorite
 * ranges from the same parsed project in a second pass. getClips parses the document and stores
 * the project. buildClips walks the clips of every event, then the loose clips, and buildClip
 * turns each clip with a valid asset URL into a record with markers and text fields. applyOptions
 * reads the stored project, so getClips must run first. It matches each record back to a parsed
 * clip by asset URL and uses isFullClip to split ranges into whole-clip and partial ones, routing
 * each kind by the option flags.
 */
package de.lanteno.mediatool.fcpx;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.desktop.Library;
import de.lanteno.apple.fcpx.xml.FcpxClip;
import de.lanteno.apple.fcpx.xml.FcpxEvent;
import de.lanteno.apple.fcpx.xml.FcpxProject;
import de.lanteno.apple.fcpx.xml.FcpxRange;
import de.lanteno.apple.fcpx.xml.FcpxXmlParser;
import de.lanteno.logging.LogArgs;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.ContextInfo;
import de.lanteno.media.components.cache.ItemId;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.MediaRecordBuilder;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.importmetadata.ImportAction;
import de.lanteno.mediatool.importmetadata.ImportOptions;
import de.lanteno.mediatool.importmetadata.MetadataActionBuilder;
import de.lanteno.mediatool.importmetadata.MetadataActionFactory;
import de.lanteno.mediatool.importmetadata.ParsedMetadata;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.jdom2.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one DescriptiveMetaData per FCPX clip with a usable asset URL; applyOptions later adds keyword
 * and favorite ranges according to the chosen options.
 */
public class FcpxXmlImporter<T> extends ImportAction<T>
{
    private Logger log = LoggerFactory.getLogger(FcpxXmlImporter.class);
    
    private final MetadataActionFactory<FcpxXmlSettings, FcpxXmlDialog> panelFactory;
    private final FcpxXmlParser fcpxXmlParser;

    /**
     * Taken once at construction; each getClips call parses it again.
     */
    private final Document document;
    /**
     * Set by getClips and read by applyOptions to find the parsed clip behind each record; null
     * before the first getClips.
     */
    private FcpxProject library;

    @Inject
    public FcpxXmlImporter(@Nonnull SwingApplication application,
            @Nonnull Library<T> library,
            @Nonnull ProviderRegistry providerRegistry,
            @Nonnull MediaItemService mediaItemService,
            @Nonnull ParsedMetadata<Document> metadata,
            @Nonnull MetadataActionFactory<FcpxXmlSettings, FcpxXmlDialog> panelFactory,
            @Nonnull FcpxXmlParser fcpxXmlParser)
    {
        super("FCPX XML", application, library, providerRegistry, mediaItemService);
        this.panelFactory = panelFactory;
        this.fcpxXmlParser = fcpxXmlParser;
        this.document = metadata.getMetadata();
    }

    @Override
    @Nonnull
    public List<DescriptiveMetaData> getClips()
    {
        // Replaces the stored project on each call, so applyOptions matches against the project
        // from the latest getClips.
        this.library = fcpxXmlParser.parse(document.getRootElement());
        // The result is an immutable copy, which is enough because applyOptions only changes the
        // elements, never the list.
        return ImmutableList.copyOf(buildClips());
    }
    
    private List<DescriptiveMetaData> buildClips()
    {
        List<DescriptiveMetaData> clipMetadata = Lists.newArrayList();
        for (FcpxEvent event : library.events())
        {
            for (FcpxClip clip : event.clips())
            {
                DescriptiveMetaData cm = buildClip(clip);
                // Clips whose asset URL is malformed come back as null and are left out.
                if (null != cm)
                    clipMetadata.add(cm);
            }
        }
        // Loose clips come after event clips, the same order applyOptions scans. Because of this,
        // records that share a URL pair up with the parsed clips in the order they were built.
        for (FcpxClip clip : library.looseClips())
        {
            DescriptiveMetaData cm = buildClip(clip);
            if (null != cm)
                clipMetadata.add(cm);
        }
        return clipMetadata;
    }

    private DescriptiveMetaData buildClip(FcpxClip clip)
    {
        DescriptiveMetaData cm = new DescriptiveMetaData();
        ContextInfo ci;
        try
        {
            // The asset URL is the record's key: applyOptions compares it with each parsed clip's
            // asset URL to find this clip again.
            ci = new ContextInfo(clip.asset().mediaUrl().toURL(), null, 0);
        }
        catch (MalformedURLException e)
        {
            log.warn("Error creating context info for clip asset {}. Ignoring in import.",
                    LogArgs.format((Object) clip.asset().mediaUrl()));
            // Null tells buildClips to skip this clip.
            return null;
        }
        cm.addContext(ci);

        // Each marker's start is moved onto the asset timebase. A marker without a duration falls
        // back to the asset duration as its end value, or to the clip duration when the asset has
        // none. The marker colour becomes the label and its notes become the notes.
        clip.markers().forEach(marker -> {
            cm.addContext(new MediaRecordBuilder().setType("default")
                    .setStart(marker.time().withTimebase(clip.asset().timebase()))
                    .setEnd(marker.duration() == null
                            ? (clip.asset().duration() == null ? clip.duration()
                                    : clip.asset().duration())
                            : marker.duration())
                    .setLabel(marker.color())
                    .setNotes(marker.notes())
                    .build());
        });
        cm.setKeywords(clip.asset().keywords());
        // The title becomes the name only when the media file name without extension does not end
        // with it, compared case-sensitively. Example: path /v/Day1_Interview.mov with title
        // "Interview" leaves the name unset, while title "Closing" sets it.
        if (!Files.getNameWithoutExtension(clip.asset().mediaUrl().getPath()).endsWith(clip.title()))
            cm.setName(clip.title());
            
        cm.setDescription(clip.description());
        cm.setComment(clip.comment());
        cm.setScene(clip.scene());
        cm.setTape(clip.tape());
        cm.setCamera(clip.camera());
        cm.setKeywords(clip.keywordNames());

        return cm;
    }
    
    /**
     * A range counts as covering the whole clip when it has no duration, or when its duration is
     * not zero and equals either the asset duration or the clip duration. The && binds tighter
     * than the ||. Example: with an asset duration of 10s, a 10s range is full and a 4s range is
     * partial; a ZERO range is always partial.
     */
    private boolean isFullClip(FcpxClip clip, FcpxRange marker)
    {
        return marker.duration() == null
                || (!MediaValue.ZERO.equals(marker.duration()))
                        && (
                                (clip.asset().duration() != null
                                        && clip.asset().duration().equals(marker.duration()))
                                || (clip.duration() != null && clip.duration().equals(marker.duration())));
    }

    @Override
    public List<DescriptiveMetaData> applyOptions(List<DescriptiveMetaData> clips, ImportOptions options)
    {
        // With null options, or options of another type, the list comes back unchanged and the
        // stored project is not read.
        if (options == null)
            return clips;
        if (!(options instanceof FcpxXmlOptions))
            return clips;
        FcpxXmlOptions fcpxmlOptions = (FcpxXmlOptions) options;
        // Identity rather than equality, so each parsed clip object serves one record at most,
        // even when clips compare equal.
        Set<FcpxClip> matched = Sets.newIdentityHashSet();
        clips.forEach(clipMetadata ->
        {
            // Each entry is matched to the first not yet matched parsed clip with an equal asset
            // URL, rescanning events and then loose clips for every entry; entries sharing a URL
            // match those clips in order.
            Stream.concat(library.events().stream().flatMap(event -> event.clips().stream()),
                    library.looseClips().stream())
                    .filter(clip -> !matched.contains(clip))
                    .filter(clip -> {
                        try
                        {
                            // A clip with a malformed asset URL never matches; these are the same
                            // clips buildClip left out.
                            return clip.asset().mediaUrl().toURL().equals(clipMetadata.getContextInfo().getUrl());
                        }
                        catch (MalformedURLException e)
                        {
                            this.log.warn("Error obtaining url for clip asset {}. Ignoring in import.",
                                    LogArgs.format((Object) clip.asset().mediaUrl()));
                            return false;
                        }
                    })
                    .findFirst()
                    .ifPresent(clip -> {
                        // Nothing removes entries from the set, so a clip stays used for the rest
                        // of this applyOptions call.
                        matched.add(clip);
                        // Keyword ranges: a whole-clip keyword can only become an item id, while a
                        // partial one can give both a subclip record and an item id, each
                        // controlled by its own flag.
                        clip.subclips().forEach(keyword -> {
                            if (isFullClip(clip, keyword))
                            {
                                if (fcpxmlOptions.isTagsFullClipKeywords())
                                {
                                    clipMetadata.addItemIds(new ItemId(keyword.keyword()));
                                }
                            }
                            else
                            {
                                if (fcpxmlOptions.isSubclipsRangedKeywords())
                                {
                                    // The subclip record uses the keyword as label and the same
                                    // end fallback as markers in buildClip.
                                    clipMetadata.addContext(new MediaRecordBuilder().setType("subclip")
                                            .setStart(keyword.start().withTimebase(clip.asset().timebase()))
                                            .setEnd(keyword.duration() == null
                                                    ? (clip.asset().duration() == null ? clip.duration()
                                                            : clip.asset().duration())
                                                    : keyword.duration())
                                            .setLabel(keyword.keyword())
                                            .setNotes(keyword.notes())
                                            .build());
                                }
                                if (fcpxmlOptions.isTagsRangedKeywords())
                                {
                                    clipMetadata.addItemIds(new ItemId(keyword.keyword()));
                                }
                            }
                        });
                        // Favorite ranges: a whole-clip favorite sets the chosen rating, and a
                        // partial one becomes a subclip labelled with its colour. Partial
                        // favorites never add item ids.
                        clip.ranges().forEach(range -> {
                            if (isFullClip(clip, range))
                            {
                                if (fcpxmlOptions.isRatingFullClipFavorites())
                                {
                                    // Several whole-clip favorites all set the same chosen rating,
                                    // so repeats leave the same result.
                                    clipMetadata.setRating(fcpxmlOptions.getRating());
                                }
                            }
                            else
                            {
                                if (fcpxmlOptions.isSubclipsRangedFavorites())
                                {
                                    clipMetadata.addContext(new MediaRecordBuilder().setType("subclip")
                                            .setStart(range.start().withTimebase(clip.asset().timebase()))
                                            .setEnd(range.duration() == null
                                                    ? (clip.asset().duration() == null ? clip.duration()
                                                            : clip.asset().duration())
                                                    : range.duration())
                                            .setLabel(range.color())
                                            .setNotes(range.notes())
                                            .build());
                                }
                            }
                        });
                    })
                    ;
        });
        return clips;
    }
    
    @Override
    public MetadataActionBuilder actionBuilder()
    {
        // The factory receives this format's settings model and dialog classes.
        return panelFactory.createAction(FcpxXmlSettings.class, FcpxXmlDialog.class);
    }
    
}
