/*
 * Turns an FCP 7 XML document into descriptive metadata records for the import action, then can
 * enrich those records from XMP read at each media file. getClips parses the root element with
 * Fcp7XmlParser, stores the project, and walks it. Nested bins are visited depth-first before the
 * project's top-level clips, and every clip is fed to one consumer that builds its record.
 * applyOptions does not use the parsed project; it only reads each record's context URL.
 * actionBuilder gives the action factory the settings and dialog classes for this format.
 */
package de.lanteno.mediatool.fcp7xml;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.desktop.Library;
import de.lanteno.apple.fcp7.xml.Fcp7Bin;
import de.lanteno.apple.fcp7.xml.Fcp7Clip;
import de.lanteno.apple.fcp7.xml.Fcp7Project;
import de.lanteno.apple.fcp7.xml.Fcp7XmlParser;
import de.lanteno.apple.fcp7.xml.FrameRates;
import de.lanteno.io.filevolume.FileVolume;
import de.lanteno.logging.LogArgs;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.ContextInfo;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.MediaRecordBuilder;
import de.lanteno.media.components.cache.MetadataQuery;
import de.lanteno.media.components.cache.xmp.XmpConverter;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.importmetadata.ImportAction;
import de.lanteno.mediatool.importmetadata.ImportOptions;
import de.lanteno.mediatool.importmetadata.MetadataActionBuilder;
import de.lanteno.mediatool.importmetadata.MetadataActionFactory;
import de.lanteno.mediatool.importmetadata.ParsedMetadata;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.jdom2.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a parsed FCP 7 XML document into one DescriptiveMetaData per distinct media URL, with markers and
 * subclips as context records.
 */
public class Fcp7XmlImporter<T> extends ImportAction<T>
{
    private Logger log = LoggerFactory.getLogger(Fcp7XmlImporter.class);
    
    private final MetadataActionFactory<Fcp7XmlSettings, Fcp7XmlDialog> panelFactory;
    private final Fcp7XmlParser fcpXmlParser;

    /**
     * Taken once from the injected ParsedMetadata at construction; each getClips call parses it
     * again.
     */
    private final Document document;
    /**
     * Null until getClips has run; each getClips call replaces it.
     */
    private Fcp7Project library;

    @Inject
    public Fcp7XmlImporter(@Nonnull SwingApplication application,
            @Nonnull Library<T> library,
            @Nonnull ProviderRegistry providerRegistry,
            @Nonnull MediaItemService mediaItemService,
            @Nonnull ParsedMetadata<Document> metadata,
            @Nonnull MetadataActionFactory<Fcp7XmlSettings, Fcp7XmlDialog> panelFactory,
            @Nonnull Fcp7XmlParser fcpXmlParser)
    {
        super("FCP 7 XML", application, library, providerRegistry, mediaItemService);
        this.panelFactory = panelFactory;
        this.fcpXmlParser = fcpXmlParser;
        this.document = metadata.getMetadata();
    }

    @Override
    @Nonnull
    public List<DescriptiveMetaData> getClips()
    {
        // Parsing happens here rather than in the constructor, so every call rebuilds the project
        // from the document.
        this.library = fcpXmlParser.parse(document.getRootElement());
        // The result is an immutable copy, which is enough because applyOptions only changes the
        // elements, never the list.
        return ImmutableList.copyOf(buildClips());
    }
    
    private List<DescriptiveMetaData> buildClips()
    {
        List<DescriptiveMetaData> clipMetadata = Lists.newArrayList();
        // All records are built inside this one consumer, so bin clips and top-level clips are
        // handled alike. It closes over clipMetadata so it can detect repeated media.
        Consumer<Fcp7Clip> clipConsumer = clip ->
        {
            DescriptiveMetaData cm = new DescriptiveMetaData();
            try
            {
                URL u = clip.mediaUrl().toURL();
                // Duplicates are found by a linear scan of the records added so far, comparing
                // each record's context URL by equality. The first clip seen for a URL wins, so a
                // clip inside a bin takes precedence over a top-level clip with the same media.
                if (clipMetadata.stream().anyMatch(retained -> retained.getContextInfo().getUrl().equals(u)))
                {
                    log.trace("ignoring already added uri {}", LogArgs.format((Object) clip.mediaUrl()));
                    return;
                }
                // The media URL goes in with no extra info and offset 0. The duplicate check above
                // reads it back from each retained record.
                cm.addContext(new ContextInfo(u, null, 0));
            }
            catch (MalformedURLException e)
            {
                // A clip whose media URI cannot become a URL is logged and dropped; the consumer
                // returns before anything is added to the list.
                log.error("Error obtaining clip url for context info.", e);
                return;
            }
            // The clip name is kept only when it differs, ignoring case, from both the raw path
            // and the normalized file name; otherwise the name is set to empty. Example: name
            // "Interview" with path "/media/clip.mov" is kept, while a name equal to the path in
            // any letter case becomes "".
            cm.setName((!clip.name().equalsIgnoreCase(clip.path()) && !clip.name().equalsIgnoreCase(FileVolume.normalizedName(clip.path()))) ? clip.name() : "");
            cm.setDescription(clip.description());
            cm.setTape(clip.tape());
            cm.setReel(clip.reel());
            cm.setComment(clip.comment());
            cm.setScene(clip.scene());
            
            // Timebase and NTSC flag together decide the frame rate used for every time value
            // below: in, out, marker and subclip times.
            FrameRate fps = FrameRates.detect(clip.timebase(), clip.ntsc());
            log.debug("Detected frame rate {}", fps);
            
            long in = clip.inPoint();
            // A negative in or out point is treated as absent and leaves the field unset; zero is
            // a real point and is kept.
            if (in >= 0)
            {
                cm.setIn(MediaValue.of(in, fps));
            }
            long out = clip.outPoint();
            if (out >= 0)
            {
                cm.setOut(MediaValue.of(out, fps));
            }
            // Each marker becomes a context record of type default that starts at the marker time.
            // A marker with no positive duration gets MediaValue.ZERO as its end value; otherwise
            // its duration, converted at the clip frame rate, is passed as the end value.
            clip.markers().forEach(marker -> {
                cm.addContext(new MediaRecordBuilder().setType("default")
                        .setStart(MediaValue.of(marker.time(), fps))
                        .setEnd(marker.duration() > 0 ? MediaValue.of(marker.duration(), fps) : MediaValue.ZERO)
                        .setLabel(marker.name())
                        .setNotes(marker.comment())
                        .build());
            });
            // Subclips follow the same start and end rule as markers, with type subclip and no
            // notes.
            clip.subclips().forEach(subclip -> {
                cm.addContext(new MediaRecordBuilder().setType("subclip")
                        .setStart(MediaValue.of(subclip.start(), fps))
                        .setEnd(subclip.duration() > 0 ? MediaValue.of(subclip.duration(), fps) : MediaValue.ZERO)
                        .setLabel(subclip.name())
                        .build());
            });
            // Only clips that got past the URL step reach this point, so every record in the list
            // carries a media URL.
            clipMetadata.add(cm);
        };
        // Bins are handled before top-level clips, and this order decides which clip wins when a
        // media URL repeats.
        library.folders().forEach(folder -> addFolder(folder, clipConsumer));
        library.clips().forEach(clipConsumer);
        return clipMetadata;
    }
    
    @Override
    public List<DescriptiveMetaData> applyOptions(List<DescriptiveMetaData> clips, ImportOptions options)
    {
        // With null options, or options of another type, the list comes back unchanged.
        if (options == null)
            return clips;
        if (!(options instanceof XmpMetadataOptions))
            return clips;
        XmpMetadataOptions xmltoolOptions = (XmpMetadataOptions) options;
        // Changes only the DescriptiveMetaData elements, so an immutable list from getClips works; the
        // same list is returned.
        clips.forEach(clip ->
        {
            // The flag is checked for each record; when it is off, the loop runs but changes
            // nothing.
            if (xmltoolOptions.isReadFromXmp())
            {
                URL clipUrl = clip.getContextInfo().getUrl();
                // Records without a context URL have no file to read XMP from and are skipped.
                if (clipUrl == null)
                {
                    return;
                }
                try
                {
                    URI itemUri = clipUrl.toURI();
                    try
                    {
                        // The URL becomes a URI and then a File, the file's volume is resolved,
                        // and XMP is read from it. A null result means there is no XMP, and
                        // nothing is merged.
                        XMPMeta xmpMeta = XmpConverter.readXmp(FileVolume.volumeOf(new File(itemUri)));
                        if (xmpMeta != null)
                        {
                            // The XMP is converted to descriptive metadata and merged into the
                            // record under the default metadata query schema.
                            clip.addXmpMetadata(XmpConverter.toDescriptiveMetadata(xmpMeta), MetadataQuery.defaultSchema());
                        }
                    }
                    catch (IOException exception)
                    {
                        // Read and conversion failures are logged for this record only, and the
                        // loop continues with the next record.
                        log.error("could not cast {} to item.", LogArgs.format((Object) itemUri), exception);
                    }
                    catch (XMPException exception)
                    {
                        log.error("Could not translate xmpMeta to descriptive metadata for item {}",
                                LogArgs.format((Object) itemUri), exception);
                    }
                }
                catch (URISyntaxException exception)
                {
                    log.error("Could not create uri from context info url.", exception);
                }
            }
        });
        return clips;
    }
    
    @Override
    public MetadataActionBuilder actionBuilder()
    {
        // The factory receives this format's settings model and dialog classes.
        return panelFactory.createAction(Fcp7XmlSettings.class, Fcp7XmlDialog.class);
    }
    

    /**
     * Recurses into sub-bins before the bin's own clips. Example: bin A holding sub-bin B and clip
     * a1 yields B's clips first, then a1.
     */
    private void addFolder(Fcp7Bin bin, Consumer<Fcp7Clip> clipConsumer)
    {
        bin.subBins().forEach(subBin -> addFolder(subBin, clipConsumer));
        bin.clips().forEach(clipConsumer);
    }

}
