/*
 * Extracts technical and descriptive metadata for one input location into a Descriptor, and
 * reports which media container a file belongs to. extractMetaData checks the license, resolves
 * the input through MediaInputResolver and reads format metadata through the media cache manager.
 * It then optionally adds XMP from a sidecar file under "xmp" and descriptive metadata as compact
 * XML under "kyno", and optionally shrinks the XMP by dropping configured namespaces. The
 * attributes map is created only when a first entry is added, so it stays null when nothing is
 * found. buildCommentMetadata is independent of the rest and builds ImageIO image metadata
 * carrying a comment.
 */
package de.lanteno.me.metadata;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.base.Pair;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileHelper;
import de.lanteno.xml.XmlDocuments;
import de.lanteno.xml.XmlElements;
import de.lanteno.inject.permission.PermissionChecker;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.me.MediaEngineProperties;
import de.lanteno.me.exception.IllegalInputSettingException;
import de.lanteno.me.exception.MetaDataExtractionFailedException;
import de.lanteno.me.exception.UnlicensedFeatureException;
import de.lanteno.me.licensing.MediaEngineFeature;
import de.lanteno.me.model.Descriptor;
import de.lanteno.me.model.Timing;
import de.lanteno.me.resource.ContainerInfo;
import de.lanteno.me.resource.MetaDataExtractionInput;
import de.lanteno.me.util.InputValidator;
import de.lanteno.me.util.TextExtractor;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.stream.Channel2;
import de.lanteno.media.av.stream.Extensible;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.components.folders.Clip2;
import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.ShotInfo;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaCacheManager;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;

import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;

import software.amazon.awssdk.core.exception.SdkException;

public class MetaDataService {

    /**
     * File formats which are excluded from extraction of xmp.
     */
    public static final Set<ContainerFormat> excludedXmpFormats = Sets
            .newHashSet(ContainerFormat.RAW_IMAGE, ContainerFormat.ICNS, ContainerFormat.NO_XMP);

    /**
     * File formats whose xmp is read from a sidecar file.
     */
    public static final Set<ContainerFormat> xmpSidecarFormats = Sets
            .newHashSet(ContainerFormat.XMP_SIDECAR);

    private static final Logger logger = LoggerFactory.getLogger(MetaDataService.class);

    /**
     * Checked for the META_DATA feature at the start of both public extraction methods.
     */
    private final PermissionChecker licensing;
    /**
     * Turns the input file or folder into the system id under which descriptive metadata is
     * loaded.
     */
    private final MountPointRegistry metadataSource;
    /**
     * Reads format metadata of a node as Channel2 or MediaFile, and detects the media container of
     * a file.
     */
    private final MediaCacheManager containerFactory;
    private final DescriptiveMetadataStore descriptiveMetadataReader;
    private final MediaInputResolver inputResolver;
    private final MediaEngineProperties properties;

    @Inject
    public MetaDataService(PermissionChecker licensing,
                           MountPointRegistry metadataSource,
                           MediaCacheManager containerFactory,
                           DescriptiveMetadataStore descriptiveMetadataReader,
                           MediaInputResolver inputResolver,
                           MediaEngineProperties properties) {
        this.licensing = licensing;
        this.metadataSource = metadataSource;
        this.containerFactory = containerFactory;
        this.descriptiveMetadataReader = descriptiveMetadataReader;
        this.inputResolver = inputResolver;
        this.properties = properties;
    }

    /**
     * Creates the map on first use and returns it, so callers must assign the result back. A null
     * value is stored as such, which is how oversized XMP is blanked.
     */
    private static Map<String, Object> putEntry(Map<String, Object> map, String key, Object value) {
        if (map == null) {
            map = new HashMap<>();
        }
        map.put(key, value);
        return map;
    }

    /**
     * Takes the writer's default image metadata for the image's type, then merges in a
     * javax_imageio_1.0 tree with a Text/TextEntry node whose keyword is Comment and whose value
     * is the given text.
     */
    public IIOMetadata buildCommentMetadata(ImageWriter writer, String comment, BufferedImage image)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, IIOInvalidTreeException {

        // The standard format name serves both as the root element name and as the format passed
        // to mergeTree; the two must match.
        final String metadataFormat = "javax_imageio_1.0";

        // A null write parameter asks the writer for its defaults.
        ImageWriteParam writeParam = null;

        ImageTypeSpecifier imageTypeSpecifier = ImageTypeSpecifier.createFromRenderedImage(image);

        IIOMetadata metadata = writer.getDefaultImageMetadata(imageTypeSpecifier, writeParam);

        DOMImplementation impl = DOMImplementationRegistry.newInstance().getDOMImplementation("XML 3.0");
        Document doc = impl.createDocument(null, metadataFormat, null);

        Element root = doc.getDocumentElement();

        Element textNode;
        root.appendChild(textNode = doc.createElement("Text"));
        Element textEntry;
        textNode.appendChild(textEntry = doc.createElement("TextEntry"));
        textEntry.setAttribute("keyword", "Comment");
        textEntry.setAttribute("value", comment);

        // mergeTree changes the metadata in place and throws IIOInvalidTreeException when the
        // writer rejects the tree.
        metadata.mergeTree(metadataFormat, root);

        return metadata;
    }

    @Nonnull
    public Descriptor extractMetaData(MetaDataExtractionInput input) {

        if (!this.licensing.hasPermission(MediaEngineFeature.META_DATA)) {
            throw new UnlicensedFeatureException(MediaEngineFeature.META_DATA,
                    "Meta data extraction not permitted with active license");
        }

        final FsNode inputResource = this.inputResolver.resolveInput(input.uri(), input);
        InputValidator.validate(inputResource);

        final RegularFile inputEntry;
        final ChannelSource channelSource;

        Descriptor desc = null;

        try {
            Instant start = Instant.now();

            final Extensible extensible;
            // Folders have no file entry, channel source or length; all three stay null.
            if (inputResource.isFile()) {
                inputEntry = FsNode.toFile(inputResource);
                channelSource = FileHelper.toContent(FileHelper.resourceToFile(inputEntry));
            } else {
                inputEntry = null;
                channelSource = null;
            }

            final Long length = (inputEntry != null) ? inputEntry.getSize() : null;
            Map<String, Object> attributes = null;
            final boolean extractDescriptiveMetadata = Boolean.TRUE.equals(input.includeDescriptiveMetadata());

            // A non-null inputEntry guarantees a channel source. Image files are read as Channel2
            // and get neither a sidecar lookup nor XMP reduction; folders and other files are read
            // as MediaFile.
            if (inputEntry != null && channelSource.getMimeType().isImage()) {
                extensible = containerFactory.getMetadata(inputResource, Channel2.class);
            } else {
                MediaFile item = containerFactory.getMetadata(inputResource, MediaFile.class);
                extensible = item;
                ContainerFormat frame = item.getContainerFormat();
                // A sidecar is looked up only when descriptive metadata was requested, the format
                // is not excluded, the node is a file and the format reads XMP from a sidecar; for
                // clip.mov the sidecar is clip.mov.xmp in the same folder.
                if (extractDescriptiveMetadata && !excludedXmpFormats.contains(frame)) {
                    if (inputEntry != null && xmpSidecarFormats.contains(frame)) {
                        // try to obtain a sidecar .xmp file, no sidecar for folders
                        RegularFile sidecarFile = inputResource.getParent().resolveFile(inputResource.getName() + ".xmp");
                        try {
                            if (sidecarFile.isFile()) {
                                long sidecarSize = sidecarFile.getSize();
                                // An oversized sidecar is skipped with a warning, and attributes
                                // stay unchanged.
                                if (sidecarSize > properties.getMaxXmpFileSize().toBytes()) {
                                    logger.warn("Maximum sidecar file size exceeded, ignoring file with size [{}]: {}",
                                            ByteUnit.forBytes(sidecarSize).format(sidecarSize, 2), ObjectLabels.label(sidecarFile));
                                } else {
                                    String sidecar = TextExtractor.readChecked(sidecarFile);
                                    attributes = putEntry(attributes, "xmp", sidecar);
                                }
                            }
                        } catch (IOException | JDOMException e) {
                            // Sidecar problems never fail extraction: I/O and parse errors are
                            // logged as errors, S3 errors as warnings.
                            logger.error("Error reading/parsing xmp sidecar file {}", ObjectLabels.label(sidecarFile), e);
                        } catch (SdkException e) {
                            logger.warn("S3 error accessing xmp sidecar file {}, continuing without xmp", ObjectLabels.label(sidecarFile), e);
                        }
                    }
                }
            }

            // Descriptive metadata is best effort: any failure is logged and the descriptor is
            // built without it.
            if (extractDescriptiveMetadata) {
                try {
                    // Files are looked up by their file system id; any other node is cast to
                    // Folder and looked up by its location id.
                    DescriptiveMetaData metadata = this.descriptiveMetadataReader.loadMetadata(
                            (inputEntry != null) ? metadataSource.systemIdOfFile(FileHelper.resourceToFile(inputEntry)) : metadataSource.systemIdOfLocation((Folder) inputResource));
                    if (metadata != null) {
                        logger.debug("Got descriptive metadata for {}", ObjectLabels.label(inputResource));
                        attributes = putEntry(attributes, "kyno",
                                XmlElements.formatElement(this.descriptiveMetadataReader.toElement(metadata), Format.getCompactFormat()));
                    }
                } catch (Exception e) {
                    logger.error("Error extracting kyno metadata for {}", ObjectLabels.label(inputResource), e);
                }
            }

            logger.debug("Xmp size reduction is: {}", properties.isReduceXmpSize());

            // Reduction applies only to MediaFile results. A sidecar XMP stored in attributes wins
            // over the container's own "xmp" metadata; a missing key or a null value falls back to
            // the container.
            if (properties.isReduceXmpSize() && extensible instanceof MediaFile mf) {
                String xmp = (attributes != null) ? (attributes.get("xmp") != null ? (String) attributes.get("xmp") :
                        (String) mf.getMetadata().get("xmp")) :
                        (String) mf.getMetadata().get("xmp");
                if (!Strings.isNullOrEmpty(xmp)) {
                    String reduced = reduceXmp(xmp);
                    logger.info("Xmp size before/after reduction: {} -> {}", xmp.length(), reduced.length());
                    // The reduced text's character count is compared with the configured limit's
                    // byte count, and a longer text is dropped.
                    if (reduced.length() > properties.getMaxReducedXmpSize().toBytes()) {
                        logger.warn("Maximum XMP size after reduction exceeded, "
                                        + "removing XMP metadata with size [{}] for: {}",
                                ByteUnit.forBytes(reduced.length()).format(reduced.length(), 2), ObjectLabels.label((Object) inputEntry));
                        // The key stays present with a null value instead of being removed.
                        attributes = putEntry(attributes, "xmp", null);
                    } else {
                        attributes = putEntry(attributes, "xmp", reduced);
                    }
                }
            }

            // Elapsed seconds run from before the input was read, e.g. 1,250 ms gives 1.25.
            desc = new Descriptor(extensible, length, new Timing(start, secondsSince(start)), attributes);

        } catch (Exception e) {
            throw new MetaDataExtractionFailedException(e);
        }

        return desc;
    }

    /**
     * Parses the XMP, strips every configured namespace and serializes it compactly; a parse
     * failure propagates to extractMetaData.
     */
    private String reduceXmp(String xmp) {
        org.jdom2.Document doc = XmlDocuments.parseString(xmp);
        doc = filterXmpNamespaces(doc);
        return XmlDocuments.formatDocument(doc, Format.getCompactFormat());
    }

    /**
     * Each removal returns a document that feeds the next one; with no configured namespaces the
     * document comes back unchanged.
     */
    private org.jdom2.Document filterXmpNamespaces(org.jdom2.Document doc) {
        for (MediaEngineProperties.XmlNamespace xmlNamespace : properties.getFilteredXmpNamespaces()) {
            logger.debug("Filtering XMP namespace {}:{}", xmlNamespace.getName(), xmlNamespace.getUri());
            doc = XmlDocuments.removeNamespace(doc, Namespace.getNamespace(xmlNamespace.getName(), xmlNamespace.getUri()));
        }
        return doc;
    }

    /**
     * Returns the container format name, the container root URI and this file's essence role
     * within it, or null when no container is detected. A resolved node that is not a file raises
     * IllegalInputSettingException.
     */
    public ContainerInfo getContainerInfo(MetaDataExtractionInput input) {

        if (!this.licensing.hasPermission(MediaEngineFeature.META_DATA)) {
            throw new UnlicensedFeatureException(MediaEngineFeature.META_DATA,
                    "Meta data extraction not permitted with active license");
        }

        FsNode item = inputResolver.resolveInput(input.uri(), input);

        if (!item.isFile()) {
            throw new IllegalInputSettingException("Input item does not exist at " + item.toUri());
        }

        if (item.isFile()) {
            final RegularFile file = FsNode.toFile(item);
            MediaHandler container;

            try {
                // Detection failures of any kind are wrapped in MetaDataExtractionFailedException.
                container = containerFactory.detectMediaContainer(file, false, true);
            } catch (Exception e) {
                throw new MetaDataExtractionFailedException(e);
            }

            if (container != null) {
                // The role is converted by constant name, so Clip2.EssenceRole must declare every
                // name the found role can have, or valueOf throws IllegalArgumentException; a null
                // shot gives a null role.
                Pair<EssenceRole, ShotInfo> containerFor = container.findShot(file);
                return new ContainerInfo(container.getFormatName(),
                        container.getRoot().toUri().toString(),
                        (containerFor != null) ? Clip2.EssenceRole.valueOf(containerFor.first.name()) : null);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Converts whole milliseconds, so sub-millisecond time is dropped; e.g. 2,345 ms gives 2.345.
     */
    private float secondsSince(Instant timestamp) {
        return Duration.between(timestamp, Instant.now()).toMillis() / 1000.0f;
    }
}
